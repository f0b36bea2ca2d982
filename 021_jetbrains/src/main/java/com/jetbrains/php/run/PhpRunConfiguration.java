/*
 * Base run configuration whose settings are one object of type S, made by createSettings in the
 * constructor. readExternal deserializes XML into the existing settings and then calls
 * fixSettingsAfterDeserialization. writeExternal serializes a copy after
 * fixSettingsBeforeSerialization, so that hook may change values without touching the live
 * settings. clone copies settings by writing the external form and reading it into a fresh
 * settings object. Per-runner settings are not supported, so both runner-settings methods return
 * null.
 */
package com.jetbrains.php.run;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationInfoProvider;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public abstract class PhpRunConfiguration<S> extends RunConfigurationBase {

  /**
   * Skips values equal to their defaults when writing; shared by every instance.
   */
  protected static final SkipDefaultValuesSerializationFilters FILTER = new SkipDefaultValuesSerializationFilters();
  private S mySettings;

  protected PhpRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
    // Runs before subclass field initializers and constructor bodies, so createSettings cannot
    // rely on subclass fields.
    mySettings = createSettings();
  }

  public final SettingsEditor<JDOMExternalizable> getRunnerSettingsEditor(ProgramRunner runner) {
    return null;
  }

  public final JDOMExternalizable createRunnerSettings(ConfigurationInfoProvider provider) {
    return null;
  }

  @NotNull
  public final S getSettings() {
    return mySettings;
  }

  @NotNull
  protected abstract S createSettings();

  @Override
  @SuppressWarnings({"unchecked"})
  public void readExternal(Element element) throws InvalidDataException {
    super.readExternal(element);
    final S settings = getSettings();
    // Fills the existing object; fields absent from the element keep their current values.
    XmlSerializer.deserializeInto(settings, element);
    fixSettingsAfterDeserialization(settings);
  }

  protected void fixSettingsAfterDeserialization(@NotNull S settings) {
  }

  @Override
  @SuppressWarnings({"unchecked"})
  public void writeExternal(Element element) throws WriteExternalException {
    super.writeExternal(element);
    // The hook edits a copy, so the live settings stay as the user set them.
    final S settings = cloneSettings();
    fixSettingsBeforeSerialization(settings);
    XmlSerializer.serializeInto(settings, element, FILTER);
  }

  protected void fixSettingsBeforeSerialization(@NotNull S settings) {
  }

  @SuppressWarnings({"unchecked"})
  public final RunConfiguration clone() {
    // super.clone shares the original's settings object, which is why the copy gets fresh settings
    // before reading; otherwise readExternal would write into the original's settings.
    final PhpRunConfiguration copy = (PhpRunConfiguration)super.clone();
    try {
      // copies the settings through a write/read round trip of the external form
      Element temp = new Element("tmp");

      writeExternal(temp);

      copy.mySettings = createSettings();
      copy.readExternal(temp);
      return copy;
    }
    catch (WriteExternalException e) {
      throw new RuntimeException(e);
    }
    catch (InvalidDataException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Copies by serializing with FILTER into a fresh default object: skipped default values are
   * supplied by createSettings, so the copy still matches the original.
   */
  private S cloneSettings() {
    Element temp = new Element("tmp");
    XmlSerializer.serializeInto(getSettings(), temp, FILTER);
    final S result = createSettings();
    XmlSerializer.deserializeInto(result, temp);
    return result;  
  }
}
