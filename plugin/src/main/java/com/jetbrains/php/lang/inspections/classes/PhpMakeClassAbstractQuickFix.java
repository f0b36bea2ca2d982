/*
 * Quick fix that turns the class around the problem element into an abstract class by inserting an
 * "abstract" keyword before its "class" keyword. The stored class name only feeds the action's
 * display text, while the class to change is found again from the problem descriptor when the fix
 * runs.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpMakeClassAbstractQuickFix implements LocalQuickFix {

  private final String myClassName;

  public PhpMakeClassAbstractQuickFix(String className) {
    myClassName = className;
  }

  @Override
  public @NotNull String getName() {
    return PhpBundle.message("intention.name.make.abstract", myClassName);
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("php.make.class.abstract.quick.fix.family.name");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // If the problem element has no enclosing class, the fix does nothing.
    PhpClass phpClass = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, PhpClass.class);
    if (phpClass == null) return;

    // The keyword token is taken from a parsed throwaway snippet, since a bare token has to come
    // from parsed PHP text; only the abstract keyword of that snippet is used.
    PsiElement abstractKeyword = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.kwABSTRACT, "<?php abstract class A{}");
    // Inserting before the class keyword keeps any modifiers already written ahead of it in place.
    phpClass.addBefore(abstractKeyword, PhpPsiUtil.getChildOfType(phpClass, PhpTokenTypes.kwCLASS));
  }
}
