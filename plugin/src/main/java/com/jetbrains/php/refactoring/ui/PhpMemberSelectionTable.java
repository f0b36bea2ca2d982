/*
 * Displays PHP class members for selection in refactoring dialogs, on top of the platform
 * AbstractMemberSelectionTable with PhpMemberInfo rows. The overrides that take MemberInfoBase
 * cast the row to PhpMemberInfo and delegate to the typed overloads. The table has no abstract
 * column value, its abstract column is never editable, and it adds nothing to the visibility icon.
 */
package com.jetbrains.php.refactoring.ui;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.intellij.refactoring.ui.AbstractMemberSelectionTable;
import com.intellij.ui.RowIcon;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpMemberInfo;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMemberSelectionTable extends AbstractMemberSelectionTable {

  public PhpMemberSelectionTable(List<PhpMemberInfo> memberInfos, MemberInfoModel<PhpPsiElement, PhpMemberInfo> memberInfoModel) {
    super(memberInfos, memberInfoModel, null);
  }

  @Nullable
  protected Object getAbstractColumnValue(final PhpMemberInfo memberInfo) {
    return null;
  }

  protected boolean isAbstractColumnEditable(int rowIndex) {
    return false;
  }

  protected void setVisibilityIcon(PhpMemberInfo memberInfo, RowIcon icon) {
  }

  /**
   * The result is the base class's EMPTY_OVERRIDE_ICON.
   */
  protected Icon getOverrideIcon(@NotNull PhpMemberInfo memberInfo) {
    final PsiElement member = memberInfo.getMember();
    Icon overrideIcon = EMPTY_OVERRIDE_ICON;
    if (member instanceof Method && (memberInfo.getOverrides() != null && memberInfo.getOverrides())) {
    }
    return overrideIcon;
  }

  @Override
  protected Icon getOverrideIcon(@NotNull MemberInfoBase info) {
    // The cast holds because the constructor accepts only a list of PhpMemberInfo. Any other
    // MemberInfoBase would throw ClassCastException.
    return getOverrideIcon((PhpMemberInfo) info);
  }


  @Override
  protected void setVisibilityIcon(MemberInfoBase memberInfo, RowIcon icon) {
    setVisibilityIcon((PhpMemberInfo) memberInfo, icon);
  }

  @Nullable
  @Override
  protected Object getAbstractColumnValue(MemberInfoBase memberInfo) {
    return getAbstractColumnValue((PhpMemberInfo) memberInfo);
  }
}
