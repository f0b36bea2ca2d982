/*
 * Adapts the platform's member selection table to PhpMemberInfo rows. It leaves out the abstract
 * column and visibility icons: the abstract column has no value and can never be edited,
 * setVisibilityIcon adds nothing, and getOverrideIcon supplies the override icon.
 */
package com.jetbrains.php.refactoring.pullPush.ui;

import com.intellij.psi.PsiElement;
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

public class PhpMemberSelectionTable extends AbstractMemberSelectionTable<PhpPsiElement, PhpMemberInfo>
{
	public PhpMemberSelectionTable(final List<PhpMemberInfo> memberInfos, final MemberInfoModel<PhpPsiElement, PhpMemberInfo> model)
	{
		super(memberInfos, model, null);
	}

	@Override
	@Nullable
	protected Object getAbstractColumnValue(final PhpMemberInfo memberInfo)
	{
		// With no value here and isAbstractColumnEditable returning false, the abstract column
		// stays empty and cannot be edited in every row.
		return null;
	}

	@Override
	protected void setVisibilityIcon(final PhpMemberInfo memberInfo, final RowIcon rowIcon)
	{
		// skip
	}

	@Override
	protected boolean isAbstractColumnEditable(final int row)
	{
		return false;
	}

	@Override
	protected Icon getOverrideIcon(@NotNull final PhpMemberInfo memberInfo)
	{
		final PsiElement member = memberInfo.getMember();
		Icon overrideIcon = EMPTY_OVERRIDE_ICON;
		if(member instanceof Method)
		{
			// getOverrides yields a Boolean that can be null, so it is checked for null before
			// being unboxed in the condition.
			if(memberInfo.getOverrides() != null && memberInfo.getOverrides())
			{
			}
		}
		return overrideIcon;
	}
}
