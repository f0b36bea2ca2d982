/*
 * A read-only text field that shows a list of PHP configuration options as command-line parameters
 * and edits them in a table dialog. Pressing the browse button opens MyEditor on a copy of the
 * stored options, and if the dialog is accepted the edited list goes through
 * setConfigurationOptions. That setter stores a copy and fires a change event to every registered
 * ChangeListener. One of those listeners, added in the constructor, rebuilds the field text from
 * the options.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.UserActivityProviderComponent;
import com.intellij.ui.table.TableView;
import com.intellij.util.EventDispatcher;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ElementProducer;
import com.intellij.util.ui.ListTableModel;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class PhpConfigurationOptionsComponent extends TextFieldWithBrowseButton implements UserActivityProviderComponent, Disposable {
  private final EventDispatcher<ChangeListener> myEventDispatcher = EventDispatcher.create(ChangeListener.class);

  /**
   * Starts empty, and the field text stays empty until the first setConfigurationOptions call,
   * because only that call fires the change event.
   */
  private List<PhpConfigurationOptionData> myConfigurationOptions = new ArrayList<>();

  public PhpConfigurationOptionsComponent() {
    // The text is derived from the options, so anything typed would be overwritten at the next
    // change.
    setEditable(false);

    addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The dialog edits a copy, so changes made in a cancelled dialog never reach
        // myConfigurationOptions.
        MyEditor editor = new MyEditor(PhpConfigurationOptionsComponent.this, getConfigurationOptionsData());
        PhpUiUtil.show(editor);
        // On cancel, both the stored options and the displayed text stay as they were.
        if (editor.isOK()) {
          setConfigurationOptions(editor.getConfigurationOptions());
        }
      }
    });

    addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Only the generated parameters are read back, so the command is built with an empty
        // executable and local path handling.
        PhpCommandSettings command = new PhpCommandSettings("", PhpCommandLinePathProcessor.LOCAL, null);
        command.addConfigurationOptions(PhpConfigurationOption.convert(getConfigurationOptionsData()));

        GeneralCommandLine generalCommandLine = command.createGeneralCommandLine();

        ParametersList parametersList = generalCommandLine.getParametersList();

        String parametersString = parametersList.getParametersString();

        setText(parametersString);
      }
    });
  }

  /**
   * The listener is registered with this component as its parent Disposable, so disposing the
   * component removes it.
   */
  public void addChangeListener(ChangeListener changeListener) {
    myEventDispatcher.addListener(changeListener, this);
  }

  public void removeChangeListener(ChangeListener changeListener) {
    myEventDispatcher.removeListener(changeListener);
  }

  /**
   * Nothing to release here; listeners registered through addChangeListener are tied to this
   * Disposable instead.
   */
  @Override
  public void dispose() {

  }

  @NotNull
  public List<PhpConfigurationOptionData> getConfigurationOptionsData() {
    return PhpSdkAdditionalData.cloneConfigurationOptions(myConfigurationOptions);
  }

  public List<PhpConfigurationOption> getConfigurationOptions() {
    return PhpConfigurationOption.convert(getConfigurationOptionsData());
  }

  public void setConfigurationOptions(@NotNull List<PhpConfigurationOptionData> configurationOptions) {
    // The copy is stored before the event fires, so listeners, including the text updater, read
    // the new options.
    myConfigurationOptions = PhpSdkAdditionalData.cloneConfigurationOptions(configurationOptions);

    myEventDispatcher.getMulticaster().stateChanged(new ChangeEvent(this));
  }

  private static class MyEditor extends DialogWrapper {
    private final JComponent myMainPanel;
    /**
     * Two editable string columns, name and value, that write straight into the option objects
     * held by the table model.
     */
    private final TableView<PhpConfigurationOptionData> myConfigurationOptionsTable =
      new TableView<>(
        new ListTableModel<>(
          new ColumnInfo<PhpConfigurationOptionData, String>(PhpBundle.message("PhpInterpreterConfigurable.configuration.options.table" +
                                                                               ".name")) {
            @Override
            public String valueOf(PhpConfigurationOptionData configurationOption) {
              return configurationOption.getName();
            }

            @Override
            public boolean isCellEditable(PhpConfigurationOptionData configurationOption) {
              return true;
            }

            @Override
            public void setValue(PhpConfigurationOptionData configurationOption, String value) {
              // An unchanged cell value returns early, so the option setter is only called on a
              // real edit.
              if (value.equals(valueOf(configurationOption))) {
                return;
              }

              configurationOption.setName(value);
            }
          },
          new ColumnInfo<PhpConfigurationOptionData, String>(PhpBundle.message("PhpInterpreterConfigurable.configuration.options.table" +
                                                                               ".value")) {
            @Override
            public String valueOf(PhpConfigurationOptionData configurationOption) {
              return configurationOption.getValue();
            }

            @Override
            public boolean isCellEditable(PhpConfigurationOptionData configurationOption) {
              return true;
            }

            @Override
            public void setValue(PhpConfigurationOptionData configurationOption, String value) {
              if (value.equals(valueOf(configurationOption))) {
                return;
              }

              configurationOption.setValue(value);
            }
          }
        )
      );

    private MyEditor(@NotNull JComponent parent, @NotNull List<PhpConfigurationOptionData> configurationOptions) {
      super(parent, true);

      // The decorator adds toolbar buttons around the table; adding a row inserts a blank option
      // made by this producer.
      myMainPanel = ToolbarDecorator.createDecorator(myConfigurationOptionsTable, new ElementProducer<PhpConfigurationOptionData>() {
        @Override
        public boolean canCreateElement() {
          return true;
        }

        @Override
        public PhpConfigurationOptionData createElement() {
          return new PhpConfigurationOptionData();
        }
      }).createPanel();

      String emptyText = PhpBundle.message("PhpInterpreterConfigurable.configuration.options.table.empty.text");

      // Rows match a text field's preferred height, so in-place cell editors fit the row.
      myConfigurationOptionsTable.setRowHeight(new JTextField().getPreferredSize().height);
      myConfigurationOptionsTable.getEmptyText().setText(emptyText);
      // The table shows the list passed by the outer component, which is already a copy of the
      // stored options.
      myConfigurationOptionsTable.getListTableModel().setItems(configurationOptions);

      setTitle(PhpBundle.message("PhpInterpreterConfigurable.configuration.options.dialog.caption"));

      // DialogWrapper.init builds the content through createCenterPanel, so myMainPanel and the
      // title must be set before this call.
      init();
    }

    @Override
    protected JComponent createCenterPanel() {
      return myMainPanel;
    }

    @NotNull
    public List<PhpConfigurationOptionData> getConfigurationOptions() {
      // Returns the table's current rows, including added rows and edited cells; the caller copies
      // them again when storing.
      return myConfigurationOptionsTable.getItems();
    }
  }
}
