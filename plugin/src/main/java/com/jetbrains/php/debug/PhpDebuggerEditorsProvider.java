/*
 * Builds the PHP expression editors used by the debugger. createDocument turns the typed text into
 * a PHP expression code fragment and returns that fragment's document. The fragment's context is
 * the PSI element found from the current source position, so the expression is resolved against
 * the code where execution stopped. The lookup clamps the offset to the file and skips whitespace
 * and comment elements up to the end of that line. It returns null when no valid file, PSI file or
 * document is available.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.EvaluationMode;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDebuggerEditorsProvider extends XDebuggerEditorsProvider {
  /** Set on the input files of the PHP interactive debug consoles. */
  public static final com.intellij.openapi.util.Key<Boolean> PHP_INTERACTIVE_CONSOLE = com.intellij.openapi.util.Key.create("PHP_INTERACTIVE_CONSOLE");

  @Override
  @NotNull
  public FileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  @Override
  @NotNull
  public Document createDocument(@NotNull Project project, @NotNull String text,
                                 @Nullable XSourcePosition sourcePosition,
                                 @NotNull EvaluationMode mode) {
    // May be null when there is no usable position; the fragment is then created with no context.
    PsiElement context = getContextElement(project, sourcePosition);
    PhpExpressionCodeFragment codeFragment = PhpPsiElementFactory.createExpressionCodeFragment(project, text, context, true);
    return PsiDocumentManager.getInstance(project).getDocument(codeFragment);
  }

  @Nullable
  public static PsiElement getContextElement(@NotNull Project project, @Nullable XSourcePosition sourcePosition) {
    VirtualFile virtualFile = null;
    // -1 means no position is known; the second overload clamps it to 0.
    int offset = -1;

    if (sourcePosition != null) {
      virtualFile = sourcePosition.getFile();
      offset = sourcePosition.getOffset();
    }

    if (virtualFile != null && virtualFile.isValid()) {
      return getContextElement(project, virtualFile, offset);
    }
    return null;
  }

  @Nullable
  public static PsiElement getContextElement(@NotNull Project project, @NotNull final VirtualFile virtualFile, int offset) {
    Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
    PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
    if (psiFile != null && document != null) {
      // Clamp the offset into [0, text length]; for example, 50 in a 40-character document becomes
      // 40.
      if (offset < 0) {
        offset = 0;
      }
      if (offset > document.getTextLength()) {
        offset = document.getTextLength();
      }
      final int initialOffset = offset;

      // skip whitespace and comments up to the end of the line
      int lineEndOffset = document.getLineEndOffset(document.getLineNumber(offset));
      PsiElement elt = null;
      do {
        elt = psiFile.findElementAt(offset);
        if (elt instanceof PsiWhiteSpace || elt instanceof PsiComment) {
          // The next probe starts one past the skipped element's end, so whitespace ending at 14
          // makes the next lookup use 15.
          offset = elt.getTextRange().getEndOffset() + 1;
          elt = null;
        } else {
          break;
        }
      } while(offset < lineEndOffset);

      // If only whitespace or comments were found before the line end, use whatever sits at the
      // clamped original offset, which may itself be whitespace.
      if (elt == null) {
        elt = psiFile.findElementAt(initialOffset);
      }
      return elt;
    }
    return null;
  }
}
