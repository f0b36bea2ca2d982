// Stand-in for the IDE platform's MemberInfoBase: a class member offered in a refactoring dialog, with its checked flag.
package com.intellij.refactoring.classMembers;

public abstract class MemberInfoBase<T> {
  protected final T myMember;
  protected String displayName;
  private boolean myChecked;

  public MemberInfoBase(T member) {
    myMember = member;
  }

  public T getMember() {
    return myMember;
  }

  public String getDisplayName() {
    return displayName;
  }

  public boolean isChecked() {
    return myChecked;
  }

  public void setChecked(boolean checked) {
    myChecked = checked;
  }
}
