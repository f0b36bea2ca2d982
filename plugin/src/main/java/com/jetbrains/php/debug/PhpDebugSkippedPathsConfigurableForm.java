/*
 * Edits, in a project settings form, the list of paths the PHP debugger skips, plus a checkbox for
 * being notified about skipped files. Table rows are mutable Ref<String> holders: the cell editor
 * writes each text change straight into its row's Ref, and paths can only be entered through the
 * browse button's file chooser. reset copies the project's PhpDebugSkippedPathsConfiguration state
 * into the checkbox and table, isModified compares the two, and apply drops blank rows before
 * writing the checkbox and paths back into that state.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.table.TableView;
import com.intellij.util.ui.AbstractTableCellEditor;
import com.intellij.util.ui.CellEditorComponentWithBrowseButton;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.ui.PhpFileChooserDescriptor;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.ConfigurableForm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.table.TableCellEditor;

import org.jetbrains.annotations.NotNull;

public class PhpDebugSkippedPathsConfigurableForm implements ConfigurableForm {
  private javax.swing.JPanel myMainPanel;
  private com.intellij.ui.table.TableView<String> myPathListTable;
  /**
   * Rows are Ref holders rather than plain strings, so the cell editor and setValue can change a
   * path in place without rebuilding the model.
   */
  final ListTableModel<Ref<String>> myPathListModel;
  private javax.swing.JCheckBox myNotify;
  private final Project myProject;

  public PhpDebugSkippedPathsConfigurableForm(@NotNull final Project project) {
    myProject = project;
    // The single column shows each Ref's current content and writes edits back into that same Ref.
    ColumnInfo<Ref<String>, String> ignorePathColumnInfo = new ColumnInfo<Ref<String>, String>(PhpBundle.message("PhpDebugSkippedPathsConfigurable.column.title")) {
      @Override
      public String valueOf(Ref<String> item) {
        return item.get();
      }

      @Override
      public boolean isCellEditable(Ref<String> item) {
        return true;
      }

      @Override
      public TableCellEditor getEditor(final Ref<String> item) {
        return new AbstractTableCellEditor() {
          CellEditorComponentWithBrowseButton<JTextField> myComponent;

          @Override
          public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, final int row, int column) {
            // The browse button opens the chooser at the file named by the current cell text, or
            // at the project root. A chosen file's presentable URL replaces the text, and the
            // document listener below then stores it in the row.
            final ActionListener listener = new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                final VirtualFile fileOrProjectRoot = PhpUiUtil.getFileOrProjectRoot(project, (String)getCellEditorValue());
                final VirtualFile file = FileChooser.chooseFile(new PhpFileChooserDescriptor(), table, project, fileOrProjectRoot);
                if (file != null) {
                  myComponent.getChildComponent().setText(file.getPresentableUrl());
                }
              }
            };

            TextFieldWithBrowseButton textFieldWithBrowseButton = new TextFieldWithBrowseButton(listener);
            // The text field is read-only, so a path reaches the table only through the chooser.
            textFieldWithBrowseButton.setEditable(false);
            myComponent = new CellEditorComponentWithBrowseButton<JTextField>(textFieldWithBrowseButton, this);
            myComponent.getChildComponent().setText((String)value);
            // Every text change is copied into the Ref at the row this editor was created for, so
            // the model is current even before editing stops.
            myComponent.getChildComponent().getDocument().addDocumentListener(new DocumentAdapter() {
              @Override
              protected void textChanged(final DocumentEvent e) {
                setValue(myPathListModel.getItems().get(row), myComponent.getChildComponent().getText());
              }
            });

            return myComponent;
          }

          @Override
          public Object getCellEditorValue() {
            return myComponent.getChildComponent().getText();
          }
        };
      }

      @Override
      public void setValue(final Ref<String> item, final String value) {
        item.set(value);
      }
    };

    myMainPanel = new JPanel(new BorderLayout(10, 4));
    myMainPanel = new JPanel(new BorderLayout(10, 4));
    myNotify = new JCheckBox(PhpBundle.message("PhpDebugSkippedPathsConfigurable.notify.about.skipped.files"));
    myMainPanel.add(myNotify, BorderLayout.NORTH);
    myPathListTable = new TableView<String>();
    myPathListModel = new ListTableModel<Ref<String>>(ignorePathColumnInfo);
    myPathListTable.setModel(myPathListModel);
    // The row height matches a text field's preferred height so the embedded editor fits in the
    // row.
    myPathListTable.setRowHeight(new JTextField().getPreferredSize().height);
    final JPanel tablePanel = ToolbarDecorator.createDecorator(myPathListTable).setAddAction(new AnActionButtonRunnable() {
      @Override
      public void run(AnActionButton button) {
        // Add appends an empty Ref, then selects, scrolls to and starts editing the new last row
        // and focuses its editor. The blank row is kept until apply runs simplify.
        final List<Ref<String>> items = new ArrayList<Ref<String>>(myPathListModel.getItems());
        items.add(Ref.create(""));
        myPathListModel.setItems(items);
        int index = myPathListModel.getRowCount() - 1;
        myPathListTable.getSelectionModel().setSelectionInterval(index, index);
        myPathListTable.scrollRectToVisible(myPathListTable.getCellRect(index, 0, true));
        myPathListTable.editCellAt(index, 0);
        IdeFocusManager.getInstance(myProject).requestFocus(myPathListTable.getEditorComponent(), true);
      }
    }).setRemoveAction(new AnActionButtonRunnable() {
      @Override
      public void run(AnActionButton button) {
        // Editing is stopped first so that an edit in progress is committed before the rows are
        // removed.
        myPathListTable.stopEditing();
        final List<Ref<String>> items = new ArrayList<Ref<String>>(myPathListModel.getItems());
        final int[] selectedRows = myPathListTable.getSelectedRows();
        items.removeAll(myPathListTable.getSelection());
        myPathListModel.setItems(items);

        // Selection moves to the first previously selected index, clamped to the new last row. For
        // example, removing rows 3 and 4 of five leaves three rows, so min(3, 2) = 2 is selected.
        if (!items.isEmpty()) {
          final int index = Math.min(selectedRows[0], items.size() - 1);
          myPathListTable.getSelectionModel().addSelectionInterval(index, index);
        }
      }
    }).disableUpDownActions().createPanel();
    myMainPanel.add(tablePanel, BorderLayout.CENTER);
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    // The checkbox is compared first; any difference counts as modified.
    final PhpDebugSkippedPathsConfiguration.State state = PhpDebugSkippedPathsConfiguration.getInstance(myProject).getState();
    if (state.isNotify() != myNotify.isSelected()) {
      return true;
    }

    List<String> originalIgnoreFile = state.getSkippedFiles();
    List<String> modifiedIgnoreFile = PhpDebugUtil.unwrap(myPathListModel.getItems());
    // The lists are compared by containment in both directions, so order and repeats are ignored:
    // [a, a] against [a] is not a change. Blank rows still count, because simplify only runs in
    // apply.
    for (String s : modifiedIgnoreFile) {
      if (!originalIgnoreFile.contains(s)) return true;
    }
    for (String s : originalIgnoreFile) {
      if (!modifiedIgnoreFile.contains(s)) return true;
    }
    return false;
  }

  @Override
  public void apply() {
    // Blank rows are removed from the table before saving, so they never reach the stored list.
    simplify();
    final List<String> unwrap = PhpDebugUtil.unwrap(myPathListModel.getItems());
    final PhpDebugSkippedPathsConfiguration.State state = PhpDebugSkippedPathsConfiguration.getInstance(myProject).getState();
    state.setNotify(myNotify.isSelected());
    state.setSkippedFiles(unwrap);
  }

  @Override
  public void reset() {
    // The form always reads the state through getInstance(...).getState(), which picks up a State
    // object replaced by loadState.
    final PhpDebugSkippedPathsConfiguration.State state = PhpDebugSkippedPathsConfiguration.getInstance(myProject).getState();
    myNotify.setSelected(state.isNotify());
    myPathListModel.setItems(PhpDebugUtil.wrap(state.getSkippedFiles()));
  }

  /**
   * simplify keeps only the rows whose text is not null, empty or whitespace, in their original
   * order, and puts the survivors back into the model.
   */
  private void simplify() {
    final List<Ref<String>> items = new ArrayList<Ref<String>>(myPathListModel.getItems());
    Iterator<Ref<String>> iterator = items.iterator();
    while (iterator.hasNext()) {
      String item = iterator.next().get();
      if (StringUtil.isEmptyOrSpaces(item)) {
        iterator.remove();
      }
    }
    myPathListModel.setItems(items);
  }
}
