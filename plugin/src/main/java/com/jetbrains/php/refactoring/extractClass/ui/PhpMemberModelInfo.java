package com.jetbrains.php.refactoring.extractClass.ui;

import com.intellij.refactoring.classMembers.MemberInfoChange;
import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpMemberInfo;

import org.jetbrains.annotations.Nullable;

/**
 * The member model of the Extract Class table: every member of the class may be chosen; what the table's own
 * model (if any) says about a member is passed through.
 */
public class PhpMemberModelInfo implements MemberInfoModel<PhpPsiElement, PhpMemberInfo> {
  @Nullable private final MemberInfoModel<PhpPsiElement, PhpMemberInfo> myDelegate;
  @Nullable private final PhpClass myClass;

  /** The dialog is the one the table stands in; the model asks nothing of it. */
  @SuppressWarnings("unchecked")
  public PhpMemberModelInfo(@Nullable MemberInfoModel delegate, @Nullable PhpClass containingClass, RefactoringDialog dialog) {
    myDelegate = delegate;
    myClass = containingClass;
  }

  @Override
  public boolean isMemberEnabled(PhpMemberInfo member) {
    return myClass != null && (myDelegate == null || myDelegate.isMemberEnabled(member));
  }

  @Override
  public boolean isCheckedWhenDisabled(PhpMemberInfo member) {
    return myDelegate != null && myDelegate.isCheckedWhenDisabled(member);
  }

  @Override
  public boolean isAbstractEnabled(PhpMemberInfo member) {
    return false;
  }

  @Override
  public boolean isAbstractWhenDisabled(PhpMemberInfo member) {
    return false;
  }

  @Override
  public int checkForProblems(PhpMemberInfo member) {
    return myDelegate == null ? OK : myDelegate.checkForProblems(member);
  }

  @Override
  public String getTooltipText(PhpMemberInfo member) {
    return myDelegate == null ? null : myDelegate.getTooltipText(member);
  }

  @Override
  public void memberInfoChanged(MemberInfoChange<PhpPsiElement, PhpMemberInfo> event) {
    if (myDelegate != null) myDelegate.memberInfoChanged(event);
  }
}
