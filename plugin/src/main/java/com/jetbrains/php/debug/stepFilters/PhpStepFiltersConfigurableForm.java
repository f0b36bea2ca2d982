/*
 * Builds the Swing panel for step-filter settings: two checkboxes for magic methods and
 * constructors above an editable one-column table of method names, with add and remove toolbar
 * buttons. The table model holds each name wrapped in a Ref, so cell edits change that Ref in
 * place. isModified, apply and reset each fetch the project's live PhpStepFiltersConfiguration
 * state and compare it with the widgets, write the widgets into it, or load it back into them;
 * apply replaces the state's function list with a freshly unwrapped list.
 */
package com.jetbrains.php.debug.stepFilters;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.table.TableView;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.util.ConfigurableForm;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class PhpStepFiltersConfigurableForm implements ConfigurableForm {
  private final Project myProject;
  /**
   * Rows are mutable Ref holders; PhpDebugUtil.wrap and unwrap convert between them and the plain
   * string list kept in the state.
   */
  private final ListTableModel<Ref<String>> myMethodListModel;
  private JPanel myMainPanel;
  private JCheckBox mySkipMagicMethodsCb;
  private JCheckBox mySkipConstructorsCb;
  private TableView<String> myMethodListTable;

  public PhpStepFiltersConfigurableForm(@NotNull final Project project) {
    myProject = project;

    // Single column whose cells are always editable; setValue stores the typed text into the row's
    // own Ref.
    final ColumnInfo<Ref<String>, String> ignorePathColumnInfo = new ColumnInfo<Ref<String>, String>(PhpBundle.message("PhpStepFiltersConfigurable.skipped.methods")) {
      @Override
      public String valueOf(Ref<String> s) {
        return s.get();
      }

      @Override
      public boolean isCellEditable(Ref<String> s) {
        return true;
      }

      @Override
      public void setValue(Ref<String> s, String value) {
        s.set(value);
      }
    };


    myMainPanel = new JPanel(new BorderLayout(10, 4));
    mySkipMagicMethodsCb = new JCheckBox(PhpBundle.message("PhpStepFiltersConfigurable.skip.magic.methods"));
    mySkipConstructorsCb = new JCheckBox(PhpBundle.message("PhpStepFiltersConfigurable.skip.constructors"));

    myMethodListTable = new TableView<>();
    myMethodListModel = new ListTableModel<>(ignorePathColumnInfo);

    // The list is loaded here from the saved state, while the checkbox flags are loaded only by
    // reset.
    myMethodListModel.setItems(new ArrayList<>(PhpDebugUtil.wrap(PhpStepFiltersConfiguration.getInstance(myProject).getState().getSkippedFunctions())));
    myMethodListTable.setModel(myMethodListModel);
    // Row height matches a text field's preferred height so the cell editor fits inside a row.
    myMethodListTable.setRowHeight(new JTextField().getPreferredSize().height);

    final JPanel myCheckBoxesPanel = new JPanel(new GridLayout(2, 1));
    myCheckBoxesPanel.add(mySkipMagicMethodsCb);
    myCheckBoxesPanel.add(mySkipConstructorsCb);
    final JPanel tablePanel = ToolbarDecorator.createDecorator(myMethodListTable)
                                              .setAddAction(new AnActionButtonRunnable() {
                                                @Override
                                                public void run(AnActionButton button) {
                                                  final String name = Messages.showInputDialog(myMainPanel, PhpBundle.message("PhpStepFiltersConfigurable.specify.method.name"),
                                                                                               PhpBundle.message("PhpStepFiltersConfigurable.add.method"), null);
                                                  // A null name means the dialog was cancelled, so
                                                  // nothing is added; any other text, even an empty
                                                  // one, becomes a new row at the end.
                                                  if (name != null) {
                                                    final List<Ref<String>> items = new ArrayList<>(myMethodListModel.getItems());
                                                    items.add(Ref.create(name));
                                                    myMethodListModel.setItems(items);
                                                  }
                                                }
                                              }).setRemoveAction(new AnActionButtonRunnable() {
                @Override
                public void run(AnActionButton button) {
                  // Ends any active cell edit first so the edited value is settled before rows are
                  // removed.
                  myMethodListTable.stopEditing();
                  List<Ref<String>> items = new ArrayList<>(myMethodListModel.getItems());

                  final int[] selectedRows = myMethodListTable.getSelectedRows();
                  items.removeAll(myMethodListTable.getSelection());
                  myMethodListModel.setItems(items);

                 if (!items.isEmpty()) {
                   // Selects the row now at the first removed position, clamped to the last row;
                   // e.g. removing rows 3 and 4 of five leaves three rows, so index is min(3, 2) =
                   // 2.
                   final int index = Math.min(selectedRows[0], items.size() - 1);
                    myMethodListTable.getSelectionModel().addSelectionInterval(index, index);
                  }
                }
              }).disableUpDownActions().createPanel();

    myMainPanel.add(myCheckBoxesPanel, BorderLayout.NORTH);
    myMainPanel.add(tablePanel, BorderLayout.CENTER);
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    // Compares names by membership in both directions, so order and repeated names do not count as
    // changes; e.g. saved [a, b] against table [b, a, a] is unmodified, while dropping b or adding
    // c is modified. After the lists, the two checkboxes are compared with the saved flags.
    final PhpStepFiltersConfiguration.State state = PhpStepFiltersConfiguration.getInstance(myProject).getState();
    final List<String> originalSkipMethod = state.getSkippedFunctions();
    final List<String> modifiedIgnoreMethod = PhpDebugUtil.unwrap(myMethodListModel.getItems());
    for (String s : modifiedIgnoreMethod) {
      if (!originalSkipMethod.contains(s)) {
        return true;
      }
    }
    for (String s : originalSkipMethod) {
      if (!modifiedIgnoreMethod.contains(s)) {
        return true;
      }
    }

    return state.isSkipMagicMethods() != mySkipMagicMethodsCb.isSelected() || state.isSkipConstructors() != mySkipConstructorsCb.isSelected();
  }

  @Override
  public void apply() {
    // Writes the widgets into the state object the component hands out, so later getState calls
    // see these values.
    final PhpStepFiltersConfiguration.State state = PhpStepFiltersConfiguration.getInstance(myProject).getState();
    state.setSkipMagicMethods(mySkipMagicMethodsCb.isSelected());
    state.setSkipConstructors(mySkipConstructorsCb.isSelected());
    state.setSkippedFunctions(PhpDebugUtil.unwrap(myMethodListModel.getItems()));
  }

  @Override
  public void reset() {
    final PhpStepFiltersConfiguration.State state = PhpStepFiltersConfiguration.getInstance(myProject).getState();
    mySkipMagicMethodsCb.setSelected(state.isSkipMagicMethods());
    mySkipConstructorsCb.setSelected(state.isSkipConstructors());
    // Replaces all rows, dropping any adds, removals and edits not yet applied.
    myMethodListModel.setItems(new ArrayList<>(PhpDebugUtil.wrap(state.getSkippedFunctions())));
  }
}
