/*
 * Rewrites an elseif branch into an else block holding a nested if, so "if (a) {} elseif (b) {}"
 * becomes "if (a) {} else {if (b) {}}". The intention is offered when the caret element's parent
 * is an ElseIf. invoke copies the source text from that branch through the last branch, parses it
 * to get an Else element, inserts that before the elseif, and then removes the branches it moved.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.If;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpSplitElseIfIntention extends BaseElementAtCaretIntentionAction {
  @Nls
  public static final String NAME = PhpBundle.message("split.elseif");

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    return element.getParent() instanceof ElseIf;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return NAME;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    ElseIf elseIf = ObjectUtils.tryCast(element.getParent(), ElseIf.class);
    if (elseIf == null) {
      return;
    }

    If parentIf = (If)elseIf.getParent();
    PsiElement lastBranch = PhpMergeElseIfIntention.getLastBranch(parentIf, parentIf.getElseIfBranches());

    // The copied text is wrapped in a throwaway "if (true) {}" because an else can only be parsed
    // as part of an if statement; the factory then picks out the Else node.
    Else createdElse = PhpPsiElementFactory.createPhpPsiFromText(
      project, Else.class,
      String.format("if (true) {} else {%s}", createIfTextStartingFromElseIf(parentIf, elseIf, lastBranch))
    );

    // The new else is inserted while elseIf still exists, because elseIf is the anchor for the
    // insertion position.
    elseIf.getParent().addBefore(createdElse, elseIf);
    // A lone trailing elseif is deleted by itself; otherwise the whole range from it through
    // lastBranch is removed, since that text now lives inside the new else.
    if (lastBranch == elseIf) {
      elseIf.delete();
    } else {
      parentIf.deleteChildRange(elseIf, lastBranch);
    }
  }

  private static String createIfTextStartingFromElseIf(If parentIf, ElseIf elseIfBranch, PsiElement lastParentBranch) {
    // Offsets are relative to parentIf, so they index directly into parentIf.getText(). Skipping
    // the ElseIf's first child drops its keyword, and prefixing "if" turns "elseif (b) {}" into
    // "if (b) {}".
    TextRange elseIfTextRange = elseIfBranch.getTextRangeInParent();
    int startOffset = elseIfTextRange.getStartOffset() + elseIfBranch.getFirstChild().getTextLength();

    return "if" +
           TextRange.create(startOffset, lastParentBranch.getTextRangeInParent().getEndOffset())
             .substring(parentIf.getText());
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }
}
