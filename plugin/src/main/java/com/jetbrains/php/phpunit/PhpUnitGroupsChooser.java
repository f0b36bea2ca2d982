/*
 * Drives a three-column table (include, exclude, group name) in which the user marks PHPUnit
 * groups for inclusion or exclusion. The caller seeds the chosen sets with
 * setIncludedExcludedGroups, then calls updateGroupsListModel with the known group names to
 * rebuild the rows. Edits made through the boolean columns or the Space key update both the row
 * and the included or excluded set, and the getters return those sets directly. Cells are
 * editable, and drawn enabled, only while the last value given to checkBoxSelectionChanged was
 * true. Group names that are not among the known ones are drawn in red.
 */
package com.jetbrains.php.phpunit;

import com.intellij.ui.BooleanTableCellRenderer;
import com.intellij.ui.JBColor;
import com.intellij.ui.table.TableView;
import com.intellij.util.containers.HashSet;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.jetbrains.php.PhpBundle;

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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitGroupsChooser {
  private final ListTableModel<GroupItem> myGroupsTableModel;
  private Set<String> myIncludedGroups = new HashSet<String>();
  private Set<String> myExcludedGroups = new HashSet<String>();
  /**
   * Holds every name passed to setIncludedExcludedGroups, so a group still gets a row after both
   * its boxes are cleared and it has left the other two sets.
   */
  private Set<String> myAdditionGroups = new HashSet<String>();
  /**
   * Gates editing of both boolean columns and the enabled look of every cell.
   */
  private Boolean myCheckBoxSelected = false;
  private final TableView<GroupItem> myGroupsTableView;
  /**
   * The viewport is sized to show this many rows before it scrolls.
   */
  private static final int MAPPING_ROWS = 7;

  /**
   * One table row; valid is false when the group was not among the names last passed to
   * updateGroupsListModel. Rows sort by group name.
   */
  public class GroupItem implements Comparable{
    public String groupName;
    public boolean include;
    public boolean exclude;
    public boolean valid;

    public GroupItem (String _groupName, boolean _selected, boolean _exclude, boolean _valid) {
      groupName = _groupName;
      include = _selected;
      exclude = _exclude;
      valid = _valid;
    }

    @Override
    public int compareTo(@NotNull Object o) {
      return this.groupName.compareTo(((GroupItem) o).groupName);
    }
  }

  private abstract class GroupBooleanColumn extends ColumnInfo<GroupItem, Boolean> {
    public GroupBooleanColumn(String name) {
      super(name);
    }

    @Override
    public boolean isCellEditable(GroupItem groupItem) {
      return myCheckBoxSelected;
    }

    public Class getColumnClass() {
      return Boolean.class;
    }
  }

  private class ExcludeGroupColumn extends GroupBooleanColumn {
    public ExcludeGroupColumn(String name) {
      super(name);
    }

    @Override
    public Boolean valueOf(GroupItem groupItem) {
      return groupItem.exclude;
    }

    /**
     * Checking exclude first clears include on the same row and removes the name from the included
     * set, so a row is never both included and excluded; the include column does the mirror image.
     */
    @Override
    public void setValue(GroupItem groupItem, Boolean value) {
      if (value && groupItem.include) {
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

  private class IncludeGroupColumn extends GroupBooleanColumn {
    public IncludeGroupColumn(String name) {
      super(name);
    }

    @Override
    public Boolean valueOf(GroupItem groupItem) {
      return groupItem.include;
    }

    @Override
    public void setValue(GroupItem groupItem, Boolean value) {
      if (value && groupItem.exclude) {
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

  public PhpUnitGroupsChooser(TableView<GroupItem> groupsTableView) {
    myGroupsTableView = groupsTableView;

    myGroupsTableView.setShowGrid(false);
    myGroupsTableView.setShowVerticalLines(false);
    myGroupsTableView.setGridColor(myGroupsTableView.getForeground());
    // Row height is taken from a text field's preferred height.
    myGroupsTableView.setRowHeight(new JTextField().getPreferredSize().height);
    myGroupsTableView.setPreferredScrollableViewportSize(
      new Dimension(myGroupsTableView.getPreferredScrollableViewportSize().width, myGroupsTableView.getRowHeight() * MAPPING_ROWS));

    myGroupsTableView.setDefaultRenderer(Boolean.class, new BooleanTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Checkboxes look disabled whenever editing is off or the whole table is disabled.
        component.setEnabled(myCheckBoxSelected && myGroupsTableView.isEnabled());
        return component;
      }
    });

    myGroupsTableView.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                                                     int column) {
        Component rendererComponent =
          super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The row index picks the item directly from the view, so groups missing from the known
        // list are painted red.
        if (!myGroupsTableView.getItems().get(row).valid) {
          setForeground(JBColor.RED);
        }
        else {
          setForeground(JBColor.foreground());
        }
        rendererComponent.setEnabled(myCheckBoxSelected && myGroupsTableView.isEnabled());

        return rendererComponent;
      }
    });

    myGroupsTableModel = new ListTableModel<GroupItem>(
      new IncludeGroupColumn(PhpBundle.message("php.unit.include.group")),
      new ExcludeGroupColumn(PhpBundle.message("php.unit.exclude.group")),
      new ColumnInfo<GroupItem, String>(PhpBundle.message("php.unit.group.name")) {
        @Override
        public String valueOf(GroupItem groupItem) {
          return groupItem.groupName;
        }
      }
    );

    myGroupsTableView.setModelAndUpdateColumns(myGroupsTableModel);
    // Tells Swing to stop an in-progress cell edit when the table loses focus, so a checkbox
    // change is committed rather than left pending.
    myGroupsTableView.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

    myGroupsTableView.getColumn(PhpBundle.message("php.unit.include.group")).setResizable(false);
    // The name column absorbs any extra width; the include column also cannot be resized by the
    // user.
    myGroupsTableView.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

    // Space cycles the selected rows through include, exclude and neither
    myGroupsTableView.registerKeyboardAction(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final int includeColumn = 0;
        final int excludeColumn = 1;
        int[] selectedRows = myGroupsTableView.getSelectedRows();
        // Does nothing with no selection, and the loop below abandons the whole action if any
        // selected cell is not editable, as happens while the outside checkbox is off.
        if (selectedRows.length == 0) return;
        boolean allIncludeChosen = true;
        boolean allExcludeChosen = true;
        for (int selectedRow : selectedRows) {
          if((selectedRow < 0) || !myGroupsTableView.isCellEditable(selectedRow, includeColumn) ||
             !myGroupsTableView.isCellEditable(selectedRow, excludeColumn)) {
            return;
          }
          allIncludeChosen &= (boolean) myGroupsTableView.getValueAt(selectedRow, includeColumn);
          allExcludeChosen &= (boolean) myGroupsTableView.getValueAt(selectedRow, excludeColumn);
        }
        // The next state depends on the whole selection. With row A included and row B excluded,
        // neither flag holds, so both rows become included. Pressing again makes both excluded,
        // and pressing a third time clears both.
        for (int selectedRow : selectedRows) {
          if (allIncludeChosen) {
            // Each setValueAt reaches the column's setValue, which keeps the included and excluded
            // sets in step with the row.
            myGroupsTableView.setValueAt(false, selectedRow, includeColumn);
            myGroupsTableView.setValueAt(true, selectedRow, excludeColumn);
          } else if (allExcludeChosen) {
            myGroupsTableView.setValueAt(false, selectedRow, includeColumn);
            myGroupsTableView.setValueAt(false, selectedRow, excludeColumn);
          } else  {
            myGroupsTableView.setValueAt(true, selectedRow, includeColumn);
            myGroupsTableView.setValueAt(false, selectedRow, excludeColumn);
          }
        }
        // Sends a change event for the first selected row, then repaints the whole view so every
        // toggled row is redrawn.
        myGroupsTableModel.fireTableChanged(new TableModelEvent(myGroupsTableModel, selectedRows[0]));
        myGroupsTableView.repaint();
      }
    },KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), JComponent.WHEN_FOCUSED);

    resizeGroupsTableColumns();
  }

  private void resizeGroupsTableColumns() {
    for (int i = 0; i < myGroupsTableModel.getColumnCount(); i++){
      ColumnInfo columnInfo = myGroupsTableModel.getColumnInfos()[i];
      TableColumn column = myGroupsTableView.getColumn(columnInfo.getName());
      if (columnInfo.getColumnClass() == Boolean.class) {
        String name = columnInfo.getName();
        final FontMetrics fontMetrics = myGroupsTableView.getFontMetrics(myGroupsTableView.getFont());
        // Each boolean column is pinned to the width of its header text, padded with a space on
        // each side, plus 10 pixels; if the padded text measures 52 pixels, the column is fixed at
        // 62.
        int width = fontMetrics.stringWidth(" " + name + " ") + 10;
        column.setWidth(width);
        column.setPreferredWidth(width);
        column.setMaxWidth(width);
        column.setMinWidth(width);
      }
    }
  }

  /**
   * Copies both inputs, so later edits never touch the caller's sets, and records their union in
   * myAdditionGroups. Call this before updateGroupsListModel so the rows show the chosen groups.
   */
  public void setIncludedExcludedGroups(Set<String> includedGroups, Set<String> excludedGroups) {
    myIncludedGroups = new HashSet<String>(includedGroups);
    myExcludedGroups = new HashSet<String>(excludedGroups);
    myAdditionGroups = new HashSet<String>(myIncludedGroups);
    myAdditionGroups.addAll(myExcludedGroups);
  }

  /**
   * Returns the live set that column edits change, not a copy; the same holds for
   * getExcludedGroups.
   */
  public Set<String> getIncludedGroups() {
    return myIncludedGroups;
  }

  public Set<String> getExcludedGroups() {
    return myExcludedGroups;
  }

  public void updateGroupsListModel(@Nullable Collection<String> allGroups) {
    // A null collection leaves the current rows as they are.
    if (allGroups == null) return;

    // Later passes overwrite earlier entries for the same name. Known groups start unchecked and
    // valid; included and then excluded groups replace them, with valid set by presence in
    // allGroups, so a name in both sets ends up excluded. For example, allGroups {fast} with
    // included {slow} gives fast unchecked and valid, and slow included and red.
    Map<String, GroupItem> groupsMap = new HashMap<String, GroupItem>();

    for (String s : allGroups) {
      groupsMap.put(s, new GroupItem(s, false, false, true));
    }

    for (String s : myIncludedGroups) {
      if (!groupsMap.containsKey(s)) {
        groupsMap.put(s, new GroupItem(s, true, false, false));
      }
      else {
        groupsMap.put(s, new GroupItem(s, true, false, true));
      }
    }

    for (String s : myExcludedGroups) {
      if (!groupsMap.containsKey(s)) {
        groupsMap.put(s, new GroupItem(s, false, true, false));
      }
      else {
        groupsMap.put(s, new GroupItem(s, false, true, true));
      }
    }

    // A name given at setup that is neither known nor still chosen gets an unchecked, invalid row
    // rather than disappearing.
    for (String s : myAdditionGroups) {
      if (!groupsMap.containsKey(s)) {
        groupsMap.put(s, new GroupItem(s, false, false, false));
      }
    }

    List<GroupItem> items = new ArrayList<GroupItem>(groupsMap.values());
    Collections.sort(items);
    myGroupsTableModel.setItems(items);
  }

  /**
   * Only stores the flag; nothing here repaints the table.
   */
  public void checkBoxSelectionChanged (Boolean newValue) {
    myCheckBoxSelected = newValue;
  }
}
