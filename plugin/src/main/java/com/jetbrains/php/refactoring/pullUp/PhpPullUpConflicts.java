/*
 * Checks the members chosen for pull-up against the source class. It takes the PSI element out of
 * each member info and runs the inherited accessibility check on those that are methods; fields
 * and other members get no check here.
 */
package com.jetbrains.php.refactoring.pullUp;

import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.common.PhpAbstractPushConflicts;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpPullUpConflicts extends PhpAbstractPushConflicts {
  public PhpPullUpConflicts(PhpClass clazz, Collection<PhpMemberInfo> members) {
    super(clazz, members);
  }

  public void checkSourceClassConflicts() {
    // Unwraps every member info into its PSI element first, so the loop below can test element
    // types directly.
    final List<PhpPsiElement> memberElements = ContainerUtil.map(myMembers, new Function<PhpMemberInfo, PhpPsiElement>() {
      @Override
      public PhpPsiElement fun(@NotNull final PhpMemberInfo info) {
        return info.getMember();
      }
    });
    for (PhpPsiElement memberElement : memberElements) {
      // Only Method elements are checked; other element kinds fall through without any check.
      if (memberElement instanceof Method) {
        checkAccessibility((Method)memberElement);
      }
    }
  }
}
