// Stand-in for the IDE platform's FileReference: a reference from one path segment to a file or folder, looked up by name
// in the folders that the segments before it lead to.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public class FileReference implements PsiReference {
  private final FileReferenceSet mySet;
  private final TextRange myRange;
  private final int myIndex;
  private final String myText;

  public FileReference(FileReferenceSet set, TextRange range, int index, String text) {
    mySet = set;
    myRange = range;
    myIndex = index;
    myText = text;
  }

  public FileReferenceSet getFileReferenceSet() {
    return mySet;
  }

  public int getIndex() {
    return myIndex;
  }

  /** Where this segment is looked up: the set's default folders for the first, else what the segment before resolves to. */
  protected @NotNull Collection<PsiFileSystemItem> getContexts() {
    if (myIndex == 0) return mySet.computeDefaultContexts();
    FileReference previous = mySet.getReference(myIndex - 1);
    PsiFileSystemItem item = previous == null ? null : previous.resolve();
    return item == null ? Collections.emptyList() : Collections.singletonList(item);
  }

  @Override
  public PsiElement getElement() {
    return mySet.getElement();
  }

  @Override
  public TextRange getRangeInElement() {
    return myRange;
  }

  @Override
  public PsiFileSystemItem resolve() {
    for (PsiFileSystemItem context : getContexts()) {
      if (context instanceof PsiDirectory directory) {
        PsiFileSystemItem item = directory.findSubdirectory(myText);
        if (item == null) item = directory.findFile(myText);
        if (item != null) return item;
      }
    }
    return null;
  }

  @Override
  public String getCanonicalText() {
    return myText;
  }

  @Override
  public PsiElement handleElementRename(String newElementName) {
    return getElement();
  }

  @Override
  public PsiElement bindToElement(PsiElement element) {
    return getElement();
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    return false;
  }

  @Override
  public boolean isSoft() {
    return mySet.isSoft();
  }
}
