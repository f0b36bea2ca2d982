/*
 * A composite settings page that combines the quality tool configurables registered under the
 * extension point with the external formatter panel. reset, apply and isModified first delegate to
 * the composite superclass for the tool configurables, then to the formatter panel, so both parts
 * load, save and report changes together. createComponent builds the combined panel that
 * showConfigurable navigates within.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.options.CompositeConfigurable;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.ex.ConfigurableWrapper;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QualityToolCommonConfigurable extends CompositeConfigurable<Configurable> implements SearchableConfigurable {
  static final String ID = "settings.php.quality.tools";

  private final PhpExternalFormatterPanel myExternalFormatterPanel;

  @Nullable
  private QualityToolCommonPanel myQualityToolCommonPanel;
  private final Project myProject;

  public QualityToolCommonConfigurable(final Project project) {
    myProject = project;
    // The formatter panel is built in the constructor, so reset, apply and isModified can use it
    // even before createComponent runs.
    myExternalFormatterPanel = new PhpExternalFormatterPanel(project);
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    // Each call to createComponent replaces the previous combined panel.
    myQualityToolCommonPanel = new QualityToolCommonPanel(getConfigurables(), myExternalFormatterPanel.getPanel());
    return myQualityToolCommonPanel.panel;
  }

  public void showConfigurable(@NotNull String name) {
    // Before createComponent has run, this call does nothing.
    if (myQualityToolCommonPanel != null) {
      myQualityToolCommonPanel.showConfigurable(name);
    }
  }

  @Override
  @NotNull
  protected List<Configurable> createConfigurables() {
    // Null entries are dropped both before and after wrapping, so the composite only ever sees
    // non-null configurables.
    return Arrays.stream(QualityToolProjectConfigurableForm.EP_NAME.getExtensions(myProject))
      .filter(Objects::nonNull)
      .map(ConfigurableWrapper::wrapConfigurable)
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  @Override
  public void reset() {
    super.reset();
    myExternalFormatterPanel.reset(myProject);
  }

  @Override
  public void apply() throws ConfigurationException {
    // If saving the tool configurables throws, the exception propagates and the formatter choice
    // is not stored.
    super.apply();
    myExternalFormatterPanel.apply(myProject);
  }

  @Override
  public boolean isModified() {
    return super.isModified() || myExternalFormatterPanel.isModified(myProject);
  }

  @Override
  @NotNull
  public String getId() {
    return ID;
  }

  @Override
  public String getDisplayName() {
    return PhpBundle.message("configurable.QualityToolCommonConfigurable.display.name");
  }

  @Override
  @Nullable
  public String getHelpTopic() {
    return "reference.settings.php.qualitytools";
  }
}
