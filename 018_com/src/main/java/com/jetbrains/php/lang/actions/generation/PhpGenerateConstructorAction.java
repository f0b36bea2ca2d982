/*
 * Generates a PHP `__construct` for the class at the caret, taking fields the user picks as
 * constructor parameters. The action is offered only in PHP-language files where a class is found
 * at the caret. `invoke` stops with an error hint when the class already declares its own
 * constructor. Otherwise it asks the shared field-accessor base for the class's fields, lets the
 * user choose among them, and builds the constructor inside one write command. It then moves the
 * caret to the new constructor. Accessor creation is switched off, so only the constructor is
 * produced.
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
   * One handler instance serves every instance of this action; it declares no fields of its own.
   */
  private static final LanguageCodeInsightActionHandler HANDLER = new PhpGenerateConstructorHandler();

  @Override
  protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    // The language test runs first, so the caret lookup is never attempted in non-PHP files.
    if (!file.getLanguage().is(PhpLanguage.INSTANCE)) {
      return false;
    }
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
      // Only the presence of a class is checked here, so the action stays enabled when a
      // constructor exists and `invoke` reports that case instead.
      return PhpCodeEditUtil.findClassAtCaret(editor, file) != null;
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
      PhpClass phpClass = PhpCodeEditUtil.findClassAtCaret(editor, file);
      // The `PhpFile` test also guards the cast passed to `collectFields` below.
      if (phpClass == null || !(file instanceof PhpFile)) {
        return;
      }
      // Only methods declared in the class itself count, so a constructor inherited from a parent
      // does not block generation.
      if (alreadyHasConstructor(phpClass)) {
        // No hint is shown in headless runs; the call simply returns.
        if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
          HintManager.getInstance().showErrorHint(editor, getErrorMessage());
        }
        return;
      }

      ClassMember[] fields = collectFields(editor, (PhpFile)file);
      List<PsiElement> selectedFields = new ArrayList<>();
      // With no selectable fields the constructor is still created, just with no parameters; when
      // the chooser is cancelled (null), nothing is created.
      if (fields != null && fields.length > 0) {
        ClassMember[] members = chooseMembers(fields, true, file.getProject());
        if (members == null) {
          return;
        }
        for (ClassMember member : members) {
          // Chosen members that are not `PhpNamedElementNode` are dropped without notice.
          if (member instanceof PhpNamedElementNode) {
            PsiElement field = ((PhpNamedElementNode)member).getPsiElement();
            selectedFields.add(field);
          }
        }
      }

      // A one-slot array carries the result out of the lambda, because a captured local must be
      // effectively final.
      final PsiElement[] created = new PsiElement[1];
      WriteCommandAction.runWriteCommandAction(project, () -> {
        created[0] = PhpCodeUtil.createConstructor(phpClass, selectedFields.toArray(new PsiElement[selectedFields.size()]));
      });
      PsiElement constructor = created[0];
      // When `createConstructor` returns null, the caret stays where it was.
      if (constructor != null) {
        editor.getCaretModel().moveToOffset(constructor.getTextOffset());
      }
    }

    @Override
    protected PhpCodeUtil.AccessorMethodData[] createAccessors(PsiElement field) {
      // The constructor handler generates no getters or setters, so it returns an empty array for
      // every field.
      return new PhpCodeUtil.AccessorMethodData[0];
    }

    @Override
    protected boolean isSelectable(PhpClass phpClass, Field field) {
      // A field qualifies only if it is non-static and declared by this exact class, so inherited
      // and static fields never become constructor parameters.
      return !field.getModifier().isStatic() && field.getContainingClass() == phpClass;
    }

    @Override
    protected String getErrorMessage() {
      return "Constructor already exists.";
    }

    /**
     * The field chooser is modal, so the handler starts outside a write action and takes one
     * only while the PSI is changed.
     */
    @Override
    public boolean startInWriteAction() {
      return false;
    }

    private static boolean alreadyHasConstructor(PhpClass phpClass) {
      // The scan compares names exactly, so `__construct` written with different letter case is
      // not detected.
      Method[] methods = phpClass.getOwnMethods();
      for (Method method : methods) {
        if ("__construct".equals(method.getName())) {
          return true;
        }
      }
      return false;
    }
  }
}
