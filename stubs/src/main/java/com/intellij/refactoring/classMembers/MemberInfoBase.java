// Stand-in for the IDE platform's MemberInfoBase: a class member offered in a refactoring dialog, with its checked flag.
package com.intellij.refactoring.classMembers;

public abstract class MemberInfoBase<T> {
  protected final T myMember;
  protected String displayName;
  protected boolean isStatic;
  /** TRUE when the member overrides one, FALSE when it implements one, null when neither. */
  protected Boolean overrides;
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

  public boolean isStatic() {
    return isStatic;
  }

  public Boolean getOverrides() {
    return overrides;
  }

  public boolean isChecked() {
    return myChecked;
  }

  public void setChecked(boolean checked) {
    myChecked = checked;
  }

  /** Says which members of a class are offered. */
  public interface Filter<T> {
    boolean includeMember(T member);
  }

  /** Offers every member. */
  public static class EmptyFilter<T> implements Filter<T> {
    @Override
    public boolean includeMember(T member) {
      return true;
    }
  }
}
