/*
 * Checks the names of non-anonymous PHP classes. By default a name must be 4 to 16 characters long
 * and start with an uppercase letter followed by letters or digits only.
 */
package com.jetbrains.php.lang.inspections.codeStyle.namingConvention;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpClassNamingConventionInspection extends PhpBaseNamingConvention {

  public static final int DEFAULT_MIN_LONG = 4;
  public static final int DEFAULT_MAX_LONG = 16;

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {

    return new PhpElementVisitor() {
      public void visitPhpClass(PhpClass clazz) {
        // Calling super keeps the default traversal of the class contents.
        super.visitPhpClass(clazz);
        // Anonymous classes have no declared name, so they are skipped.
        if (clazz.isAnonymous()) {
          return;
        }

        checkElement(clazz, holder);
      }
    };
  }

  protected int getDefaultMaxLength() {
    return DEFAULT_MAX_LONG;
  }

  protected String getDefaultRegex() {
    // "UserRepository" (14 characters) passes, while "user_repo" fails because of its lowercase
    // first letter and underscore.
    return "[A-Z][A-Za-z\\d]*";
  }

  protected int getDefaultMinLength() {
    return DEFAULT_MIN_LONG;
  }

  @Override
  protected String getElementDescription() {
    return PhpBundle.message("inspection.naming.convention.element.description.class");
  }
}
