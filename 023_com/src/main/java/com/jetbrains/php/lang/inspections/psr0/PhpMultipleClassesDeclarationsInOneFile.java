/*
 * Flags every class declared in a PHP file, at its name identifier, when the file declares more
 * than one class. A file with zero or one class produces no problem. Classes without a name
 * identifier are skipped.
 */
package com.jetbrains.php.lang.inspections.psr0;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpMultipleClassesDeclarationsInOneFile extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFile(PhpFile phpFile) {
        final Collection<PhpClass> allClasses = PhpPsiUtil.findAllClasses(phpFile);
        // Every class is reported, the first included, so each declaration shows the problem.
        if (allClasses.size() > 1) {
          for (PhpClass clazz : allClasses) {
            PsiElement classNameIdentifier = clazz.getNameIdentifier();
            if (classNameIdentifier != null) {
              holder.registerProblem(classNameIdentifier, PhpBundle.message("inspection.multiple.classes.declarations.in.one.file"));
            }
          }
        }
      }
    };
  }
}
