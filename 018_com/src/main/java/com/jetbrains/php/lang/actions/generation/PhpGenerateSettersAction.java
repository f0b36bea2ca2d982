/*
 * Generates PHP setter methods through an anonymous subclass of the shared field-accessor handler.
 * Only fields for which no setter is found can be selected, and each selected field receives
 * exactly one setter. The action delegates both its availability check and its work to that single
 * handler.
 */
package com.jetbrains.php.lang.actions.generation;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.actions.CodeInsightAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpGenerateSettersAction extends CodeInsightAction {
  private final PhpGenerateFieldAccessorHandlerBase myHandler = new PhpGenerateFieldAccessorHandlerBase() {
    protected PhpCodeUtil.AccessorMethodData[] createAccessors(PsiElement field) {
      return new PhpCodeUtil.AccessorMethodData[]{PhpCodeUtil.createSetterFor(field)};
    }

    @Override
    protected boolean isSelectable(PhpClass phpClass, Field field) {
      // Fields that already have a setter are left out, so repeating the action does not create
      // duplicate setters.
      return PhpCodeUtil.findSetter(field) == null;
    }

    protected String getErrorMessage() {
      return "No private fields to generate setters for";
    }
  };

  @Override
  protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    return myHandler.isValidFor(editor, file);
  }

  @NotNull
  @Override
  protected CodeInsightActionHandler getHandler() {
    return myHandler;
  }
}
