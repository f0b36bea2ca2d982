/*
 * Generates a PHP constructor for the class at the caret. isValidForFile accepts only PHP files
 * whose caret is inside a class that is not an interface. invoke refuses when the class already
 * declares __construct; otherwise it lets the user pick among the class's own non-static fields
 * and creates the constructor through PhpCodeUtil.createConstructor inside a write command, then
 * moves the caret to it. Field collection and the chooser come from the field-accessor base
 * handler; this handler narrows which fields are selectable and produces no accessor methods.
 */
package com.jetbrains.php.lang.actions.generation;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.actions.CodeInsightAction;
import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.actions.PhpNamedElementNode;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpGenerateConstructorAction extends CodeInsightAction {
  /**
   * A single handler instance is shared by every invocation of the action.
   */
  private static final LanguageCodeInsightActionHandler HANDLER = new PhpGenerateConstructorHandler();

  @Override
  protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    if (!file.getLanguage().is(PhpLanguage.INSTANCE)) return false;
    return HANDLER.isValidFor(editor, file);
  }

  @NotNull
  @Override
  protected CodeInsightActionHandler getHandler() {
    return HANDLER;
  }

  private static class PhpGenerateConstructorHandler extends PhpGenerateFieldAccessorHandlerBase {
    @Override
    public boolean isValidFor(Editor editor, PsiFile file) {
      final PhpClass phpClass = PhpCodeEditUtil.findClassAtCaret(editor, file);
      return phpClass != null && !phpClass.isInterface();
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
      final PhpClass phpClass = PhpCodeEditUtil.findClassAtCaret(editor, file);
      // The file must be a PhpFile because collectFields takes that type.
      if (phpClass == null || !(file instanceof PhpFile)) return;

      if (alreadyHasConstructor(phpClass)) {
        // The error hint is shown only when a UI exists; in a headless environment the action just
        // returns.
        if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
          HintManager.getInstance().showErrorHint(editor, getErrorMessage());
        }
        return;
      }

      final ClassMember[] members = collectFields(editor, (PhpFile)file);
      List<PsiElement> fields = new ArrayList<>();
      // With no selectable fields the chooser is skipped and an empty constructor is still
      // created; cancelling the chooser generates nothing.
      if (members != null && members.length > 0) {
        final ClassMember[] selectedMembers = chooseMembers(members, true, file.getProject());
        if (selectedMembers == null) return;
        for (ClassMember selectedMember : selectedMembers) {
          // Only chooser entries that are PhpNamedElementNode contribute a field; other member
          // kinds are dropped.
          if (selectedMember instanceof PhpNamedElementNode) {
            final PsiElement psiElement = ((PhpNamedElementNode)selectedMember).getPsiElement();
            fields.add(psiElement);
          }
        }
      }
      // The PSI edit runs as an undoable write command, and the created element is returned out of
      // it so the caret can be placed afterwards.
      PsiElement method = WriteCommandAction.runWriteCommandAction(project, (Computable<PsiElement>)() ->
        PhpCodeUtil.createConstructor(phpClass, fields.toArray(new PsiElement[fields.size()])));
      if (method != null) {
        // If createConstructor returns null, the caret stays where it was.
        editor.getCaretModel().moveToOffset(method.getTextOffset());
      }
    }

    @Override
    protected PhpCodeUtil.AccessorMethodData[] createAccessors(PsiElement field) {
      // Returns an empty array because this handler builds a constructor rather than per-field
      // accessor methods.
      return new PhpCodeUtil.AccessorMethodData[0];
    }

    @Override
    protected boolean isSelectable(PhpClass phpClass, Field field) {
      // Static fields are excluded, and so are fields inherited from other classes, since the
      // containing class must be this exact PhpClass instance.
      return !field.getModifier().isStatic()
             && field.getContainingClass() == phpClass;
    }

    @Override
    protected String getErrorMessage() {
      return "Constructor already exists.";
    }

    @Override
    public boolean startInWriteAction() {
      // The member chooser is modal, so the handler opens its own write action for the PSI edit.
      return false;
    }

    private static boolean alreadyHasConstructor(PhpClass phpClass) {
      // Only methods declared in this class are checked, so an inherited constructor does not
      // block generation.
      for (Method m : phpClass.getOwnMethods()) {
        if ("__construct".equals(m.getName())) return true;
      }
      return false;
    }
  }
}
