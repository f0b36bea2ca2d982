/*
 * Handles Enter typed between a Blade directive that has closing directives and a closing one on
 * the same line. preprocessEnter checks the file and caret. isBetweenDirectiveTags walks the
 * editor highlighter's tokens back to the opening directive through retreatToBladeDirective, then
 * forward to the closing one. When only single-line whitespace lies between the two, it deletes
 * that whitespace before Enter runs. Injected editors are swapped for their host editor, because
 * the tokens and edits refer to the host document.
 */
package com.jetbrains.php.blade.lang;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegateAdapter;
import com.intellij.injected.editor.EditorWindow;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.blade.parser.BladeDirectiveStructureData;
import com.jetbrains.php.blade.psi.BladeDirectiveElementType;
import com.jetbrains.php.blade.psi.BladeFileImpl;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class BladeEnterBetweenDirectives extends EnterHandlerDelegateAdapter {
  @Override
  public EnterHandlerDelegate.Result preprocessEnter(@NotNull PsiFile file,
                                                     @NotNull Editor editor,
                                                     @NotNull Ref<Integer> caretOffset,
                                                     @NotNull Ref<Integer> caretAdvance,
                                                     @NotNull DataContext dataContext,
                                                     EditorActionHandler originalHandler) {
    // When it returns true, isBetweenDirectiveTags has already deleted the whitespace after the
    // caret.
    if (isBladeFile(file) && isBetweenDirectiveTags(editor, caretOffset.get())) {
      if (editor instanceof EditorWindow) {
        editor = ((EditorWindow)editor).getDelegate();
      }
      // Enter runs once here, and DefaultForceIndent then lets default handling continue with
      // forced indentation, leaving the caret on an indented line between the directives.
      originalHandler.execute(editor, editor.getCaretModel().getCurrentCaret(), dataContext);
      return EnterHandlerDelegate.Result.DefaultForceIndent;
    }
    return EnterHandlerDelegate.Result.Continue;
  }

  private static boolean isBladeFile(@NotNull PsiFile file) {
    return file instanceof BladeFileImpl ||
           InjectedLanguageManager.getInstance(file.getProject()).getTopLevelFile(file) instanceof BladeFileImpl;
  }

  private static boolean isBetweenDirectiveTags(Editor editor, int offset) {
    if (offset == 0) {
      return false;
    }

    final Project project = editor.getProject();
    if (project == null) {
      return false;
    }

    if (editor instanceof EditorWindow) {
      editor = ((EditorWindow)editor).getDelegate();
      // The given offset is in injected coordinates, so the host caret offset replaces it.
      offset = editor.getCaretModel().getOffset();
    }

    final EditorHighlighter highlighter = editor.getHighlighter();
    final HighlighterIterator iterator = highlighter.createIterator(offset);
    // The count of steps back lets the loop below return to the caret's token. Example: with
    // tokens '@if', '(', '$x', ')', ' ' and the caret in the space, it retreats four times and
    // returns 4.
    final int retrieveCount = retreatToBladeDirective(iterator);
    if (retrieveCount == -1 || iterator.atEnd()) {
      return false;
    }

    final BladeDirectiveElementType directive = (BladeDirectiveElementType)iterator.getTokenType();
    final Collection<IElementType> closingDirectives = BladeDirectiveStructureData.CLOSING_DIRECTIVES.get(directive);
    // A directive without closing directives opens no block, so Enter is left alone.
    if (closingDirectives.isEmpty()) {
      return false;
    }

    for (int i = 0; i < retrieveCount; i++) {
      iterator.advance();
    }

    int whitespaceStart = offset, whitespaceEnd = -1;
    // Every token before the closing directive must be single-line whitespace, and whitespaceEnd
    // ends up at the end of the last one.
    while (!iterator.atEnd() && !closingDirectives.contains(iterator.getTokenType())) {
      if (isMultiline(iterator)) {
        return false;
      }

      if (!TokenSet.WHITE_SPACE.contains(iterator.getTokenType())) {
        return false;
      }

      whitespaceEnd = iterator.getEnd();
      iterator.advance();
    }

    if (iterator.atEnd()) {
      return false;
    }

    if (offset < iterator.getStart()) {
      // the text between the caret and the closing directive must stay on one line
      final CharSequence content = editor.getDocument().getCharsSequence().subSequence(offset, iterator.getStart());
      if (isMultiline(content)) {
        return false;
      }
    }

    // whitespaceEnd stays -1 when the closing directive is the first token reached, so nothing is
    // deleted then.
    if (whitespaceEnd > whitespaceStart) {
      editor.getDocument().deleteString(whitespaceStart, whitespaceEnd);
    }
    return true;
  }

  private static boolean isMultiline(CharSequence chars) {
    return chars.chars().anyMatch(c -> c == '\n');
  }

  /**
   * Steps back from the caret's token to the nearest directive token. Before a closing brace is
   * met, only single-line whitespace, an opening brace or parameter content may be passed,
   * otherwise it returns -1. After a closing brace, parameter tokens are passed unchecked, even
   * multiline ones. Passing the document start returns the count, and the caller checks atEnd.
   */
  private static int retreatToBladeDirective(HighlighterIterator iterator) {
    iterator.retreat();

    int retrieveCount = 1;
    boolean isParametrized = false;

    while (!iterator.atEnd() && !(iterator.getTokenType() instanceof BladeDirectiveElementType)) {
      if (BladeTokenTypes.DIRECTIVE_RBRACE.equals(iterator.getTokenType())) {
        isParametrized = true;
      }

      if (!isParametrized && isMultiline(iterator)) {
        return -1;
      }

      if (!isParametrized &&
          !TokenSet.WHITE_SPACE.contains(iterator.getTokenType()) &&
          !BladeTokenTypes.DIRECTIVE_LBRACE.equals(iterator.getTokenType()) &&
          !BladeTokenTypes.DIRECTIVE_PARAMETER_CONTENT.equals(iterator.getTokenType())) {
        return -1;
      }

      iterator.retreat();
      retrieveCount++;
    }

    return retrieveCount;
  }

  private static boolean isMultiline(HighlighterIterator iterator) {
    return isMultiline(iterator.getDocument().getCharsSequence().subSequence(iterator.getStart(), iterator.getEnd()));
  }
}
