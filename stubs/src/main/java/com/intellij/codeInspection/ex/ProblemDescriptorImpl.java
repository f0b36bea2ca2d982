// Stand-in for the IDE platform's ProblemDescriptorImpl: a problem reported over the elements from start to end.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public class ProblemDescriptorImpl implements ProblemDescriptor {
  private final PsiElement myStart;
  private final PsiElement myEnd;
  private final String myDescription;
  private final LocalQuickFix[] myFixes;
  private final ProblemHighlightType myHighlightType;

  public ProblemDescriptorImpl(PsiElement startElement, PsiElement endElement, String descriptionTemplate, LocalQuickFix[] fixes,
                               ProblemHighlightType highlightType, boolean isAfterEndOfLine, TextRange rangeInElement,
                               boolean onTheFly) {
    myStart = startElement;
    myEnd = endElement;
    myDescription = descriptionTemplate;
    myFixes = fixes;
    myHighlightType = highlightType;
  }

  /** The start element, or where the problem spans several elements, their common parent (as the IDE gives it). */
  @Override
  public PsiElement getPsiElement() {
    return myEnd == null || myEnd == myStart ? myStart : com.intellij.psi.util.PsiTreeUtil.findCommonParent(myStart, myEnd);
  }

  /** Over several elements: the range from the start of the first to the end of the last, inside their common parent. */
  @Override
  public TextRange getTextRangeInElement() {
    PsiElement element = getPsiElement();
    if (element == myStart || element == null) return null;
    return new TextRange(myStart.getTextRange().getStartOffset(), myEnd.getTextRange().getEndOffset())
      .shiftRight(-element.getTextRange().getStartOffset());
  }

  @Override
  public PsiElement getStartElement() {
    return myStart;
  }

  public PsiElement getEndElement() {
    return myEnd;
  }

  @Override
  public String getDescriptionTemplate() {
    return myDescription;
  }

  @Override
  public LocalQuickFix[] getFixes() {
    return myFixes;
  }

  public ProblemHighlightType getHighlightType() {
    return myHighlightType;
  }
}
