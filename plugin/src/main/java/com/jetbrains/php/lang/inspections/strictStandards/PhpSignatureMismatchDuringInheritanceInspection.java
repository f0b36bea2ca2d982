/*
 * Reports, for PHP language levels below 8.0, methods declared in a class whose signatures are
 * incompatible with the methods they override. The visitor walks each own method of a visited
 * class and asks PhpClassHierarchyUtils for its super methods. It hands each pair to
 * PhpHierarchyChecksInspection.checkDeclarationsCompatibility. An incompatible result becomes a
 * problem descriptor placed on the offending parameter or on the method signature, and the
 * returned Compatibility value registers it with the holder.
 */
package com.jetbrains.php.lang.inspections.strictStandards;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpSignatureMismatchDuringInheritanceInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(final PhpClass clazz) {
        PhpLanguageLevel languageLevel = PhpLanguageLevel.current(clazz.getProject());
        if (languageLevel.isAtLeast(PhpLanguageLevel.PHP800)) {
          // Not reported starting with PHP 8.0
          return;
        }
        for (Method method : clazz.getOwnMethods()) {
          String name = method.getName();
          // Constructors and methods that exist only as PhpDoc declarations are not checked here.
          if (PhpLangUtil.equalsMethodNames(name, "__construct") || method instanceof PhpDocMethod) {
            continue;
          }
          PhpClass containingClass = method.getContainingClass();
          PsiElement node = method.getNameIdentifier();
          // Methods with no containing class or no name identifier have nothing to anchor a
          // problem on. Trait methods and methods named like their own class are also left out of
          // this check.
          if (containingClass == null || containingClass.isTrait() || node == null || name.equalsIgnoreCase(containingClass.getName())) {
            continue;
          }
          // The callback returns true in every branch, so every super method the traversal offers
          // is compared, and one method can collect one problem per incompatible super method.
          PhpClassHierarchyUtils.processSuperMethods(method, (superMethod, subClass, baseClass) -> {
            if (superMethod instanceof PhpDocMethod) {
              return true;
            }
            PhpClass superContainingClass = superMethod.getContainingClass();
            // Super methods declared in traits are skipped, as are those with no containing class.
            if (superContainingClass == null || superContainingClass.isTrait()) {
              return true;
            }
            Pair<PhpHierarchyChecksInspection.Compatibility, Parameter> result = PhpHierarchyChecksInspection.
              checkDeclarationsCompatibility(superMethod, method);
            if (!result.first.isCompatible()) {
              // When the compatibility check names a parameter, the problem is placed on that
              // parameter; otherwise it goes on the method name.
              PsiElement target = result.second != null ? result.second : node;
              // The returned parameter may belong to another file, so a problem is registered only
              // when its target lies in the file this holder inspects.
              if (target.getContainingFile() == holder.getFile()) {
                @InspectionMessage String descriptionTemplate = getDescriptionTemplate(superMethod, superContainingClass);
                ProblemDescriptor descriptor = result.second != null ? InspectionManager.getInstance(result.second.getProject())
                  .createProblemDescriptor(result.second, descriptionTemplate, isOnTheFly, LocalQuickFix.EMPTY_ARRAY,
                                           ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
                                                             : PhpHierarchyChecksInspection.getMethodSignatureDescriptor(method, node, descriptionTemplate,
                                                                                               ProblemHighlightType.GENERIC_ERROR_OR_WARNING, isOnTheFly);
                result.first.registerProblem(holder, descriptor);
              }
            }
            return true;
          });
        }
      }

      // On-the-fly highlighting names the super method in the message through buildSuperName,
      // while batch runs use one generic text without it.
      private @InspectionMessage String getDescriptionTemplate(Method superMethod, PhpClass superContainingClass) {
        if (isOnTheFly) {
          String superName = PhpHierarchyChecksInspection.buildSuperName(superMethod, superContainingClass);
          return PhpBundle.message("inspection.message.declaration.should.be.compatible.with", superName);
        }
        else {
          return PhpBundle.message("inspection.message.declaration.should.be.compatible.with.super");
        }
      }
    };
  }
}
