/*
 * Auto-closes Twig delimiters as they are typed in a file whose view provider is a
 * TwigFileViewProvider. When '{', '%' or '#' is typed right after '{', it inserts the typed
 * character, optional padding spaces and the matching closer. It then puts the caret between them
 * and stops default handling. Padding comes from TwigFormatterOptions in the project's current
 * code style.
 */
package com.jetbrains.twig;

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.jetbrains.twig.formatter.TwigFormatterOptions;

public class TwigTypedHandler extends TypedHandlerDelegate {
  public Result beforeCharTyped(char c, Project project, Editor editor, PsiFile file, FileType fileType) {
    if (!(file.getViewProvider() instanceof TwigFileViewProvider)) {
      return Result.CONTINUE;
    }

    // Only these three characters can start a Twig delimiter after '{'; anything else falls
    // through to normal typing.
    if (c != '{' && c != '%' && c != '#') {
      return Result.CONTINUE;
    }

    final int offset = editor.getCaretModel().getOffset();
    // The character before the caret decides the case; at offset 0 this reads index -1, which
    // getCharAt turns into (char) 0.
    final char prevChar = getCharAt(editor.getDocument(), offset - 1);
    if (prevChar == '{') {
      StringBuilder buf = new StringBuilder();

      final String space = isWhitespaceRequired(project, c) ? " " : "";
      // Example: typing '%' after '{' with spaces on builds "%  %}", giving "{%  %}"; caret goes
      // to offset+1+1, between the two spaces. '#' never gets spaces, so "{##}" with caret between
      // the hashes.
      buf.append(c).append(space).append(space);
      buf.append(c == '{' ? '}' : c);
      buf.append("}");
      typeInStringAndMoveCaret(editor, offset + 1 + space.length(), buf.toString());

      final PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
      // Committing makes the PSI reflect the inserted text before later handlers or the parser
      // read it.
      documentManager.commitDocument(editor.getDocument());

      // STOP is needed because the typed character is already in buf; continuing would insert it a
      // second time.
      return Result.STOP;
    }

    return Result.CONTINUE;
  }

  /**
   * Returns (char) 0 for any offset outside the document, so callers can compare it without a
   * range check.
   */
  private static char getCharAt(Document document, int offset) {
    if (offset >= document.getTextLength() || offset < 0) {
      return (char) 0;
    }
    return document.getCharsSequence().charAt(offset);
  }

  private static void typeInStringAndMoveCaret(Editor editor, int offset, String text) {
    EditorModificationUtil.typeInStringAtCaretHonorBlockSelection(editor, text, true);
    editor.getCaretModel().moveToOffset(offset);
  }

  private static boolean isWhitespaceRequired(Project project, char c) {
    final CodeStyleSettings settings = CodeStyleSettingsManager.getInstance(project).getCurrentSettings();
    final TwigFormatterOptions options = settings.getCustomSettings(TwigFormatterOptions.class);
    // With no Twig formatter options available, no padding is added.
    if (options == null) {
      return false;
    }
    switch (c) {
      case '{':
        return options.SPACES_INSIDE_VARIABLE_DELIMITERS;
      case '%':
        return options.SPACES_INSIDE_DELIMITERS;
    }
    return false;
  }
}
