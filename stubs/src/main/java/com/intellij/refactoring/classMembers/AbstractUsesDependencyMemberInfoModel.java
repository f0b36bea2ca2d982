// Stand-in for the IDE platform's AbstractUsesDependencyMemberInfoModel: flags unchosen members that the chosen ones use.
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;

public abstract class AbstractUsesDependencyMemberInfoModel<T extends PsiElement, C extends PsiElement, M extends MemberInfoBase<T>>
  extends DependencyMemberInfoModel<T, M> {
  protected final C myClass;
  protected C mySuperClass;

  /**
   * recursive is ignored here; the platform then also counts members used through other members.
   */
  public AbstractUsesDependencyMemberInfoModel(C aClass, C superClass, boolean recursive) {
    super(ERROR);
    myClass = aClass;
    mySuperClass = superClass;
  }

  public void setSuperClass(C superClass) {
    mySuperClass = superClass;
  }

  @Override
  protected boolean isDependency(M other, M member) {
    return other.isChecked() && !member.isChecked() && uses(other.getMember(), member.getMember());
  }
}
