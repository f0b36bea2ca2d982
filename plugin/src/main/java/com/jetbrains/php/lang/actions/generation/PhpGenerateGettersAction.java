/*
 * Editor action that generates getters for fields of the PHP class at the caret, using the shared
 * accessor handler for choosing fields and inserting code. A field that already has a getter is
 * not offered. For each chosen field a getter is built and, when one could be made, inserted with
 * its doc comment.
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

public class PhpGenerateGettersAction extends CodeInsightAction {
  private final PhpGenerateFieldAccessorHandlerBase myHandler = new PhpGenerateFieldAccessorHandlerBase() {
    protected void createAccessors(PsiElement field) {
      // If no getter can be built, insert receives null and adds nothing for that field.
      insert(PhpCodeUtil.createGetterFor(field));
    }

    protected boolean hasAccessors(Field field) {
      // Any existing getter keeps the field out of the chooser.
      return PhpCodeUtil.findGetter(field) != null;
    }

    protected String getErrorMessage() {
      return "No private fields to generate getters for";
    }
  };

  protected boolean isValidForFile(final Project project, final Editor editor, final PsiFile file) {
    return myHandler.isValidFor(editor, file);
  }

  protected CodeInsightActionHandler getHandler() {
    return myHandler;
  }
}
