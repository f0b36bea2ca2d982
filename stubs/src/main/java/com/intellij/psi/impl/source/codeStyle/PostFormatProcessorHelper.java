// Stand-in for the IDE platform's PostFormatProcessorHelper: keeps the range that a post-format pass works on and grows it as text changes.
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;

public class PostFormatProcessorHelper {
  private TextRange myResultTextRange;

  public PostFormatProcessorHelper(CodeStyleSettings settings) {
  }

  public void setResultTextRange(TextRange range) {
    myResultTextRange = range;
  }

  public TextRange getResultTextRange() {
    return myResultTextRange;
  }

  /** Moves the end of the range by the change in length of an edited element. */
  public void updateResultRange(int oldTextLength, int newTextLength) {
    if (myResultTextRange == null) return;
    myResultTextRange = new TextRange(myResultTextRange.getStartOffset(), myResultTextRange.getEndOffset() + newTextLength - oldTextLength);
  }

  /** With no range set, the whole file counts. */
  public boolean isElementPartlyInRange(PsiElement element) {
    if (myResultTextRange == null) return true;
    TextRange range = element.getTextRange();
    return range.getStartOffset() <= myResultTextRange.getEndOffset() && range.getEndOffset() >= myResultTextRange.getStartOffset();
  }

  public boolean isElementFullyInRange(PsiElement element) {
    if (myResultTextRange == null) return true;
    TextRange range = element.getTextRange();
    return range.getStartOffset() >= myResultTextRange.getStartOffset() && range.getEndOffset() <= myResultTextRange.getEndOffset();
  }

  public static boolean isMultiline(PsiElement statement) {
    return statement.getText().indexOf('\n') >= 0;
  }
}
