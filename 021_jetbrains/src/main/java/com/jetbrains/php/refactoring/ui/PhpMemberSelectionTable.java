/*
 * Member selection table for PHP refactoring dialogs that reuses the platform table but fills in
 * little of its own. The abstract column has no value and cannot be edited, no visibility icon is
 * added, and every member gets the empty override icon.
 */
package com.jetbrains.php.refactoring.ui;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.intellij.refactoring.ui.AbstractMemberSelectionTable;
import com.intellij.ui.RowIcon;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.PhpMemberInfo;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMemberSelectionTable extends AbstractMemberSelectionTable<PhpClassMember, PhpMemberInfo> {
  public PhpMemberSelectionTable(List<PhpMemberInfo> memberInfos, MemberInfoModel<PhpClassMember, PhpMemberInfo> memberInfoModel) {
    super(memberInfos, memberInfoModel, null);
  }

  @Nullable
  @Override
  protected Object getAbstractColumnValue(PhpMemberInfo memberInfo) {
    return null;
  }

  @Override
  protected boolean isAbstractColumnEditable(int rowIndex) {
    return false;
  }

  @Override
  protected void setVisibilityIcon(PhpMemberInfo memberInfo, RowIcon icon) {
  }

  @Override
  protected Icon getOverrideIcon(@NotNull PhpMemberInfo t) {
    final PsiElement member = t.getMember();
    Icon overrideIcon = EMPTY_OVERRIDE_ICON;
    // Even for a method known to override, the icon stays EMPTY_OVERRIDE_ICON because this branch
    // sets nothing; getOverrides() may return null, hence the check before unboxing.
    if (member instanceof Method && t.getOverrides() != null && t.getOverrides()) {
      // overriding methods have no dedicated icon yet
    }
    return overrideIcon;
  }
}
