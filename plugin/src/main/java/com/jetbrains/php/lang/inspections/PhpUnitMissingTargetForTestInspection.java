/*
 * Reports PHPUnit test classes with no matching target class, and test methods whose derived
 * target method is declared in none of the target classes. Each report carries a create quick fix,
 * picked by whether the inspection runs on the fly or in batch. Target classes are looked up once
 * per test class from its name and shared by all of its method checks. A target method name is the
 * test method name with the leading "test" removed and the first letter lowercased.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.quickfix.PhpUnitCreateTargetClassQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpUnitCreateTargetMethodQuickFix;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitTestDescriptor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpUnitMissingTargetForTestInspection extends PhpInspection {
  /**
   * Marks test methods by a case-sensitive prefix and also sets the minimum class-name length for
   * the class check.
   */
  private static final String TEST_PREFIX = "test";

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    final PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass testClass) {
        if (PhpUnitTestDescriptor.INSTANCE.isTestClassName(testClass.getName()) && PhpUnitUtil.isTestClass(testClass)) {
          Collection<PhpClass> targetClasses = findTargetClasses(testClass);
          // A class named "Test" (length 4) is never reported, whereas "FooTest" (length 7) is
          // reported when no target class is found.
          if (testClass.getName().length() > TEST_PREFIX.length() && targetClasses.isEmpty()) {
            ASTNode nameNode = testClass.getNameNode();
            if (nameNode != null) {
              holder.registerProblem(nameNode.getPsi(),
                                     PhpBundle.message("inspection.phpunit.missing.target.element.ref"),
                                     isOnTheFly ?
                                     PhpUnitCreateTargetClassQuickFix.ON_THE_FLY :
                                     PhpUnitCreateTargetClassQuickFix.BATCH_MODE);
            }
          }
          // Methods are checked even when no target class exists. In that case every qualifying
          // test method is reported, because noneMatch over an empty collection is true.
          for (Method method : testClass.getOwnMethods()) {
            CharSequence methodName = method.getNameCS();
            // PhpDocMethod entries are skipped, as are names like "TestFoo", since the prefix
            // check is case-sensitive.
            if (method instanceof PhpDocMethod || !StringUtil.startsWith(methodName, TEST_PREFIX)) {
              continue;
            }
            check(method, targetClasses);
          }
        }
      }

      private void check(@NotNull Method testMethod, @NotNull Collection<PhpClass> targetClasses) {
        String targetMethodName = getTargetMethodName(testMethod);
        // A method named exactly "test" yields an empty target name and is never reported.
        if (StringUtil.isNotEmpty(targetMethodName)) {
          // Only methods declared directly in a target class count; a method that a target class
          // inherits does not satisfy the check.
          boolean noTargetMethodExists = targetClasses.stream()
                                           .noneMatch(clazz -> clazz.findOwnMethodByName(targetMethodName) != null);

          ASTNode nameNode = testMethod.getNameNode();
          if (nameNode != null && noTargetMethodExists) {
            holder.registerProblem(nameNode.getPsi(),
                                   PhpBundle.message("inspection.phpunit.missing.target.element.ref"),
                                   isOnTheFly ?
                                   PhpUnitCreateTargetMethodQuickFix.ON_THE_FLY :
                                   PhpUnitCreateTargetMethodQuickFix.BATCH_MODE);
          }
        }
      }

    };
    return visitor;
  }

  @NotNull
  public static Collection<PhpClass> findTargetClasses(@NotNull PhpClass testClass) {
    return PhpUnitTestDescriptor.INSTANCE.findClasses(testClass, testClass.getName());
  }

  @NotNull
  public static String getTargetMethodName(@NotNull Method testMethod) {
    return StringUtil.decapitalize(StringUtil.trimStart(testMethod.getName(), TEST_PREFIX));
  }

}
