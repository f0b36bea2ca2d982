// Stand-in for the IDE platform's AbstractMemberInfoModel: a MemberInfoModel where every member may be chosen and nothing is wrong.
package com.intellij.refactoring.classMembers;

public class AbstractMemberInfoModel<T, M extends MemberInfoBase<T>> implements MemberInfoModel<T, M> {
  @Override
  public boolean isMemberEnabled(M member) {
    return true;
  }

  @Override
  public boolean isCheckedWhenDisabled(M member) {
    return false;
  }

  @Override
  public boolean isAbstractEnabled(M member) {
    return false;
  }

  @Override
  public boolean isAbstractWhenDisabled(M member) {
    return false;
  }

  @Override
  public int checkForProblems(M member) {
    return OK;
  }

  @Override
  public String getTooltipText(M member) {
    return null;
  }

  @Override
  public void memberInfoChanged(MemberInfoChange<T, M> event) {
  }
}
