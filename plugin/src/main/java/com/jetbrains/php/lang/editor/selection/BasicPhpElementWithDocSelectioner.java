/*
 * Adds selection ranges that join a PHP element with the comments next to it. A doc comment is
 * extended to cover its owner, and any other element is extended backward over each run of
 * adjacent comments. Subclasses supply the comment tests, the owner lookup and the step to the
 * previous sibling. Each added range is first passed through the inherited
 * expandToWholeLinesWithBlanks.
 */
package com.jetbrains.php.lang.editor.selection;

import com.intellij.codeInsight.editorActions.wordSelection.WordSelectioner;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.LineTokenizer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BasicPhpElementWithDocSelectioner extends WordSelectioner {
  protected abstract boolean isDocComment(PsiElement element);

  protected abstract boolean isPsiComment(PsiElement element);

  @Nullable
  protected abstract PsiElement getDocCommentOwner(PsiElement element);

  @Nullable
  protected abstract PsiElement getPrevSibling(PsiElement element);

  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    List<TextRange> result = super.select(e, editorText, cursorOffset, editor);
    // A null from the base selection is returned as is, and no extra ranges are added.
    if (result == null) {
      return null;
    }

    if (isDocComment(e)) {
      PsiElement next = getDocCommentOwner(e);
      if (next != null) {
        // The range runs from the start of the doc comment to the end of the element it documents.
        // For example, a comment at 10..40 whose owner ends at 120 gives 10..120.
        TextRange range = new TextRange(e.getTextRange().getStartOffset(), next.getTextRange().getEndOffset());
        result.addAll(expandToWholeLinesWithBlanks(editorText, range));
      }
    }
    else {
      PsiElement s = e;
      do {
        PsiElement prev = getPrevSibling(s);
        if (prev instanceof PsiWhiteSpace) {
          // The whitespace is split into lines without separators. More than one empty piece is
          // treated as a blank line, which ends the walk before that comment gets a range.
          final String[] tokenize = LineTokenizer.tokenize(prev.getText().toCharArray(), /*includeSeparators=*/false);
          final List<String> newLines = ContainerUtil.filter(tokenize, String::isEmpty);
          if (newLines.size() > 1) {
            // we have a blank line, no more adjacent comments
            break;
          }
          // Whitespace without a blank line is skipped, so prev becomes the element before it.
          prev = BasicPhpPsiUtil.getPrevSiblingIgnoreWhitespace(prev, true);
        }

        if (isPsiComment(prev)) {
          TextRange range = new TextRange(prev.getTextRange().getStartOffset(), e.getTextRange().getEndOffset());
          result.addAll(expandToWholeLinesWithBlanks(editorText, range));
        }
        // Each pass steps one comment further back. Every range ends at e, so the passes add
        // ranges that grow by one comment each until a non-comment or a blank line is reached.
        s = prev;
      }
      while (isPsiComment(s));
    }

    return result;
  }
}
