// Stand-in for the IDE platform's WordSelectioner: "Extend Selection" over the word at the caret.
package com.intellij.codeInsight.editorActions.wordSelection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class WordSelectioner extends ExtendWordSelectionHandlerBase {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    return true;
  }

  /** The run of letters, digits and underscores around the caret, if any. */
  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    List<TextRange> result = new ArrayList<>();
    int start = cursorOffset;
    while (start > 0 && Character.isJavaIdentifierPart(editorText.charAt(start - 1)) && editorText.charAt(start - 1) != '$') start--;
    int end = cursorOffset;
    while (end < editorText.length() && Character.isJavaIdentifierPart(editorText.charAt(end)) && editorText.charAt(end) != '$') end++;
    if (start < end) result.add(new TextRange(start, end));
    return result;
  }
}
