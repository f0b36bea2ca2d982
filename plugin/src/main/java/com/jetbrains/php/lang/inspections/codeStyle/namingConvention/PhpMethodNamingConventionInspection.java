/*
 * Supplies the method rules for the shared naming-convention check: a default pattern, length
 * bounds of 4 and 16, and an element description. Every method that is not a magic method is
 * handed to checkElement from PhpBaseNamingConvention.
 */
package com.jetbrains.php.lang.inspections.codeStyle.namingConvention;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpMethodNamingConventionInspection extends PhpBaseNamingConvention {
  public static final int DEFAULT_MAX_LENGTH = 16;

  @Override
  protected int getDefaultMaxLength() {
    return DEFAULT_MAX_LENGTH;
  }

  @Override
  protected String getDefaultRegex() {
    // Names must start with a lowercase letter followed only by letters or digits: getUserName
    // matches, while GetName and get_name do not.
    return "[a-z][A-Za-z\\d]*";
  }

  @Override
  protected int getDefaultMinLength() {
    return 4;
  }

  @Override
  protected String getElementDescription() {
    return PhpBundle.message("inspection.naming.convention.element.description.method");
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        // PhpLangUtil.isMagicMethod decides which methods are exempt; super.visitPhpMethod still
        // runs for every method.
        if (!PhpLangUtil.isMagicMethod(method.getName())) {
          checkElement(method, holder);
        }
        super.visitPhpMethod(method);
      }
    };
  }
}
