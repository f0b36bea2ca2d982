/*
 * Checks whether each usage of a single moved instance method can still reach it once it has the
 * chosen visibility in the target class. It runs the base member checks first, then adds one
 * message per failing usage to the shared conflict map. Private visibility fails any usage outside
 * the target class. Protected visibility fails a usage outside any class, or one outside the
 * target class that also fails the hierarchy check. Public visibility adds nothing.
 */
package com.jetbrains.php.refactoring.move.member.instance;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberConflicts;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class PhpMoveInstanceConflicts extends PhpMoveMemberConflicts {
  /**
   * Compared against the string forms of PhpModifier.Access, so it must hold one of those names to
   * match a rule.
   */
  @NotNull private final String myNewVisibility;

  public PhpMoveInstanceConflicts(Method method, PhpClass fromClass, PhpClass targetClass, @NotNull String newVisibility) {
    super(Collections.singletonList(method), fromClass, targetClass);
    myNewVisibility = newVisibility;
  }

  @Override
  public void checkUsagesForConflicts(@NotNull UsageInfo[] usages) {
    super.checkUsagesForConflicts(usages);
    // The constructor wraps exactly one method, so the first member is always that method.
    Method method = (Method)myMembers.iterator().next();
    if (!myNewVisibility.equals(PhpModifier.Access.PUBLIC.toString())) {
      for (UsageInfo usageInfo : usages) {
        PsiElement element = usageInfo.getElement();
        if (element == null) continue;
        // Null when the usage sits outside any class. For private visibility, null differs from
        // the target class, so such a usage is reported.
        final PhpClass containingClass = PsiTreeUtil.getParentOfType(element, PhpClass.class);
        if (myNewVisibility.equals(PhpModifier.Access.PRIVATE.toString()) && containingClass != myTargetClass) {
          String message = PhpBundle.message("refactoring.move.instance.method.usage.will.not.be.accessible",
                                             RefactoringUIUtil.getDescription(method, true), element.getText());
          myConflicts.putValue(element, message);
        }
        if (myNewVisibility.equals(PhpModifier.Access.PROTECTED.toString())) {
          // For protected visibility, a usage inside the target class passes, and so does a usage
          // that meets the isSuperClass check.
          if (containingClass == null || !(PhpClassHierarchyUtils.isSuperClass(myTargetClass, containingClass, false)
                                           || myTargetClass == containingClass)) {
            String message = PhpBundle.message("refactoring.move.instance.method.usage.will.not.be.accessible",
                                               RefactoringUIUtil.getDescription(method, true), element.getText());
            myConflicts.putValue(element, message);
          }
        }
      }
    }
  }
}
