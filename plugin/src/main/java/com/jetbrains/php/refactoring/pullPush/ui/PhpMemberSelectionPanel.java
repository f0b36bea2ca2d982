/*
 * Builds a panel that holds a PhpMemberSelectionTable in a scroll pane under a titled border, for
 * picking PHP class members. The table is created once in the constructor and exposed through
 * getTable, so callers read the selection from that table.
 */
package com.jetbrains.php.refactoring.pullPush.ui;

import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.ScrollPaneFactory;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpMemberInfo;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;

public class PhpMemberSelectionPanel extends JPanel
{
	@NotNull
	private final PhpMemberSelectionTable myTable;

	public PhpMemberSelectionPanel(final String title, final List<PhpMemberInfo> memberInfo,
			final MemberInfoModel<PhpPsiElement, PhpMemberInfo> model)
	{

		Border titledBorder = IdeBorderFactory.createTitledBorder(title, false);
		// Adds 5 pixels of padding on the left, bottom and right inside the titled border, and
		// none at the top under the title.
		Border emptyBorder = BorderFactory.createEmptyBorder(0, 5, 5, 5);
		Border border = BorderFactory.createCompoundBorder(titledBorder, emptyBorder);
		setBorder(border);

		setLayout(new BorderLayout());

		myTable = new PhpMemberSelectionTable(memberInfo, model);

		// The scroll pane sits in the BorderLayout centre, so it takes all the space inside the
		// border.
		JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(myTable);
		add(scrollPane, BorderLayout.CENTER);
	}

	@NotNull
	public PhpMemberSelectionTable getTable()
	{
		return myTable;
	}
}
