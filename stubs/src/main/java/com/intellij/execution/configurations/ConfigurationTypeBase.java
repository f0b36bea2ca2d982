// Stand-in for the IDE platform's ConfigurationTypeBase: a configuration type given by id, name, description and icon.
package com.intellij.execution.configurations;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a configuration type's id, name, description and icon, plus the factories added through
 * addFactory, returned in the order they were added.
 */
public abstract class ConfigurationTypeBase implements ConfigurationType {
  private final String myId;
  private final String myDisplayName;
  private final String myDescription;
  private final Icon myIcon;
  private final List<ConfigurationFactory> myFactories = new ArrayList<>();

  protected ConfigurationTypeBase(String id, String displayName, String description, Icon icon) {
    myId = id;
    myDisplayName = displayName;
    myDescription = description;
    myIcon = icon;
  }

  protected void addFactory(ConfigurationFactory factory) {
    myFactories.add(factory);
  }

  @Override
  public String getId() {
    return myId;
  }

  @Override
  public String getDisplayName() {
    return myDisplayName;
  }

  @Override
  public String getConfigurationTypeDescription() {
    return myDescription;
  }

  @Override
  public Icon getIcon() {
    return myIcon;
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    return myFactories.toArray(new ConfigurationFactory[0]);
  }
}
