package com.jetbrains.php.gae.facet;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;

import javax.swing.*;
import java.awt.*;

/**
 * The App Engine settings of a module: application root, SDK folder, Python interpreter and the
 * account to deploy with.
 */
public class AppEnginePhpSettingsPanel extends JPanel {
  private final JTextField myProjectRoot = new JTextField();
  private final JTextField mySdkFolder = new JTextField();
  private final JTextField myPythonPath = new JTextField();
  private final AppEnginePhpAccountPanel myAccountPanel = new AppEnginePhpAccountPanel();

  public AppEnginePhpSettingsPanel(Project project) {
    super(new GridLayout(0, 2));
    add(new JLabel("Application root:"));
    add(myProjectRoot);
    add(new JLabel("SDK folder:"));
    add(mySdkFolder);
    add(new JLabel("Python interpreter:"));
    add(myPythonPath);
    add(myAccountPanel);
  }

  /** Enables the path fields and, when withAccount is set, the account fields as well. */
  public void setEnabled(boolean enabled, boolean withAccount) {
    setEnabled(enabled);
    myProjectRoot.setEnabled(enabled);
    mySdkFolder.setEnabled(enabled);
    myPythonPath.setEnabled(enabled);
    if (withAccount) {
      myAccountPanel.setEnabled(enabled);
      if (enabled) myAccountPanel.setEnabledWisely();
    }
  }

  public boolean isModified(AppEnginePhpFacetConfiguration config) {
    return !Comparing.strEqual(myProjectRoot.getText(), config.getProjectRoot()) ||
           !Comparing.strEqual(mySdkFolder.getText(), config.getSdkFolder()) ||
           !Comparing.strEqual(myPythonPath.getText(), config.getPythonPath()) ||
           myAccountPanel.isModified(config);
  }

  public void apply(AppEnginePhpFacetConfiguration config) {
    config.setProjectRoot(myProjectRoot.getText());
    config.setSdkFolder(mySdkFolder.getText());
    config.setPythonPath(myPythonPath.getText());
    myAccountPanel.apply(config);
  }

  public void reset(AppEnginePhpFacetConfiguration config) {
    myProjectRoot.setText(config.getProjectRoot() != null ? config.getProjectRoot() : "");
    mySdkFolder.setText(config.getSdkFolder() != null ? config.getSdkFolder() : "");
    myPythonPath.setText(config.getPythonPath() != null ? config.getPythonPath() : "");
    myAccountPanel.reset(config);
  }
}
