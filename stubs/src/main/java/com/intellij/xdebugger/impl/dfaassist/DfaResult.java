// Stand-in for the IDE platform's DfaResult: the hints and unreachable ranges found for one file.
package com.intellij.xdebugger.impl.dfaassist;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public final class DfaResult {
  public static final DfaResult EMPTY = new DfaResult(null, Collections.emptyMap(), Collections.emptyList());

  public final PsiFile file;
  public final Map<PsiElement, DfaHint> hints;
  public final Collection<TextRange> unreachable;

  public DfaResult(PsiFile file, Map<PsiElement, DfaHint> hints, Collection<TextRange> unreachable) {
    this.file = file;
    this.hints = hints;
    this.unreachable = unreachable;
  }
}
