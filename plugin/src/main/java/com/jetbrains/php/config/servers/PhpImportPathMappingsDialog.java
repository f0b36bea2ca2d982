/*
 * Shows a modal dialog that wraps a PhpImportPathMappingsForm and returns the PhpServer the form
 * builds from a chosen deployment configuration. The form's component fills the center panel, and
 * the form's resources are released when the dialog closes.
 */
package com.jetbrains.php.config.servers;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.php.PhpBundle;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImportPathMappingsDialog extends DialogWrapper {

  private final PhpImportPathMappingsForm myImportPathMappingsForm;

  protected PhpImportPathMappingsDialog(@NotNull Project project) {
    // The false argument puts no parent component on the dialog; init() must run last, after the
    // form exists, because it calls createCenterPanel.
    super(false);

    myImportPathMappingsForm = new PhpImportPathMappingsForm(project);
    setTitle(PhpBundle.message("debug.server.import.configuration.dialog.title"));
    init();
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    final JPanel main = new JPanel(new BorderLayout());
    main.add(myImportPathMappingsForm.createComponent(), BorderLayout.CENTER);
    return main;
  }

  @Nullable
  public PhpServer createServer() {
    return myImportPathMappingsForm.getServer();
  }

  @Override
  protected @Nullable String getHelpId() {
    return "reference.settings.php.servers.import.from.deployment";
  }

  @Override
  protected void dispose() {
    myImportPathMappingsForm.disposeUIResources();
    super.dispose();
  }
}
