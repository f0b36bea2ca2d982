/*
 * Shows the directive injection settings in a table and edits a working copy of them. Reset copies
 * each row out of the settings state, the table edits those copies, isModified compares them with
 * the state, and apply replaces the state's list with fresh copies. Working on clones keeps edits
 * from reaching the state until apply, and keeps the state's own objects from being changed later
 * through the table.
 */
package com.jetbrains.php.blade.ui;

import com.intellij.ui.components.JBScrollPane;
import com.jetbrains.php.blade.BladeBundle;
import com.jetbrains.php.blade.injection.BladeInjectionMappingService;

import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The directives tab of the Blade settings: each directive, whether its parameter is injected as PHP,
 * and the PHP prefix and suffix it is wrapped in.
 */
class BladeDirectivesSettingsForm {
  private final List<BladeInjectionMappingService.InjectionData> myRows = new ArrayList<>();
  private final DirectivesModel myModel = new DirectivesModel();

  JComponent createComponent() {
    return new JBScrollPane(new JTable(myModel));
  }

  boolean isModified(BladeInjectionMappingService.BladeState state) {
    // Uses list equality, so it relies on InjectionData's equals and on the rows being in the same
    // order as the state's.
    return !myRows.equals(state.getDataList());
  }

  void apply(BladeInjectionMappingService.BladeState state) {
    List<BladeInjectionMappingService.InjectionData> data = state.getDataList();
    data.clear();
    for (BladeInjectionMappingService.InjectionData row : myRows) {
      data.add(row.clone());
    }
  }

  void reset(BladeInjectionMappingService.BladeState state) {
    myRows.clear();
    for (BladeInjectionMappingService.InjectionData data : state.getDataList()) {
      myRows.add(data.clone());
    }
    // Without this event the table would keep showing the old row count and values.
    myModel.fireTableDataChanged();
  }

  private final class DirectivesModel extends AbstractTableModel {
    private final String[] myColumns = {
      BladeBundle.message("settings.directives.column.directive"), BladeBundle.message("settings.directives.column.injection"),
      BladeBundle.message("settings.directives.column.prefix"), BladeBundle.message("settings.directives.column.suffix")};

    @Override
    public int getRowCount() {
      return myRows.size();
    }

    @Override
    public int getColumnCount() {
      return myColumns.length;
    }

    @Override
    public String getColumnName(int column) {
      return myColumns[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
      // Column 1 is declared Boolean so the table draws and edits it as a check box.
      return column == 1 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      // The name stays; prefix and suffix are edited only for directives that inject PHP.
      return column == 1 || column > 1 && myRows.get(row).isParametrized();
    }

    @Override
    public Object getValueAt(int row, int column) {
      BladeInjectionMappingService.InjectionData data = myRows.get(row);
      // Columns 0 to 3 are directive, injection flag, prefix and suffix; any other index falls to
      // the suffix.
      return switch (column) {
        case 0 -> data.getDirective();
        case 1 -> data.isParametrized();
        case 2 -> data.getPrefix();
        default -> data.getSuffix();
      };
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
      BladeInjectionMappingService.InjectionData data = myRows.get(row);
      switch (column) {
        case 1 -> data.setParametrized((Boolean)value);
        case 2 -> data.setPrefix((String)value);
        case 3 -> data.setSuffix((String)value);
        // Column 0 is read-only, so it returns before firing an update event.
        default -> {
          return;
        }
      }
      fireTableRowsUpdated(row, row);
    }
  }
}
