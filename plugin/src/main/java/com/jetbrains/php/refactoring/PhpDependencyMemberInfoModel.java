/*
 * Decides which members of a PHP class are offered and how dependency problems are ranked when the
 * members are checked against the class's superclass. Every member is enabled, abstract is never
 * offered, checked members always report OK, and an error on a static member is lowered to a
 * warning.
 */
package com.jetbrains.php.refactoring;

import com.intellij.refactoring.classMembers.AbstractUsesDependencyMemberInfoModel;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;

public class PhpDependencyMemberInfoModel extends AbstractUsesDependencyMemberInfoModel<PhpPsiElement, PhpClass, PhpMemberInfo> {
  public PhpDependencyMemberInfoModel(PhpClass aClass) {
    super(aClass, aClass.getSuperClass(), false);
  }

  public boolean isMemberEnabled(final PhpMemberInfo member) {
    return true;
  }

  public boolean isAbstractEnabled(PhpMemberInfo member) {
    return false;
  }

  public int checkForProblems(@NotNull final PhpMemberInfo member) {
    // A member already checked skips the dependency check of the base class.
    if (member.isChecked()) return OK;
    return super.checkForProblems(member);
  }

  protected int doCheck(@NotNull final PhpMemberInfo memberInfo, final int problem) {
    // Only errors are lowered, and only for static members; other results pass through unchanged.
    if (problem == ERROR &&  memberInfo.isStatic()) return WARNING;
    return problem;
  }
}
