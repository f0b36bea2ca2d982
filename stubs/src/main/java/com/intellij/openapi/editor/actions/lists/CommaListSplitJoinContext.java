// Stand-in for the IDE platform's CommaListSplitJoinContext: puts the items of a comma-separated list on one line or on
// a line each; here it finds the line breaks between items and reformats, but applies no edits itself.
package com.intellij.openapi.editor.actions.lists;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;

public abstract class CommaListSplitJoinContext {
  /** The list around the context element, or null where there is none. */
  public abstract ListWithElements extractData(PsiElement context);

  public abstract String getSplitText(ListWithElements data);

  public abstract String getJoinText(ListWithElements data);

  /** Whether the element may stand between two items: white space, comments and commas. */
  public boolean isValidIntermediateElement(ListWithElements data, PsiElement element) {
    return element instanceof PsiWhiteSpace || element instanceof PsiComment || ",".equals(element.getText());
  }

  /** The line break right after the element (past a comma), or null where there is none. */
  public PsiElement nextBreak(ListWithElements data, PsiElement element) {
    for (PsiElement e = element.getNextSibling(); e != null && isValidIntermediateElement(data, e); e = e.getNextSibling()) {
      if (e instanceof PsiWhiteSpace && e.getText().contains("\n")) return e;
    }
    return null;
  }

  /** The line break right before the element, or null where there is none. */
  public PsiElement prevBreak(ListWithElements data, PsiElement element) {
    for (PsiElement e = element.getPrevSibling(); e != null && isValidIntermediateElement(data, e); e = e.getPrevSibling()) {
      if (e instanceof PsiWhiteSpace && e.getText().contains("\n")) return e;
    }
    return null;
  }

  public boolean needTailBreak(ListWithElements data, PsiElement lastElement, JoinOrSplit mode) {
    return mode == JoinOrSplit.SPLIT;
  }

  public boolean needHeadBreak(ListWithElements data, PsiElement firstElement, JoinOrSplit mode) {
    return mode == JoinOrSplit.SPLIT;
  }

  /** Whether a comma follows the element, past white space and comments. */
  protected boolean hasSeparatorAfter(ListWithElements data, PsiElement element) {
    for (PsiElement e = element.getNextSibling(); e != null; e = e.getNextSibling()) {
      if (e instanceof PsiWhiteSpace || e instanceof PsiComment) continue;
      return ",".equals(e.getText());
    }
    return false;
  }

  public void reformatRange(PsiFile file, TextRange rangeToAdjust, JoinOrSplit split) {
    CodeStyleManager.getInstance(file.getProject()).reformatText(file, rangeToAdjust.getStartOffset(), rangeToAdjust.getEndOffset());
  }
}
