/*
 * Shows a PHP interpreter's configuration options as a read-only text field with a browse button,
 * and edits them in a table dialog. Pressing the button opens the dialog on a copy of the options;
 * the edited options are stored only when the dialog closes with OK, and storing them fires a
 * change event. A listener registered in the constructor reacts to each such event by rendering
 * the options as command-line parameters into the text field, so the field reflects the last
 * stored list. The component keeps its own list and only hands out or takes in copies.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.UserActivityProviderComponent;
import com.intellij.ui.table.TableView;
import com.intellij.util.EventDispatcher;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ElementProducer;
import com.intellij.util.ui.ListTableModel;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpCommandLineCommand;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

/**
 * Provides UI component for viewing/editing configuration options of a PHP interpreter.
 */
public class PhpConfigurationOptionsComponent extends LabeledComponent<TextFieldWithBrowseButton> implements UserActivityProviderComponent, Disposable {
  /**
   * Listeners added through addChangeListener are registered with this component as their parent
   * disposable, so disposing the component detaches them.
   */
  private final EventDispatcher<ChangeListener> myEventDispatcher = EventDispatcher.create(ChangeListener.class);
  /**
   * Never exposed directly; both accessors go through cloneConfigurationOptions.
   */
  private List<PhpInterpreter.ConfigurationOption> myConfigurationOptions = new ArrayList<PhpInterpreter.ConfigurationOption>();

  /**
   * Creates the component.
   */
  public PhpConfigurationOptionsComponent() {
    TextFieldWithBrowseButton browseButton = new TextFieldWithBrowseButton();
    // Typing is disabled because the text is generated from the options; changes go through the
    // dialog only.
    browseButton.setEditable(false);
    setComponent(browseButton);
    setText(PhpBundle.message("PhpInterpreterConfigurable.configuration.options.label"));
    setLabelLocation(BorderLayout.WEST);
    getComponent().addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The dialog works on a fresh copy, so cancelling leaves the stored options untouched even
        // though the table edits its option objects in place.
        MyEditor editor = new MyEditor(PhpConfigurationOptionsComponent.this, getConfigurationOptions());
        PhpUiUtil.show(editor);
        if (editor.isOK()) {
          // Goes through the setter so that a copy is stored and the text field is refreshed by
          // the change event.
          setConfigurationOptions(editor.getConfigurationOptions());
        }
      }
    });
    addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Builds a throwaway command with an empty binary path only to reuse its way of turning
        // options into parameters; only the parameter string, not an executable, ends up in the
        // field.
        PhpCommandLineCommand commandLineCommand = PhpCommandLineCommand.create("");
        commandLineCommand.addConfigurationOptions(PhpConfigurationOption.convert(getConfigurationOptions()));
        GeneralCommandLine generalCommandLine = commandLineCommand.createGeneralCommandLine();
        ParametersList parametersList = generalCommandLine.getParametersList();
        String parametersString = parametersList.getParametersString();
        getComponent().setText(parametersString);
      }
    });
  }

  public void addChangeListener(ChangeListener changeListener) {
    myEventDispatcher.addListener(changeListener, this);
  }

  public void removeChangeListener(ChangeListener changeListener) {
    myEventDispatcher.removeListener(changeListener);
  }

  @Override
  public void dispose() {
  }

  @NotNull
  public List<PhpInterpreter.ConfigurationOption> getConfigurationOptions() {
    return PhpInterpreter.cloneConfigurationOptions(myConfigurationOptions);
  }

  public void setConfigurationOptions(@NotNull List<PhpInterpreter.ConfigurationOption> configurationOptions) {
    myConfigurationOptions = PhpInterpreter.cloneConfigurationOptions(configurationOptions);
    // Fired on every call, even when the new list equals the old one, so the constructor's
    // listener always rewrites the field text.
    myEventDispatcher.getMulticaster().stateChanged(new ChangeEvent(PhpConfigurationOptionsComponent.this));
  }

  /**
   * A dialog box for viewing/editing configuration options of type {@link PhpInterpreter.ConfigurationOption}.
   */
  private static class MyEditor extends DialogWrapper {
    private final JComponent myMainPanel;
    /**
     * Two editable string columns, name and value; an edit writes straight into the
     * ConfigurationOption object shown in that row.
     */
    private TableView<PhpInterpreter.ConfigurationOption> myConfigurationOptionsTable = new TableView<PhpInterpreter.ConfigurationOption>(
      new ListTableModel<PhpInterpreter.ConfigurationOption>(
        new ColumnInfo<PhpInterpreter.ConfigurationOption, String>(
          PhpBundle.message("PhpInterpreterConfigurable.configuration.options.table.name")
        ) {
          @Override
          public String valueOf(PhpInterpreter.ConfigurationOption configurationOption) {
            return configurationOption.getName();
          }

          @Override
          public boolean isCellEditable(PhpInterpreter.ConfigurationOption configurationOption) {
            return true;
          }

          @Override
          public void setValue(PhpInterpreter.ConfigurationOption configurationOption, String value) {
            // Skips the setter when the typed text equals the current name, so committing an
            // unchanged cell leaves the option as it is.
            if (value.equals(valueOf(configurationOption))) {
              return;
            }
            configurationOption.setName(value);
          }
        },
        new ColumnInfo<PhpInterpreter.ConfigurationOption, String>(
          PhpBundle.message("PhpInterpreterConfigurable.configuration.options.table.value")
        ) {
          @Override
          public String valueOf(PhpInterpreter.ConfigurationOption configurationOption) {
            return configurationOption.getValue();
          }

          @Override
          public boolean isCellEditable(PhpInterpreter.ConfigurationOption configurationOption) {
            return true;
          }

          @Override
          public void setValue(PhpInterpreter.ConfigurationOption configurationOption, String value) {
            if (value.equals(valueOf(configurationOption))) {
              return;
            }
            configurationOption.setValue(value);
          }
        }
      )
    );

    private MyEditor(@NotNull JComponent parent, @NotNull List<PhpInterpreter.ConfigurationOption> configurationOptions) {
      super(parent, true);
      // The toolbar's add action gets its new rows from this producer, each an option with an
      // empty name and value; the decorator wraps the table in the panel the dialog shows.
      myMainPanel = ToolbarDecorator.createDecorator(myConfigurationOptionsTable, new ElementProducer<PhpInterpreter.ConfigurationOption>() {
        @Override
        public boolean canCreateElement() {
          return true;
        }

        @Override
        public PhpInterpreter.ConfigurationOption createElement() {
          return new PhpInterpreter.ConfigurationOption();
        }
      }).createPanel();
      String emptyText = PhpBundle.message("PhpInterpreterConfigurable.configuration.options.table.empty.text");
      myConfigurationOptionsTable.getEmptyText().setText(emptyText);
      // The table holds the list of copies passed in, so row edits change those copies, which
      // getConfigurationOptions later returns.
      myConfigurationOptionsTable.getListTableModel().setItems(configurationOptions);
      setTitle(PhpBundle.message("PhpInterpreterConfigurable.configuration.options.dialog.caption"));
      // Must come after the panel is built: init sets up the dialog and asks createCenterPanel for
      // myMainPanel, which has to be assigned by then.
      init();
    }

    @Override
    protected JComponent createCenterPanel() {
      return myMainPanel;
    }

    @NotNull
    public List<PhpInterpreter.ConfigurationOption> getConfigurationOptions() {
      // Returns the table's current rows as edited, including rows added in the dialog.
      return myConfigurationOptionsTable.getItems();
    }
  }
}
