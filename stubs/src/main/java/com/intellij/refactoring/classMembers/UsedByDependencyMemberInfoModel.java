// Stand-in for the IDE platform's UsedByDependencyMemberInfoModel: warns of chosen members that unchosen ones use.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;

public class UsedByDependencyMemberInfoModel<T extends PsiElement, C extends PsiElement, M extends MemberInfoBase<T>>
  extends DependencyMemberInfoModel<T, M> {
  protected final C myClass;

  public UsedByDependencyMemberInfoModel(C aClass) {
    super(WARNING);
    myClass = aClass;
  }

  @Override
  protected boolean isDependency(M other, M member) {
    return !other.isChecked() && member.isChecked() && uses(other.getMember(), member.getMember());
  }

  @Override
  protected int doCheck(M memberInfo, int problem) {
    return problem;
  }
}
