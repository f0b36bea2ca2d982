// Stand-in for the IDE platform's MemberInfoChange: which member entries of a refactoring dialog changed.
package com.intellij.refactoring.classMembers;

import java.util.Collection;

public class MemberInfoChange<T, M extends MemberInfoBase<T>> {
  private final Collection<M> myChangedMembers;

  public MemberInfoChange(Collection<M> changedMembers) {
    myChangedMembers = changedMembers;
  }

  public Collection<M> getChangedMembers() {
    return myChangedMembers;
  }
}
