/*
 * Builds a PhpMemberSelectionTable from the given member infos and model and puts it in a scroll
 * pane that fills a panel with a titled border. The panel does layout only: member checking and
 * the model's rules stay with the table.
 */
package com.jetbrains.php.refactoring.ui;

import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.ScrollPaneFactory;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpMemberInfo;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * A titled, scrolling table of the members a refactoring dialog offers; callers reach the table
 * through getTable().
 */
public class PhpMemberSelectionPanel extends JPanel {
  @NotNull private final PhpMemberSelectionTable myTable;

  public PhpMemberSelectionPanel(String title, List<PhpMemberInfo> memberInfos, MemberInfoModel<PhpPsiElement, PhpMemberInfo> model) {
    super(new BorderLayout());
    setBorder(IdeBorderFactory.createTitledBorder(title, false));
    // The table lives in a field as well as in the scroll pane, so getTable() returns the same
    // component the user sees and edits.
    myTable = new PhpMemberSelectionTable(memberInfos, model);
    add(ScrollPaneFactory.createScrollPane(myTable), BorderLayout.CENTER);
  }

  @NotNull
  public PhpMemberSelectionTable getTable() {
    return myTable;
  }
}
