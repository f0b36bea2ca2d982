/*
 * Checks constant names, covering both Constant elements and class fields marked as constants. By
 * default a name must be 5 to 32 characters long and consist of uppercase letters, underscores and
 * digits, starting with a letter.
 */
package com.jetbrains.php.lang.inspections.codeStyle.namingConvention;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpConstantNamingConventionInspection extends PhpBaseNamingConvention {

  private static final int DEFAULT_MIN_LENGTH = 5;
  private static final int DEFAULT_MAX_LENGTH = 32;


  @Override
  protected int getDefaultMaxLength() {
    return DEFAULT_MAX_LENGTH;
  }

  protected String getDefaultRegex() {
    // "MAX_SIZE" (8 characters) passes, "MaxSize" fails the regex, and "MAX" fails the length
    // check first.
    return "[A-Z][A-Z_\\d]*";
  }

  @Override
  protected int getDefaultMinLength() {
    return DEFAULT_MIN_LENGTH;
  }

  @Override
  protected String getElementDescription() {
    return PhpBundle.message("inspection.naming.convention.element.description.constant");
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {

    return new PhpElementVisitor() {
      public void visitPhpConstant(Constant constant) {
        super.visitPhpConstant(constant);
        checkElement(constant, holder);
      }

      @Override
      public void visitPhpField(Field field) {
        super.visitPhpField(field);
        // Ordinary properties are also Field elements, so only constant fields are checked.
        if (field.isConstant()) {
          checkElement(field, holder);
        }
      }
    };
  }
}
