// Stand-in for the IDE platform's RefElementImpl: a graph node that keeps its reachability, entry flag and out-references.
package com.intellij.codeInspection.reference;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class RefElementImpl implements RefElement {
  private final List<RefElement> myOutReferences = new ArrayList<>();
  private boolean myReachable;
  private boolean myEntry;

  @Override
  public boolean isReachable() {
    return myReachable;
  }

  public void setReachable(boolean reachable) {
    myReachable = reachable;
  }

  /** Not (yet) known to be reachable from an entry point. */
  public boolean isSuspicious() {
    return !myReachable;
  }

  public boolean isEntry() {
    return myEntry;
  }

  public void setEntry(boolean entry) {
    myEntry = entry;
  }

  @Override
  public Collection<RefElement> getOutReferences() {
    return myOutReferences;
  }

  public @Nullable PsiFile getContainingFile() {
    PsiElement element = getPsiElement();
    return element == null ? null : element.getContainingFile();
  }

  /** Whether a suppression comment names one of the ids; the stand-in reads none. */
  public boolean isSuppressed(String... toolIds) {
    return false;
  }
}
