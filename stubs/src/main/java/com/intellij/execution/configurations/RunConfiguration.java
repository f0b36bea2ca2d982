// Stand-in for the IDE platform's RunConfiguration: a named, stored set of settings to run something.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import org.jdom.Element;

public interface RunConfiguration extends RunProfile, Cloneable {
  ConfigurationFactory getFactory();

  default ConfigurationType getType() {
    ConfigurationFactory factory = getFactory();
    // A configuration without a factory gets null here, where the IDE gives its unknown
    // configuration type.
    return factory == null ? null : factory.getType();
  }

  void setName(String name);

  Project getProject();

  SettingsEditor<? extends RunConfiguration> getConfigurationEditor();

  default void checkConfiguration() throws RuntimeConfigurationException {
  }

  default void readExternal(Element element) throws InvalidDataException {
  }

  default void writeExternal(Element element) throws WriteExternalException {
  }

  RunConfiguration clone();
}
