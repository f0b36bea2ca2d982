/*
 * Adds one range to the default word-selection ranges: it runs from the start of the first doc
 * type to the end of the last one. The doc types come from getDocTypes, which the subclass
 * implements, called on the parent of the selected element.
 */
package com.jetbrains.php.lang.editor.selection;

import com.intellij.codeInsight.editorActions.wordSelection.WordSelectioner;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class BasicPhpDocTypeSelectioner extends WordSelectioner {
  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    List<TextRange> textRanges = super.select(e, editorText, cursorOffset, editor);

    PsiElement[] types = getDocTypes(e.getParent());
    PsiElement first = ArrayUtil.getFirstElement(types);
    PsiElement last = ArrayUtil.getLastElement(types);
    // The span is added only when there are two distinct elements; a single type or an empty array
    // adds nothing, since first and last are then the same or null.
    if (first != last && first != null && last != null) {
      textRanges.add(TextRange.create(first.getTextRange().getStartOffset(), last.getTextRange().getEndOffset()));
    }

    return textRanges;
  }

  protected abstract PsiElement[] getDocTypes(PsiElement element);
}
