/*
 * Auto-closes Twig delimiters as they are typed in a Twig file. When '{', '%' or '#' is typed
 * right after a '{', the handler inserts the matching inner and closing characters itself and puts
 * the caret between them. It then commits the document and stops the default typing.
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

public class TwigTypedHandler extends TypedHandlerDelegate {
  @Override
  public Result beforeCharTyped(char c, Project project, Editor editor, PsiFile file, FileType fileType) {
    file.getViewProvider().getPsi(TwigLanguage.INSTANCE);
    // Only files whose view provider is the Twig one are handled; anything else falls through to
    // normal typing.
    if (!(file.getViewProvider() instanceof TwigFileViewProvider)) {
      return Result.CONTINUE;
    }

    if (c != '{' && c != '%' && c != '#') {
      return Result.CONTINUE;
    }

    int caretPosition = editor.getCaretModel().getOffset();
    Document document = editor.getDocument();

    // At the start of the document getCharAt yields '\0', so nothing is inserted.
    char left = getCharAt(document, caretPosition - 1);

    if (left == '{') {
      String content = "{}";
      if (c != '{') {
        content = c + String.valueOf(c);
      }

      // Content becomes "{}}", "%%}" or "##}", so after "{" the text reads "{{|}}", "{%|%}" or
      // "{#|#}" with the caret at caretPosition + 1.
      content += '}';

      TwigTypedHandler.typeInStringAndMoveCaret(editor, caretPosition + 1, content);

      PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
      // Commits at once so the PSI tree matches the text just inserted.
      manager.commitDocument(editor.getDocument());

      // STOP keeps the default handler from inserting the typed character a second time, since
      // content already holds it.
      return Result.STOP;
    }

    return Result.CONTINUE;
  }

  /**
   * Returns '\0' for any index outside the document.
   */
  private static char getCharAt(Document document, int index) {
    if (index < document.getTextLength() && index >= 0) {
      return document.getCharsSequence().charAt(index);
    }

    return '\0';
  }

  private static void typeInStringAndMoveCaret(Editor editor, int waitingCaretPos, String type) {
    EditorModificationUtil.typeInStringAtCaretHonorBlockSelection(editor, type, true);
    editor.getCaretModel().moveToOffset(waitingCaretPos);
  }
}
