// Stand-in for the IDE platform's MemberInfoModel: decides which members of a refactoring dialog may be chosen and what is wrong with a choice.
package com.intellij.refactoring.classMembers;

public interface MemberInfoModel<T, M extends MemberInfoBase<T>> extends MemberInfoChangeListener<T, M> {
  int OK = 0;
  int WARNING = 1;
  int ERROR = 2;

  boolean isMemberEnabled(M member);

  boolean isCheckedWhenDisabled(M member);

  boolean isAbstractEnabled(M member);

  boolean isAbstractWhenDisabled(M member);

  /** OK, WARNING or ERROR. */
  int checkForProblems(M member);

  String getTooltipText(M member);
}
