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
import org.jetbrains.annotations.Nullable;

/**
 * Edits the skipped-path list and the notify flag of PhpDebugSkippedPathsConfiguration. Rows are
 * Ref<String> so the column can change a path in place.
 */
public class PhpDebugSkippedPathsConfigurableForm implements ConfigurableForm {
  private JPanel myMainPanel;
  private TableView<String> myPathListTable;
  final ListTableModel<Ref<String>> myPathListModel;
  private JCheckBox myNotify;

  private final Project myProject;

  public PhpDebugSkippedPathsConfigurableForm(@NotNull final Project project) {
    myProject = project;
    final ColumnInfo<Ref<String>, String> ignorePathColumnInfo = new ColumnInfo<Ref<String>, String>(
      PhpBundle.message("PhpDebugSkippedPathsConfigurable.column.title")
    ) {
      @Nullable
      @Override
      public String valueOf(Ref<String> info) {
        return info.get();
      }

      @Override
      public boolean isCellEditable(Ref<String> info) {
        return true;
      }

      @Override
      public void setValue(Ref<String> info, String value) {
        info.set(value);
      }

      @Override
      public TableCellEditor getEditor(Ref<String> info) {
        return new AbstractTableCellEditor() {
          CellEditorComponentWithBrowseButton<JTextField> myComponent;

          @Override
          public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, final int row, int column) {
            ActionListener browseSourceListener = new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                // The chooser opens from the path currently in the cell.
                VirtualFile baseDir = PhpUiUtil.getFileOrProjectRoot(project, (String)getCellEditorValue());
                VirtualFile selectedFile = FileChooser.chooseFile(table, new PhpFileChooserDescriptor(), baseDir);

                if (selectedFile != null) {
                  myComponent.getChildComponent().setText(selectedFile.getPresentableUrl());
                }
              }
            };
            final TextFieldWithBrowseButton textFieldWithBrowseButton = new TextFieldWithBrowseButton(browseSourceListener);
            // The path cannot be typed. It changes only through the browse button's file chooser.
            textFieldWithBrowseButton.setEditable(false);

            myComponent = new CellEditorComponentWithBrowseButton<JTextField>(textFieldWithBrowseButton, this);
            myComponent.getChildComponent().setText((String)value);
            // Any text change, such as picking a file, ends editing at once to commit the value,
            // then repaints the row. Column 0 is the only column.
            myComponent.getChildComponent().getDocument().addDocumentListener(new DocumentAdapter() {
              @Override
              protected void textChanged(DocumentEvent e) {
                fireEditingStopped();
                myPathListModel.fireTableCellUpdated(row, 0);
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
    };

    myMainPanel = new JPanel(new BorderLayout(10, 4));
    myMainPanel = new JPanel(new BorderLayout(10, 4));
    myNotify = new JCheckBox(PhpBundle.message("PhpDebugSkippedPathsConfigurable.notify.about.skipped.files"));
    myMainPanel.add(myNotify, BorderLayout.NORTH);

    myPathListTable = new TableView<String>();
    myPathListModel = new ListTableModel<Ref<String>>(new ColumnInfo[]{ignorePathColumnInfo});
    myPathListTable.setModel(myPathListModel);
    // Rows are as tall as a text field so the cell editor fits.
    myPathListTable.setRowHeight(new JTextField().getPreferredSize().height);

    JPanel tablePanel = ToolbarDecorator.createDecorator(myPathListTable)
      .setAddAction(new AnActionButtonRunnable() {
        @Override
        public void run(AnActionButton anActionButton) {
          // setItems gets a new list. The added row starts empty and is then selected, scrolled
          // into view, put into editing and focused.
          List<Ref<String>> items = new ArrayList<Ref<String>>(myPathListModel.getItems());
          items.add(Ref.create(""));
          myPathListModel.setItems(items);

          int index = myPathListModel.getRowCount() - 1;
          myPathListTable.getSelectionModel().setSelectionInterval(index, index);
          myPathListTable.scrollRectToVisible(myPathListTable.getCellRect(index, 0, true));
          myPathListTable.editCellAt(index, 0);
          IdeFocusManager.getInstance(myProject).requestFocus(myPathListTable.getEditorComponent(), true);
        }
      })
      .setRemoveAction(new AnActionButtonRunnable() {
        @Override
        public void run(AnActionButton anActionButton) {
          // Finish any active edit before rows are removed, so the edited value is not written
          // into a row that has shifted or been removed.
          myPathListTable.stopEditing();
          List<Ref<String>> items = new ArrayList<Ref<String>>(myPathListModel.getItems());
          // Selected indices are read before removal. They pick the row to select afterwards.
          int[] selectedRows = myPathListTable.getSelectedRows();
          items.removeAll(myPathListTable.getSelection());
          myPathListModel.setItems(items);

          if (!items.isEmpty()) {
            // Selects the row at the first removed position, clamped to the new last row. With
            // rows 0..4 and rows 3 and 4 removed, size is 3, so min(3, 2) = 2.
            int index = Math.min(selectedRows[0], items.size() - 1);
            myPathListTable.getSelectionModel().addSelectionInterval(index, index);
          }
        }
      })
      .disableUpDownActions()
      .createPanel();

    myMainPanel.add(tablePanel, BorderLayout.CENTER);
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    PhpDebugSkippedPathsConfiguration.State state = PhpDebugSkippedPathsConfiguration.getInstance(myProject).getState();
    if (state.isNotify() != myNotify.isSelected()) {
      return true;
    }
    // Only membership is compared. Reordering or duplicating a path does not count as a change
    // ([a, b] vs [b, a] gives false). Blank rows do count, since they are dropped only in apply.
    List<String> originalIgnoreFile = state.getSkippedFiles();
    List<String> modifiedIgnoreFile = PhpDebugUtil.unwrap(myPathListModel.getItems());

    for (String file : modifiedIgnoreFile) {
      if (!originalIgnoreFile.contains(file)) {
        return true;
      }
    }
    for (String originalIgnorePath : originalIgnoreFile) {
      if (!modifiedIgnoreFile.contains(originalIgnorePath)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void apply() {
    // Blank rows are dropped from the table before saving, so they are never stored.
    simplify();
    List<String> unwrap = PhpDebugUtil.unwrap(myPathListModel.getItems());

    PhpDebugSkippedPathsConfiguration.State state = PhpDebugSkippedPathsConfiguration.getInstance(myProject).getState();
    state.setNotify(myNotify.isSelected());
    // The state object is updated in place. Nothing else is needed to persist it.
    state.setSkippedFiles(unwrap);
  }

  @Override
  public void reset() {
    PhpDebugSkippedPathsConfiguration.State state = PhpDebugSkippedPathsConfiguration.getInstance(myProject).getState();
    myNotify.setSelected(state.isNotify());
    // Replaces all rows with the stored paths, discarding unsaved edits.
    myPathListModel.setItems(PhpDebugUtil.wrap(state.getSkippedFiles()));
  }

  private void simplify() {
    // Removes rows whose path is null, empty or whitespace-only, then puts the filtered copy back
    // into the model.
    List<Ref<String>> items = new ArrayList<Ref<String>>(myPathListModel.getItems());

    for (Iterator<Ref<String>> iterator = items.iterator(); iterator.hasNext(); ) {
      Ref<String> next = iterator.next();
      if (StringUtil.isEmptyOrSpaces(next.get())) {
        iterator.remove();
      }
    }
    myPathListModel.setItems(items);
  }
}
