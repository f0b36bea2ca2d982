/*
 * Editor action that generates a setter and a getter for each chosen field of the PHP class at the
 * caret, through the shared accessor handler. A field is offered only when it has neither
 * accessor, so a field with just one of them is left out.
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

public class PhpGenerateGettersAndSettersAction extends CodeInsightAction {
  private final PhpGenerateFieldAccessorHandlerBase myHandler = new PhpGenerateFieldAccessorHandlerBase() {
    protected void createAccessors(PsiElement field) {
      // The setter is inserted before the getter; insert skips a null result, so one accessor can
      // be added without the other.
      insert(PhpCodeUtil.createSetterFor(field));
      insert(PhpCodeUtil.createGetterFor(field));
    }

    protected boolean hasAccessors(Field field) {
      // Either accessor being present is enough to exclude the field.
      return PhpCodeUtil.findGetter(field) != null || PhpCodeUtil.findSetter(field) != null;
    }

    protected String getErrorMessage() {
      return "No private fields to generate both getters and setters for";
    }
  };

  protected boolean isValidForFile(final Project project, final Editor editor, final PsiFile file) {
    return myHandler.isValidFor(editor, file);
  }

  protected CodeInsightActionHandler getHandler() {
    return myHandler;
  }
}
