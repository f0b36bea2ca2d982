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

  @Override
  public PsiElement getPsiElement() {
    return myStart;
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
