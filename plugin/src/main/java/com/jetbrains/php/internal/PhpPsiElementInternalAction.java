/*
 * The base action reads the editor and PSI file from the event and finds an element of type T. It
 * selects that element's text range, then queues a hint on the application's event queue with
 * invokeLater. update enables and shows the action only in internal mode and only when both the
 * editor and the file are present. actionPerformed uses both of them without null checks.
 * Subclasses supply only the class token and the two message methods.
 */
package com.jetbrains.php.internal;

import com.intellij.codeInsight.hint.HintManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Obtains the PsiElement (by offset or by selection range of editor)
 * or element of specified class at this offset or enclosing given range,
 * selects it in editor and shows message according to result of method getInformationHint or getErrorHint(if getInformationHint returns null)
 */
public abstract class PhpPsiElementInternalAction<T extends PsiElement> extends AnAction {

  /**
   * Generic type arguments are erased at runtime, so this token drives the PSI lookups and also
   * names the class in the not-found message.
   */
  @NotNull
  private final Class<T> myClass;

  protected PhpPsiElementInternalAction(@NotNull Class<T> aClass) {
    myClass = aClass;
  }

  @Override
  public final void actionPerformed(AnActionEvent e) {
    final Editor editor = getEditor(e);
    final PsiFile psiFile = getPsiFile(e);
    final T element = getElement(editor, psiFile);

    if (element != null) {
      final TextRange range = element.getTextRange();
      // The selection is widened to the exact element range, so the user sees which element the
      // message describes.
      editor.getSelectionModel().setSelection(range.getStartOffset(), range.getEndOffset());

      final String hint = getInformationHint(element);
      // Null from getInformationHint means the element was found but has nothing to report, so the
      // subclass's error text is shown instead.
      if (hint != null) {
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          @Override
          public void run() {
            HintManager.getInstance().showInformationHint(editor, hint);
          }
        });
      } else {
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          @Override
          public void run() {
            HintManager.getInstance().showErrorHint(editor, getErrorHint());
          }
        });
      }

    } else {
      // When no T is found, the selection is left unchanged and a generic message names the
      // expected class, for example "Cannot find element of class PhpNamedElement at
      // selection/offset".
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          String errorHint = "Cannot find element of class " + myClass.getSimpleName() + " at selection/offset";
          HintManager.getInstance().showErrorHint(editor, errorHint);
        }
      });
    }
  }

  @Nullable
  protected abstract String getInformationHint(@NotNull T element);

  @NotNull
  protected abstract String getErrorHint();

  @Nullable
  private T getElement(@NotNull Editor editor, @NotNull PsiFile psiFile) {
    final SelectionModel selectionModel = editor.getSelectionModel();

    // A non-empty selection is matched against an element covering that range, so a partial
    // selection can still resolve to the element around it.
    if (selectionModel.hasSelection()) {
      int start = selectionModel.getSelectionStart();
      int end = selectionModel.getSelectionEnd();
      return PhpPsiUtil.findElementOfClassAtRange(psiFile, start, end, myClass, true, true);
    } else {
      int caretOffset = editor.getCaretModel().getOffset();
      // With no selection, the nearest T enclosing the caret's leaf is used, and null is returned
      // when there is none.
      return PsiTreeUtil.findElementOfClassAtOffset(psiFile, caretOffset, myClass, false);
    }
  }

  @Override
  public final void update(AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    if (ApplicationManagerEx.getApplicationEx().isInternal() && getEditor(e) != null && getPsiFile(e) != null) {

      presentation.setVisible(true);
      presentation.setEnabled(true);
    } else {
      presentation.setVisible(false);
      presentation.setEnabled(false);
    }
  }

  @Nullable
  private static Editor getEditor(@NotNull AnActionEvent e) {
    return PlatformDataKeys.EDITOR.getData(e.getDataContext());
  }

  @Nullable
  private static PsiFile getPsiFile(@NotNull AnActionEvent e) {
    return LangDataKeys.PSI_FILE.getData(e.getDataContext());
  }

}
