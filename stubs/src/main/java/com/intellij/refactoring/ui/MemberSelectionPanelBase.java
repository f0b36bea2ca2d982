// Stand-in for the IDE platform's MemberSelectionPanelBase: a titled panel around a member selection table.
package com.intellij.refactoring.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class MemberSelectionPanelBase<T, M, Table extends JComponent> extends JPanel {
  private final Table myTable;

  public MemberSelectionPanelBase(String title, Table table) {
    super(new BorderLayout());
    myTable = table;
    add(table, BorderLayout.CENTER);
  }

  public Table getTable() {
    return myTable;
  }
}
