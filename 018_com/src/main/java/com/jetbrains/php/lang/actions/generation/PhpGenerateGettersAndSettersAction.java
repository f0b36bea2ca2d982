/*
 * Generates a getter and a setter together for PHP fields through an anonymous subclass of the
 * shared field-accessor handler. A field can be chosen only when it has neither accessor yet, and
 * every chosen field receives both methods. The action's availability check and its handler use
 * that one handler instance.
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

public class PhpGenerateGettersAndSettersAction extends CodeInsightAction {
  private final PhpGenerateFieldAccessorHandlerBase myHandler = new PhpGenerateFieldAccessorHandlerBase() {
    protected PhpCodeUtil.AccessorMethodData[] createAccessors(PsiElement field) {
      // The setter is listed before the getter in the returned array.
      return new PhpCodeUtil.AccessorMethodData[]{PhpCodeUtil.createSetterFor(field), PhpCodeUtil.createGetterFor(field)};
    }

    @Override
    protected boolean isSelectable(PhpClass phpClass, Field field) {
      // Both lookups must come back empty, so a field that already has just a getter or just a
      // setter is not offered.
      return PhpCodeUtil.findGetter(field) == null && PhpCodeUtil.findSetter(field) == null;
    }

    protected String getErrorMessage() {
      return "No private fields to generate both getters and setters for";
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
