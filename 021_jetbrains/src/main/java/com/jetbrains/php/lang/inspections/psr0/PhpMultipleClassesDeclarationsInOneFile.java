/*
 * Reports every class in a PHP file once the file declares more than one class. It collects the
 * file's classes with `PhpPsiUtil.findAllClasses` and registers one problem on each class's name
 * identifier.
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
        final Collection<PhpClass> classes = PhpPsiUtil.findAllClasses(phpFile);
        // A file with a single class passes. With two or more, every class is marked, not only the
        // extra ones, so three classes give three problems.
        if (classes.size() > 1) {
          for (PhpClass phpClass : classes) {
            final PsiElement identifier = phpClass.getNameIdentifier();
            // Classes without a name identifier are skipped, because there is no element to anchor
            // the problem on.
            if (identifier != null) {
              holder.registerProblem(identifier, PhpBundle.message("inspection.multiple.classes.declarations.in.one.file"));
            }
          }
        }
      }
    };
  }
}
