/*
 * Settings editor for the remote PHPUnit run configuration. It reuses the generic PHPUnit form,
 * adds a remote tab, and puts a server label, a server combo and a filler into the form's
 * extension panel. Scope changes in the form refresh the tab. reset and apply copy settings
 * between the configuration and the form, tab and combo, and disposeEditor releases all three.
 */
package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.plugins.webDeployment.ui.WebServerCombo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class PhpUnitRemoteRunConfigurationEditor extends SettingsEditor<PhpUnitRemoteRunConfiguration> {
  private final PhpUnitRunConfigurationForm myConfigurationForm;
  private final PhpUnitRemoteRunConfigurationTab myTab;
  private final WebServerCombo myServerCombo;

  public PhpUnitRemoteRunConfigurationEditor(@NotNull Project project) {
    myConfigurationForm = new PhpUnitRunConfigurationForm(project);
    // Keeps the remote tab in step with the scope chosen in the main form.
    myConfigurationForm.setOnScopeChange(new Runnable() {
      public void run() {
        updateOnScopeChange();
      }
    });
    myTab = new PhpUnitRemoteRunConfigurationTab(project);
    myTab.getContentPane().setBorder(BorderFactory.createEmptyBorder(5, 2, 0, 2));
    myConfigurationForm.addTab(PhpBundle.message("phpunit.config.remote.tab.title"), myTab.getContentPane());

    final JLabel serverLabel = new JLabel(PhpBundle.message("server.label.text"));
    myConfigurationForm.getExtensionPanel()
      .add(serverLabel, new GridBagConstraints(0, 0, 1, 1, 0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    myServerCombo = new WebServerCombo(false, -1, false);
    // Fixes the width at 200 pixels and keeps the combo's natural height.
    myServerCombo.setPreferredSize(new Dimension(200, myServerCombo.getPreferredSize().height));
    myServerCombo.setProject(project);
    // Server changes made through the combo wrapper are passed on as synthetic item events to
    // every item listener on the inner combo box, so those listeners also react to them.
    myServerCombo.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // notify the combo box item listeners about the server change
        for (ItemListener listener : myServerCombo.getComboBox().getItemListeners()) {
          listener.itemStateChanged(new ItemEvent(myServerCombo.getComboBox(), 0, null, 0));
        }
      }
    });
    serverLabel.setLabelFor(myServerCombo);
    myConfigurationForm.getExtensionPanel()
      .add(myServerCombo, new GridBagConstraints(1, 0, 1, 1, 0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // An empty panel with weightx 1.0 and horizontal fill takes the spare width, which keeps the
    // label and combo, both at weightx 0, packed on the left.
    myConfigurationForm.getExtensionPanel()
      .add(new JPanel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  @Override
  protected void resetEditorFrom(PhpUnitRemoteRunConfiguration configuration) {
    myConfigurationForm.resetEditorFrom(configuration.getSettings());
    final PhpUnitRemoteRunConfiguration.Settings params = configuration.getSettings();
    myTab.resetFrom(params);
    myServerCombo.reset(Pair.create(params.getServerId(), params.getServerName()));
  }

  @Override
  protected void applyEditorTo(PhpUnitRemoteRunConfiguration configuration) throws ConfigurationException {
    myConfigurationForm.applyEditorTo(configuration.getSettings());
    final PhpUnitRemoteRunConfiguration.Settings params = configuration.getSettings();
    myTab.applyTo(params);
    // With no selection, both id and name are cleared, so checkConfiguration reports the server as
    // not specified.
    Pair<String, String> item = myServerCombo.getSelectedIdAndName();
    if (item != null) {
      params.setServerId(item.first);
      params.setServerName(item.second);
    }
    else {
      params.setServerId(null);
      params.setServerName(null);
    }
  }

  protected void updateOnScopeChange() {
    myTab.update(myConfigurationForm);
  }

  @NotNull
  protected JComponent createEditor() {
    return myConfigurationForm.getComponent();
  }

  protected void disposeEditor() {
    myConfigurationForm.disposeEditor();
    Disposer.dispose(myServerCombo);
    Disposer.dispose(myTab);
  }
}
