/*
 * Drives a three-column table for choosing PHPUnit groups to include or exclude, keeping per-row
 * flags and two name sets in step. Callers seed the sets through setIncludedExcludedGroups, then
 * pass the known groups to updateGroupsListModel to rebuild the rows. Checkbox edits and the Space
 * key both go through the column setValue methods, which change the row and the matching set
 * together; getIncludedGroups and getExcludedGroups return those same live sets. The flag given to
 * checkBoxSelectionChanged gates both editing and the enabled look of every cell, and rows for
 * names missing from the known groups are drawn red.
 */
package com.jetbrains.php.phpunit;

import com.intellij.ui.BooleanTableCellRenderer;
import com.intellij.ui.JBColor;
import com.intellij.ui.table.JBTable;
import com.intellij.ui.table.TableView;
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
import java.util.HashSet;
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
  private Set<String> myIncludedGroups = new HashSet<String>();
  private Set<String> myExcludedGroups = new HashSet<String>();
  /**
   * Union of the seeded included and excluded names; unlike those two sets, column edits never
   * shrink it, so an unchecked seeded group keeps its row on the next rebuild.
   */
  private Set<String> myAdditionGroups = new HashSet<String>();
  /**
   * Read by the renderers and by GroupBooleanColumn.isCellEditable, so while false no cell can be
   * edited and every cell is drawn disabled.
   */
  private Boolean myCheckBoxSelected = false;
  private final TableView<GroupItem> myGroupsTableView;
  /**
   * Number of rows the visible viewport is sized to show.
   */
  private static final int MAPPING_ROWS = 7;

  public PhpUnitGroupsChooser(TableView<GroupItem> groupsTableView) {
    myGroupsTableView = groupsTableView;
    myGroupsTableView.setShowGrid(false);
    myGroupsTableView.setShowVerticalLines(false);
    myGroupsTableView.setGridColor(myGroupsTableView.getForeground());
    myGroupsTableView.setRowHeight(new JTextField().getPreferredSize().height);
    final Dimension scrollableSize = myGroupsTableView.getPreferredScrollableViewportSize();
    if (scrollableSize != null) {
      // Only the height is changed: with a 24-pixel row height the viewport becomes 24 * 7 = 168
      // pixels tall.
      myGroupsTableView.setPreferredScrollableViewportSize(new Dimension(scrollableSize.width, myGroupsTableView.getRowHeight() * MAPPING_ROWS));
    }

    myGroupsTableView.setDefaultRenderer(Boolean.class, new BooleanTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // A checkbox looks enabled only when the outside flag is set and the table itself is
        // enabled.
        component.setEnabled(myCheckBoxSelected && myGroupsTableView.isEnabled());
        return component;
      }
    });

    myGroupsTableView.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        final Component rendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Looks up the row's item by index to colour names that were not in the list passed to
        // updateGroupsListModel.
        if (!myGroupsTableView.getItems().get(row).valid) {
          setForeground(JBColor.RED);
        } else {
          setForeground(JBColor.foreground());
        }
        rendererComponent.setEnabled(myCheckBoxSelected && myGroupsTableView.isEnabled());
        return rendererComponent;
      }
    });

    // Column order is include, exclude, name; the Space handler below addresses the first two by
    // the fixed indexes 0 and 1.
    myGroupsTableModel = new ListTableModel<GroupItem>(new ColumnInfo[]{
      new IncludeGroupColumn(PhpBundle.message("php.unit.include.group")),
      new ExcludeGroupColumn(PhpBundle.message("php.unit.exclude.group")),
      new ColumnInfo<GroupItem, String>(PhpBundle.message("php.unit.group.name")) {
        @Override
        public String valueOf(GroupItem groupItem) {
          return groupItem.groupName;
        }
      }
    });
    myGroupsTableView.setModelAndUpdateColumns(myGroupsTableModel);

    // Commits a half-finished cell edit when focus leaves the table.
    myGroupsTableView.putClientProperty("terminateEditOnFocusLost", true);
    // Columns are looked up by header text here and in resizeGroupsTableColumns, so the three
    // header strings must differ.
    myGroupsTableView.getColumn(PhpBundle.message("php.unit.include.group")).setResizable(false);
    myGroupsTableView.setAutoResizeMode(JBTable.AUTO_RESIZE_LAST_COLUMN);

    // Space cycles the selected rows through include -> exclude -> none
    myGroupsTableView.registerKeyboardAction(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final int includeColumn = 0;
        final int excludeColumn = 1;
        final int[] selectedRows = myGroupsTableView.getSelectedRows();
        if (selectedRows.length == 0) {
          return;
        }
        // Both flags start true and are ANDed over the selection, so each ends true only if every
        // selected row has that box checked.
        boolean allIncludeChosen = true;
        boolean allExcludeChosen = true;
        for (int selectedRow : selectedRows) {
          // A row that cannot be edited, as when the outside flag is off, cancels the whole
          // keystroke before anything changes.
          if (selectedRow < 0 || !myGroupsTableView.isCellEditable(selectedRow, includeColumn) ||
              !myGroupsTableView.isCellEditable(selectedRow, excludeColumn)) {
            return;
          }
          allIncludeChosen &= (Boolean)myGroupsTableView.getValueAt(selectedRow, includeColumn);
          allExcludeChosen &= (Boolean)myGroupsTableView.getValueAt(selectedRow, excludeColumn);
        }

        // Cycle rule: all included becomes all excluded, all excluded becomes none, anything else
        // becomes all included; e.g. one included row and one unchecked row both end included.
        for (int selectedRow : selectedRows) {
          if (allIncludeChosen) {
            myGroupsTableView.setValueAt(Boolean.FALSE, selectedRow, includeColumn);
            myGroupsTableView.setValueAt(Boolean.TRUE, selectedRow, excludeColumn);
          }
          else if (allExcludeChosen) {
            myGroupsTableView.setValueAt(Boolean.FALSE, selectedRow, includeColumn);
            myGroupsTableView.setValueAt(Boolean.FALSE, selectedRow, excludeColumn);
          }
          else {
            myGroupsTableView.setValueAt(Boolean.TRUE, selectedRow, includeColumn);
            myGroupsTableView.setValueAt(Boolean.FALSE, selectedRow, excludeColumn);
          }
        }
        // The event names only the first selected row; the repaint after it redraws the others.
        myGroupsTableModel.fireTableChanged(new TableModelEvent(myGroupsTableModel, selectedRows[0]));
        myGroupsTableView.repaint();
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), JComponent.WHEN_FOCUSED);
    resizeGroupsTableColumns();
  }

  /**
   * Fixes each Boolean column at its header width plus 10 pixels, with equal min and max so it
   * cannot be dragged, e.g. a 40-pixel padded header gives a 50-pixel column; the name column
   * takes the remaining space.
   */
  private void resizeGroupsTableColumns() {
    for (int i = 0; i < myGroupsTableModel.getColumnCount(); i++) {
      ColumnInfo columnInfo = myGroupsTableModel.getColumnInfos()[i];

      final TableColumn column = myGroupsTableView.getColumn(columnInfo.getName());
      if (columnInfo.getColumnClass() == Boolean.class) {
        final String name = columnInfo.getName();
        final FontMetrics fontMetrics = myGroupsTableView.getFontMetrics(myGroupsTableView.getFont());
        int width = fontMetrics.stringWidth(" " + name + " ") + 10;
        column.setWidth(width);
        column.setPreferredWidth(width);
        column.setMaxWidth(width);
        column.setMinWidth(width);
      }
    }
  }

  /**
   * Copies the arguments, so later edits change these copies and leave the caller's sets alone.
   */
  public void setIncludedExcludedGroups(Set<String> includedGroups, Set<String> excludedGroups) {
    myIncludedGroups = new HashSet<String>(includedGroups);
    myExcludedGroups = new HashSet<String>(excludedGroups);
    myAdditionGroups = new HashSet<String>(myIncludedGroups);
    myAdditionGroups.addAll(myExcludedGroups);
  }

  /**
   * Returns the live set, which later column edits keep changing.
   */
  public Set<String> getIncludedGroups() {
    return myIncludedGroups;
  }

  public Set<String> getExcludedGroups() {
    return myExcludedGroups;
  }

  /**
   * Rebuilds rows by name: known groups start valid and unchecked, included names then excluded
   * names overwrite them, and leftover seeded names come last as invalid and unchecked. A name
   * both included and excluded ends excluded, since its later put wins; e.g. known {a, b} with
   * included {c} gives a, b valid and c checked but red. Null input leaves the table unchanged.
   */
  public void updateGroupsListModel(Collection<String> allGroups) {
    if (allGroups == null) return;
    final Map<String, GroupItem> groupsMap = new HashMap<String, GroupItem>();
    for (String s : allGroups) {
      groupsMap.put(s, new GroupItem(s, false, false, true));
    }
    for (String s : myIncludedGroups) {
      if (!groupsMap.containsKey(s)) {
        groupsMap.put(s, new GroupItem(s, true, false, false));
      } else {
        groupsMap.put(s, new GroupItem(s, true, false, true));
      }
    }
    for (String s : myExcludedGroups) {
      if (!groupsMap.containsKey(s)) {
        groupsMap.put(s, new GroupItem(s, false, true, false));
      } else {
        groupsMap.put(s, new GroupItem(s, false, true, true));
      }
    }
    for (String s : myAdditionGroups) {
      if (!groupsMap.containsKey(s)) {
        groupsMap.put(s, new GroupItem(s, false, false, false));
      }
    }

    final List<GroupItem> items = new ArrayList<GroupItem>(groupsMap.values());
    // Sorted by GroupItem.compareTo, i.e. by group name.
    Collections.sort(items);

    myGroupsTableModel.setItems(items);
  }

  public void checkBoxSelectionChanged(Boolean newValue) {
    // Only stores the flag; the table shows the new state on its next repaint.
    myCheckBoxSelected = newValue;
  }

  private abstract class GroupBooleanColumn extends ColumnInfo<GroupItem, Boolean> {
    public GroupBooleanColumn(String name) {
      super(name);
    }

    /**
     * Editability ignores the row and depends only on the outside flag.
     */
    public boolean isCellEditable(GroupItem groupItem) {
      return myCheckBoxSelected;
    }

    @Override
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

    @Override
    public void setValue(GroupItem groupItem, Boolean value) {
      // Include and exclude are kept mutually exclusive: checking exclude first clears include on
      // both the row and the included set.
      if (value && groupItem.include) {
        groupItem.include = false;
        myIncludedGroups.remove(groupItem.groupName);
      }
      groupItem.exclude = value;
      if (value.equals(true)) {
        myExcludedGroups.add(groupItem.groupName);
      } else {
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
      // Mirror of the exclude column: checking include first clears exclude on both the row and
      // the excluded set.
      if (value && groupItem.exclude) {
        groupItem.exclude = false;
        myExcludedGroups.remove(groupItem.groupName);
      }
      groupItem.include = value;
      if (value.equals(true)) {
        myIncludedGroups.add(groupItem.groupName);
      } else {
        myIncludedGroups.remove(groupItem.groupName);
      }
    }
  }

  /**
   * Mutable row state shared by the column accessors; compareTo orders rows by case-sensitive
   * name, and valid is false for names not in the known group list.
   */
  public class GroupItem implements Comparable {
    public String groupName;
    public boolean include;
    public boolean exclude;
    public boolean valid;

    public GroupItem(String _groupName, boolean _selected, boolean _exclude, boolean _valid) {
      groupName = _groupName;
      include = _selected;
      exclude = _exclude;
      valid = _valid;
    }

    @Override
    public int compareTo(Object o) {
      return groupName.compareTo(((GroupItem)o).groupName);
    }
  }
}
