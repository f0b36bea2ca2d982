/*
 * Drives a three-column table of PHPUnit group names in which each row is marked included,
 * excluded or neither, and keeps the included and excluded name sets in step with cell edits. A
 * caller seeds the sets with setIncludedExcludedGroups, then passes the known groups to
 * updateGroupsListModel, which merges both into sorted GroupItem rows. Seeded names missing from
 * the known groups are kept but drawn in red. The column setters change both the row and the
 * shared sets, so the getters see each edit. Whether cells can be edited and look enabled depends
 * on the flag set through checkBoxSelectionChanged.
 */
package com.jetbrains.php.phpunit;

import com.intellij.ui.BooleanTableCellRenderer;
import com.intellij.ui.table.TableView;
import com.intellij.util.containers.HashSet;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.jetbrains.php.PhpBundle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class PhpUnitGroupsChooser {
  private final ListTableModel<GroupItem> myGroupsTableModel;
  /**
   * Names whose include box is checked; the column setters change this set directly, and
   * getIncludedGroups returns the same instance.
   */
  private Set<String> myIncludedGroups = new HashSet<>();
  private Set<String> myExcludedGroups = new HashSet<>();
  /**
   * Union of the seeded included and excluded names, taken at seed time and never changed by
   * edits, so a name that was unchecked later still gets a row on the next updateGroupsListModel.
   */
  private Set<String> myAdditionGroups = new HashSet<>();
  /**
   * Decides both whether the boolean columns can be edited and whether cells render as enabled; it
   * starts false, so the table stays read-only until checkBoxSelectionChanged(true).
   */
  private Boolean myCheckBoxSelected = false;
  private final TableView<GroupItem> myGroupsTableView;
  /**
   * Number of rows visible at once; the preferred viewport height is this count times the row
   * height.
   */
  private static final int MAPPING_ROWS = 7;

  public PhpUnitGroupsChooser(TableView<GroupItem> groupsTableView) {
    myGroupsTableView = groupsTableView;
    myGroupsTableView.setShowGrid(false);
    myGroupsTableView.setShowVerticalLines(false);
    myGroupsTableView.setGridColor(myGroupsTableView.getForeground());
    // Rows take the preferred height of a text field, and the viewport height computed next
    // depends on this value.
    myGroupsTableView.setRowHeight(new JTextField().getPreferredSize().height);
    myGroupsTableView.setPreferredScrollableViewportSize(new Dimension(myGroupsTableView.getPreferredScrollableViewportSize().width,
                                                                       MAPPING_ROWS * myGroupsTableView.getRowHeight()));
    myGroupsTableView.setDefaultRenderer(Boolean.class, new BooleanTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                     final boolean isSelected, final boolean hasFocus,
                                                     final int row, final int column) {
        final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Rendered as enabled only when the flag and the table are both on; the renderer does not
        // consult isCellEditable.
        component.setEnabled(myCheckBoxSelected && myGroupsTableView.isEnabled());
        return component;
      }
    });

    myGroupsTableView.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected, boolean hasFocus,
                                                     int row, int column) {

        Component rendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The row index is used to look up the item in the view's item list; valid is false for
        // seeded names that were not among the known groups.
        if (!myGroupsTableView.getItems().get(row).valid) {
          setForeground(Color.red);
        } else {
          setForeground(Color.black);
        }
        rendererComponent.setEnabled(myCheckBoxSelected && myGroupsTableView.isEnabled());
        return rendererComponent;
      }
    });

    myGroupsTableModel = new ListTableModel<>(
      new IncludeGroupColumn(PhpBundle.message("php.unit.include.group")),
      new ExcludeGroupColumn(PhpBundle.message("php.unit.exclude.group")),
      new ColumnInfo<GroupItem, String>(PhpBundle.message("php.unit.group.name")) {
        @Override
        public String valueOf(GroupItem GroupItem) {
          return GroupItem.groupName;
        }
      }
    );
    myGroupsTableView.setModelAndUpdateColumns(myGroupsTableModel);
    myGroupsTableView.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    // Only the include column is marked non-resizable here, but resizeGroupsTableColumns also pins
    // both boolean columns by setting equal minimum and maximum widths.
    myGroupsTableView.getColumn(PhpBundle.message("php.unit.include.group")).setResizable(false);
    myGroupsTableView.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

    // Space cycles the selected rows through include -> exclude -> neither
    myGroupsTableView.registerKeyboardAction(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Indexes follow the model's column order: include, exclude, name.
        int includeColumn = 0;
        int excludeColumn = 1;

        int[] selectedRows = myGroupsTableView.getSelectedRows();
        if (selectedRows.length == 0) {
          return;
        }
        boolean allIncludeChosen = true;
        boolean allExcludeChosen = true;
        // If any selected row cannot be edited (the flag is off), the action returns before
        // changing anything, so the selection is never left half cycled.
        for (int selectedRow : selectedRows) {
          if (selectedRow < 0 ||
              !myGroupsTableView.isCellEditable(selectedRow, includeColumn) ||
              !myGroupsTableView.isCellEditable(selectedRow, excludeColumn)) {
            return;
          }
          allIncludeChosen &= (Boolean)myGroupsTableView.getValueAt(selectedRow, includeColumn);
          allExcludeChosen &= (Boolean)myGroupsTableView.getValueAt(selectedRow, excludeColumn);
        }
        // The next state is chosen for the whole selection: if all rows are included they all
        // become excluded, if all are excluded they all become neither, otherwise they all become
        // included; rows A included and B excluded both end up included.
        for (int selectedRow : selectedRows) {
          if (allIncludeChosen) {
            // setValueAt goes through the column's setValue, so the shared name sets are updated
            // as well.
            myGroupsTableView.setValueAt(false, selectedRow, includeColumn);
            myGroupsTableView.setValueAt(true, selectedRow, excludeColumn);
          }
          else if (allExcludeChosen) {
            myGroupsTableView.setValueAt(false, selectedRow, includeColumn);
            myGroupsTableView.setValueAt(false, selectedRow, excludeColumn);
          }
          else {
            myGroupsTableView.setValueAt(true, selectedRow, includeColumn);
            myGroupsTableView.setValueAt(false, selectedRow, excludeColumn);
          }
        }
        // The event names only the first selected row, so the repaint that follows redraws the
        // other changed rows.
        myGroupsTableModel.fireTableChanged(new TableModelEvent(myGroupsTableModel, selectedRows[0]));
        myGroupsTableView.repaint();
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), JComponent.WHEN_FOCUSED);

    resizeGroupsTableColumns();
  }

  /**
   * Gives each boolean column a fixed width equal to its header text padded with a space on each
   * side plus 10 px; for example, padded text 50 px wide gives 60 px. Equal minimum and maximum
   * widths stop the user resizing the column.
   */
  private void resizeGroupsTableColumns() {
    for (int i = 0; i < myGroupsTableModel.getColumnCount(); i++) {
      final ColumnInfo columnInfo = myGroupsTableModel.getColumnInfos()[i];
      final TableColumn column = myGroupsTableView.getColumn(columnInfo.getName());
      // Only the boolean columns are sized; the name column takes the rest of the width through
      // AUTO_RESIZE_LAST_COLUMN.
      if (columnInfo.getColumnClass() == Boolean.class) {
        final String name = columnInfo.getName();
        final FontMetrics metrics = myGroupsTableView.getFontMetrics(myGroupsTableView.getFont());
        final int textLength = metrics.stringWidth(" " + name + " ") + 10;
        column.setWidth(textLength);
        column.setPreferredWidth(textLength);
        column.setMaxWidth(textLength);
        column.setMinWidth(textLength);
      }
    }
  }


  /**
   * The sets are copied, so later edits do not touch the caller's sets. The table is not rebuilt
   * here, so updateGroupsListModel must be called afterwards to show the new state.
   */
  public void setIncludedExcludedGroups(Set<String> includedGroups, Set<String> excludedGroups) {
    myIncludedGroups = new HashSet<>(includedGroups);
    myExcludedGroups = new HashSet<>(excludedGroups);
    myAdditionGroups = new HashSet<>(myIncludedGroups);
    myAdditionGroups.addAll(myExcludedGroups);
  }

  /**
   * Returns the live set, which later cell edits keep changing.
   */
  public Set<String> getIncludedGroups() {
    return myIncludedGroups;
  }

  public Set<String> getExcludedGroups() {
    return myExcludedGroups;
  }

  /**
   * Null keeps the current rows. Later loops overwrite earlier entries, so a name in both seeded
   * sets ends up excluded. Example: known {a,b}, included {b,c} gives a as neither and valid, b as
   * included and valid, and c as included and invalid.
   */
  public void updateGroupsListModel(Collection<String> allGroups) {
    if (allGroups == null) {
      return;
    }

    final Map<String, GroupItem> groupsMap = new HashMap<>();

    for (String scope : allGroups) {
      groupsMap.put(scope, new GroupItem(scope, false, false, true));
    }
    for (String currentlySelectedScope : myIncludedGroups) {
      if (!groupsMap.containsKey(currentlySelectedScope)) {
        groupsMap.put(currentlySelectedScope, new GroupItem(currentlySelectedScope, true, false, false));
      } else {
        groupsMap.put(currentlySelectedScope, new GroupItem(currentlySelectedScope, true, false, true));
      }
    }
    for (String currentlySelectedScope : myExcludedGroups) {
      if (!groupsMap.containsKey(currentlySelectedScope)) {
        groupsMap.put(currentlySelectedScope, new GroupItem(currentlySelectedScope, false, true, false));
      } else {
        groupsMap.put(currentlySelectedScope, new GroupItem(currentlySelectedScope, false, true, true));
      }
    }
    // Adds seeded names that have since been unchecked as rows marked neither and invalid, so the
    // user can still re-check them.
    for (String currentlySelectedScope : myAdditionGroups) {
      if (!groupsMap.containsKey(currentlySelectedScope)) {
        groupsMap.put(currentlySelectedScope, new GroupItem(currentlySelectedScope, false, false, false));
      }
    }

    final List<GroupItem> scopes = new ArrayList<>(groupsMap.values());
    // Sorts by groupName through GroupItem.compareTo, in case-sensitive String order.
    Collections.sort(scopes);

    myGroupsTableModel.setItems(scopes);
  }

  private class IncludeGroupColumn extends GroupBooleanColumn {
    public IncludeGroupColumn(final String title) {
      super(title);
    }

    @Override
    public Boolean valueOf(GroupItem GroupItem) {
      return GroupItem.include;
    }

    @Override
    public void setValue(GroupItem groupItem, Boolean value) {
      // Checking include clears exclude on both the row and the set, so an edit through these
      // columns cannot leave a group in both sets.
      if (value && (groupItem.exclude)) {
        groupItem.exclude = false;
        myExcludedGroups.remove(groupItem.groupName);
      }
      groupItem.include = value;
      if (value.equals(true)) {
        myIncludedGroups.add(groupItem.groupName);
      }
      else {
        myIncludedGroups.remove(groupItem.groupName);
      }
    }
  }

  private class ExcludeGroupColumn extends GroupBooleanColumn {
    public ExcludeGroupColumn(final String title) {
      super(title);
    }

    @Override
    public Boolean valueOf(GroupItem groupItem) {
      return groupItem.exclude;
    }

    @Override
    public void setValue(GroupItem groupItem, Boolean value) {
      // Mirrors the include column: checking exclude first clears include on the row and in the
      // set.
      if (value && (groupItem.include)) {
        groupItem.include = false;
        myIncludedGroups.remove(groupItem.groupName);
      }
      groupItem.exclude = value;
      if (value.equals(true)) {
        myExcludedGroups.add(groupItem.groupName);
      }
      else {
        myExcludedGroups.remove(groupItem.groupName);
      }
    }
  }

  /**
   * Both boolean columns can be edited only while the flag is set. Reporting Boolean as the column
   * class makes the table use the Boolean renderer registered in the constructor.
   */
  private abstract class GroupBooleanColumn extends ColumnInfo<GroupItem, Boolean> {
    public GroupBooleanColumn(final String title) {
      super(title);
    }

    @Override
    public boolean isCellEditable(GroupItem groupItem) {
      return myCheckBoxSelected;
    }

    @Override
    public Class getColumnClass() {
      return Boolean.class;
    }
  }

  /**
   * One table row, changed in place by the column setters; valid is false when the name was not in
   * the collection last passed to updateGroupsListModel.
   */
  public class GroupItem implements Comparable {
    public String groupName;
    public boolean include, exclude, valid;


    public GroupItem(String groupName, boolean include, boolean exclude, boolean valid) {
      this.groupName = groupName;
      this.include = include;
      this.exclude = exclude;
      this.valid = valid;
    }

    @Override
    public int compareTo(final Object o) {
      // Compares by name only; an argument that is not a GroupItem throws ClassCastException.
      return groupName.compareTo(((GroupItem)o).groupName);
    }
  }

  /**
   * Only stores the flag and does not repaint; the renderers and isCellEditable read the new value
   * on their next call.
   */
  public void checkBoxSelectionChanged(final Boolean newValue) {
    myCheckBoxSelected = newValue;
  }
}
