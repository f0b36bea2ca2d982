/*
 * Adds an application-level "PHP" settings group whose child pages come from the
 * com.jetbrains.php.applicationConfigurable extension point, gathered by ConfigurablesGroupBase.
 * Its own page is an empty panel built once in the constructor, and createComponent and
 * getRootComponent both return that same panel. The page holds no settings of its own, so
 * isModified always reports false and apply and reset do nothing.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableEP;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.ex.ConfigurableFilter;
import com.intellij.openapi.options.ex.ConfigurablesGroupBase;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class PhpApplicationConfigurable extends ConfigurablesGroupBase implements SearchableConfigurable {
  public static final ExtensionPointName<ConfigurableEP<Configurable>> PHP_APPLICATION_CONFIGURABLES = ExtensionPointName.create(
    "com.jetbrains.php.applicationConfigurable");

  private JPanel myMainPanel;

  public PhpApplicationConfigurable() {
    super(ApplicationManager.getApplication(), PHP_APPLICATION_CONFIGURABLES, false);
    // The panel must exist before createComponent is called, because createComponent returns the
    // field without building anything.
    setupUI();
  }

  @Override
  protected ConfigurableFilter getConfigurableFilter() {
    // No filter is supplied here, unlike the project-level group, which wraps a marker-interface
    // check.
    return null;
  }

  @Override
  public String getDisplayName() {
    return "PHP";
  }

  @Override
  public String getShortName() {
    // The short name reuses the display name, so both read "PHP".
    return getDisplayName();
  }

  @NotNull
  @Override
  public String getHelpTopic() {
    return "reference.webide.settings.ide.settings.php";
  }

  @Override
  public Runnable enableSearch(String option) {
    return null;
  }

  @Override
  public JComponent createComponent() {
    return myMainPanel;
  }

  @Override
  public void disposeUIResources() {
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {

  }

  @Override
  public void reset() {

  }

  private void setupUI() {
    myMainPanel = new JPanel();
    // The grid is one row by one column with zero margins, so any content would fill the panel
    // edge to edge.
    myMainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

  @NotNull
  @Override
  public String getId() {
    // The help topic doubles as the id, so changing the topic string also changes the id.
    return getHelpTopic();
  }
}
