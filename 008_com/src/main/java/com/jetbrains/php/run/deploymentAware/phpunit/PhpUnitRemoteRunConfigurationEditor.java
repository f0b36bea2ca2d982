/*
 * Builds the editor for the remote PHPUnit run configuration from three parts: the shared PHPUnit
 * form, a remote-options tab added to that form, and a deployment server combo placed in the
 * form's extension panel. resetEditorFrom and applyEditorTo pass the same settings object through
 * the form, then the tab, then the combo. A scope change in the form tells the tab to relabel its
 * checkboxes. disposeEditor releases the form, the combo and the tab.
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
    // The form calls this on each scope change, so the tab's upload label follows the chosen
    // scope.
    myConfigurationForm.setOnScopeChange(new Runnable() {
      @Override
      public void run() {
        updateOnScopeChange();
      }
    });

    myTab = new PhpUnitRemoteRunConfigurationTab(project);
    myTab.getContentPane().setBorder(BorderFactory.createEmptyBorder(5, 2, 0, 2));
    myConfigurationForm.addTab(PhpBundle.message("phpunit.config.remote.tab.title"), myTab.getContentPane());

    JLabel serverLabel = new JLabel(PhpBundle.message("server.label.text"));
    // The label goes in column 0 and the combo in column 1. An empty panel with horizontal weight
    // 1 fills column 2 and takes the spare width, which keeps the label and combo pinned to the
    // left.
    myConfigurationForm.getExtensionPanel().add(serverLabel,
                                                new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                       new Insets(0, 0, 0, 10), 0, 0));
    myServerCombo = new WebServerCombo(false, -1, false);
    myServerCombo.setPreferredSize(new Dimension(200, myServerCombo.getPreferredSize().height));
    myServerCombo.setProject(project);
    // Each change in the wrapper is replayed as an ItemEvent to the inner combo box's own item
    // listeners, so code that listens on the inner box also learns of changes made through the
    // wrapper.
    myServerCombo.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        for (ItemListener listener : myServerCombo.getComboBox().getItemListeners()) {
          listener.itemStateChanged(new ItemEvent(myServerCombo.getComboBox(), 0, null, 0));
        }
      }
    });
    serverLabel.setLabelFor(myServerCombo);
    myConfigurationForm.getExtensionPanel().add(myServerCombo,
                                                new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                                                                       GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    myConfigurationForm.getExtensionPanel().add(new JPanel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                                                                     GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
                                                                                                                               0), 0, 0));
  }

  @Override
  protected void resetEditorFrom(PhpUnitRemoteRunConfiguration configuration) {
    myConfigurationForm.resetEditorFrom((PhpUnitRemoteConfigurationSettings)configuration.getSettings());
    PhpUnitRemoteConfigurationSettings params = (PhpUnitRemoteConfigurationSettings)configuration.getSettings();
    myTab.resetFrom(params);
    // The combo is reset from the stored id and name pair, matching the pair it returns on apply.
    myServerCombo.reset(Pair.create(params.getServerId(), params.getServerName()));
  }

  @Override
  protected void applyEditorTo(PhpUnitRemoteRunConfiguration configuration) throws ConfigurationException {
    myConfigurationForm.applyEditorTo((PhpUnitRemoteConfigurationSettings)configuration.getSettings());
    PhpUnitRemoteConfigurationSettings params = (PhpUnitRemoteConfigurationSettings)configuration.getSettings();
    myTab.applyTo(params);
    // Having no selection clears both id and name. checkConfiguration then reports that no server
    // is specified.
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

  /**
   * Builds temporary settings from the form's current state, so the tab sees the new scope before
   * anything is applied.
   */
  protected void updateOnScopeChange() {
    myTab.update(myConfigurationForm);
  }

  @Override
  @NotNull
  protected JComponent createEditor() {
    return myConfigurationForm.getComponent();
  }

  @Override
  protected void disposeEditor() {
    // The form is released through its own method, while the combo and the tab go through
    // Disposer.
    myConfigurationForm.disposeEditor();
    Disposer.dispose(myServerCombo);
    Disposer.dispose(myTab);
  }
}
