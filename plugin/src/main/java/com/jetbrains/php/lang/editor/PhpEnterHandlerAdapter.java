/*
 * Extends Enter handling in PHP files. preprocessEnter requires a project and a writable,
 * non-viewer editor, and it commits the document so the PSI matches the text. It then offers the
 * PSI element just before the caret to a fixed chain of PHP enter handlers, with the PhpDoc
 * handler last, and the first handler that accepts decides the result. If none accepts and the
 * caret is inside a line comment, a comment prefix is inserted so the text moved to the next line
 * stays commented.
 */
package com.jetbrains.php.lang.editor;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.editor.enterHandlers.PhpArrayBracketsEnterHandler;
import com.jetbrains.php.lang.editor.enterHandlers.PhpCommentEnterHandler;
import com.jetbrains.php.lang.editor.enterHandlers.PhpDocEnterHandler;
import com.jetbrains.php.lang.editor.enterHandlers.PhpEndTagEnterHandler;
import com.jetbrains.php.lang.editor.enterHandlers.PhpEnterHandlerBase;
import com.jetbrains.php.lang.editor.enterHandlers.PhpHeredocEnterHandler;
import com.jetbrains.php.lang.editor.enterHandlers.PhpInStringEnterHandler;
import com.jetbrains.php.lang.editor.enterHandlers.PhpStartTagEnterHandler;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.psi.PhpFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpEnterHandlerAdapter implements EnterHandlerDelegate, PhpTokenTypes {

  /**
   * Shared by all calls. The order sets priority, because preprocessEnter stops at the first
   * handler whose beforeEnter returns true.
   */
  private static final PhpEnterHandlerBase[] HANDLERS = {
    new PhpCommentEnterHandler(),
    new PhpStartTagEnterHandler(),
    new PhpArrayBracketsEnterHandler(),
    new PhpInStringEnterHandler(),
    new PhpHeredocEnterHandler(),
    new PhpEndTagEnterHandler()
  };

  /**
   * preprocessEnter fetches this through getDocEnterHandler, so overriding that method changes the
   * handler that is tried last.
   */
  private static final PhpDocEnterHandler DOC_HANDLER = new PhpDocEnterHandler();

  public PhpEnterHandlerAdapter() {
  }

  public PhpDocEnterHandler getDocEnterHandler() {
    return DOC_HANDLER;
  }

  @Override
  public Result preprocessEnter(@NotNull PsiFile file, @NotNull Editor editor, @NotNull Ref<Integer> caretOffset, @NotNull Ref<Integer> caretAdvance, @NotNull DataContext dataContext, EditorActionHandler originalHandler) {
    if (!(file instanceof PhpFile)) {
      return Result.Continue;
    }

    Project project = CommonDataKeys.PROJECT.getData(dataContext);

    if (project == null || editor.isViewer() || !editor.getDocument().isWritable()) {
      return Result.Continue;
    }

    // Committing makes findElementAt below see the current text rather than a stale tree.
    PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

    int caret = editor.getCaretModel().getOffset();

    // At offset 0 there is no character before the caret to inspect.
    if (caret == 0) {
      return Result.Continue;
    }

    Document document = editor.getDocument();
    int lineNumber = document.getLineNumber(caret);

    // element right before the caret
    PsiElement elementAt = file.findElementAt(caret - 1);
    // findElementAt(caret - 1) picks the token holding the character before the caret. If it is
    // null the handler chain is skipped, and handleInsideLineComment then returns false.
    if (elementAt != null) {
      // A fresh list is built on each call, so the doc handler can be appended after the static
      // handlers without changing HANDLERS.
      List<PhpEnterHandlerBase> handlers = new ArrayList<PhpEnterHandlerBase>(Arrays.asList(HANDLERS));
      handlers.add(getDocEnterHandler());
      for (PhpEnterHandlerBase handler : handlers) {
        if (handler.beforeEnter(file, editor, dataContext, project, document, lineNumber, caret, elementAt)) {
          return handler.getNextAction();
        }
      }
    }

    // Reached only when no handler accepted. Its effect is the insertion into the document and the
    // updates to the caret refs, which the default Enter then uses.
    if (handleInsideLineComment(document, caretOffset, caretAdvance, elementAt)) {
      return Result.Continue;
    }

    return Result.Continue;
  }

  /**
   * Inserts the line comment prefix at the caret when it is inside a line comment,
   * so the text moved to the next line stays commented.
   */
  private static boolean handleInsideLineComment(@NotNull Document document,
                                                 Ref<Integer> caretOffset,
                                                 Ref<Integer> caretAdvance,
                                                 @Nullable PsiElement element) {

    if (element == null || !BasicPhpPsiUtil.isOfType(element, LINE_COMMENT)) {
      return false;
    }

    // Compares the caretOffset ref, not the editor caret, with the comment's end offset.
    boolean end = element.getTextRange().getEndOffset() == caretOffset.get();
    boolean triple = element.getText().startsWith("///");

    // at the end of a plain line comment there is nothing to continue
    if (end && !triple) {
      return false;
    }

    int spacesBeforeCaret = 0;

    // insert the prefix before any spaces preceding the caret and keep them after it
    if (!end) {
      final CharSequence docChars = document.getCharsSequence();

      // Example: in '// foo  bar' with caretOffset 8, the loop counts the spaces at 7 and 6 and
      // stops at 'o'. '//' is inserted at 6, caretOffset becomes 6 and caretAdvance 4, so after
      // Enter the new line reads '//  bar' with the caret before 'bar'. The loop never scans past
      // the comment start.
      for (int i = caretOffset.get() - 1; i >= element.getTextRange().getStartOffset(); i--) {
        if(docChars.charAt(i) != ' ') {
          break;
        }

        spacesBeforeCaret ++;
      }
    }

    // A '///' comment is continued with '/// ' even at its end; other comments reuse their own
    // opening marker with no space added.
    String prefix = (triple) ? "/// " : getLineCommentPrefix(element);
    document.insertString(caretOffset.get() - spacesBeforeCaret, prefix);
    caretOffset.set(caretOffset.get() - spacesBeforeCaret);
    caretAdvance.set(prefix.length() + spacesBeforeCaret);

    return true;
  }

  /**
   *
   * @return "#" for a comment starting with '#', otherwise "//"
   */
  private static String getLineCommentPrefix(@NotNull PsiElement lineComment) {
    // charAt(0) needs non-empty comment text, and only LINE_COMMENT elements reach here.
    char firstChar = lineComment.getNode().getChars().charAt(0);
    return firstChar == '#'
           ? "#"
           : "//";
  }
}
