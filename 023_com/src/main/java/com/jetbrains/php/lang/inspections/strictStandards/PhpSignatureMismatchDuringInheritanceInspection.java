/*
 * Reports each method that a non-trait class declares itself and whose declaration is incompatible
 * with a method of the same name it overrides from a super member. Constructors, doc-comment
 * methods and methods named like their class are left out, and trait members are ignored on both
 * sides. For each kept method the code walks its super members and asks
 * PhpHierarchyChecksInspection.checkDeclarationsCompatibility whether the two fit. A mismatch is
 * reported either on a parameter returned by that check or on the method's name.
 */
package com.jetbrains.php.lang.inspections.strictStandards;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpClassHierarchyUtils;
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
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        // Only methods declared in the visited class are checked, so inherited methods are judged
        // when their own class is visited.
        for (Method method : clazz.getOwnMethods()) {
          String name = method.getName();
          if (!PhpLangUtil.equalsMethodNames(name, "__construct") && !(method instanceof PhpDocMethod)) {
            PhpClass containingClass = method.getContainingClass();
            PsiElement node = method.getNameIdentifier();
            // Old-style constructors (named like the class) are skipped as well
            if (containingClass != null && !containingClass.isTrait() && node != null && !name.equalsIgnoreCase(containingClass.getName())) {
              // Every branch of this callback returns true, so a mismatch with one super member
              // does not stop the check against the others.
              PhpClassHierarchyUtils.processSuperMembers(method, (classMember, superClass, baseClass) -> {
                Method superMethod = (Method)classMember;
                // Super methods that exist only in doc comments are passed over, just as they are
                // for the overriding method above.
                if (superMethod instanceof PhpDocMethod) {
                  return true;
                }
                else {
                  PhpClass superContainingClass = classMember.getContainingClass();
                  if (superContainingClass != null && !superContainingClass.isTrait()) {
                    // The pair's first value is false on a mismatch; its second value, when not
                    // null, is the parameter to highlight instead of the method name.
                    Pair<Boolean, Parameter> result = PhpHierarchyChecksInspection.checkDeclarationsCompatibility(superMethod, method);
                    if (!(Boolean)result.first) {
                      // The on-the-fly message names the exact super method through
                      // buildSuperName; batch mode uses the fixed text below.
                      if (isOnTheFly) {
                        String superName = PhpHierarchyChecksInspection.buildSuperName(superMethod, superContainingClass);
                        // The problem is registered only when the method's name node lies in the
                        // file that the holder is inspecting.
                        if (node.getContainingFile() == holder.getFile()) {
                          holder.registerProblem((PsiElement)(result.second != null ? (PsiElement)result.second : node),
                                                 "Declaration should be compatible with " + superName);
                        }
                      }
                      else {
                        holder.registerProblem((PsiElement)(result.second != null ? (PsiElement)result.second : node),
                                               "Declaration should be compatible with super");
                      }
                    }
                    return true;
                  }
                  else {
                    return true;
                  }
                }
              });
            }
          }
        }
      }
    };
    return visitor;
  }
}
