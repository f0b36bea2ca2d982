// Stand-in for the IDE platform's MemberInfoChangeListener: told when member entries of a refactoring dialog change.
package com.intellij.refactoring.classMembers;

public interface MemberInfoChangeListener<T, M extends MemberInfoBase<T>> {
  void memberInfoChanged(MemberInfoChange<T, M> event);
}
