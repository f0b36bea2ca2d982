/*
 * Action that generates setters for PHP fields through an anonymous subclass of
 * PhpGenerateFieldAccessorHandlerBase. The subclass inserts the setter text built by PhpCodeUtil,
 * treats a field as covered when a setter for it is already found, and supplies the message used
 * when nothing is left to generate. The action itself only forwards its availability check and its
 * handler to that instance.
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

public class PhpGenerateSettersAction extends CodeInsightAction
{
  private final PhpGenerateFieldAccessorHandlerBase myHandler = new PhpGenerateFieldAccessorHandlerBase()
  {
    @Override
    protected void createAccessors(PsiElement field)
    {
      // insert comes from the base handler; the setter text itself is built by
      // PhpCodeUtil.createSetterFor.
      insert(PhpCodeUtil.createSetterFor(field));
    }
    @Override
    protected boolean hasAccessors(Field field)
    {
      // A field counts as already having accessors as soon as PhpCodeUtil finds a setter for it.
      return PhpCodeUtil.findSetter(field) != null;
    }

    @Override
    protected String getErrorMessage()
    {
      return "No private fields to generate setters for";
    }
  };

  @Override
  protected boolean isValidForFile(Project project, Editor editor, PsiFile file)
  {
    // Availability is decided by the shared handler instance, the same object getHandler returns.
    return myHandler.isValidFor(editor, file);
  }

  @Override
  protected CodeInsightActionHandler getHandler()
  {
    return myHandler;
  }
}
