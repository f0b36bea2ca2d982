/*
 * Supplies property defaults to the shared naming-convention check, with the same pattern and the
 * same 4 to 16 length bounds as for methods, and passes each field that is not a constant to
 * checkElement.
 */
package com.jetbrains.php.lang.inspections.codeStyle.namingConvention;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpPropertyNamingConventionInspection extends PhpBaseNamingConvention {
  @Override
  protected int getDefaultMaxLength() {
    return 16;
  }

  @Override
  protected String getDefaultRegex() {
    // Camel case from a lowercase start: itemCount passes, while item_count and ItemCount fail.
    return "[a-z][A-Za-z\\d]*";
  }

  @Override
  protected int getDefaultMinLength() {
    return 4;
  }

  @Override
  protected String getElementDescription() {
    return PhpBundle.message("inspection.naming.convention.element.description.property");
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpField(Field field)
      {
        // Fields where isConstant() is true are skipped, so class constants are not held to this
        // pattern.
        if (!field.isConstant()) {
          checkElement(field, holder);
        }
        super.visitPhpField(field);
      }
    };
  }
}
