// Stand-in for the IDE platform's SimpleConfigurationType: a configuration type that is its own single factory.
package com.intellij.execution.configurations;

import com.intellij.openapi.util.NotNullLazyValue;

import javax.swing.Icon;

/**
 * A configuration type that is its own only factory, so it passes null as the factory's type and
 * overrides getType to return itself.
 */
public abstract class SimpleConfigurationType extends ConfigurationFactory implements ConfigurationType {
  private final String myId;
  private final String myName;
  private final String myDescription;
  private final NotNullLazyValue<Icon> myIcon;

  protected SimpleConfigurationType(String id, String name, String description, NotNullLazyValue<Icon> icon) {
    super(null);
    myId = id;
    myName = name;
    myDescription = description == null ? name : description;
    myIcon = icon;
  }

  @Override
  public ConfigurationType getType() {
    return this;
  }

  @Override
  public String getId() {
    return myId;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getDisplayName() {
    return myName;
  }

  @Override
  public String getConfigurationTypeDescription() {
    return myDescription;
  }

  @Override
  public Icon getIcon() {
    return myIcon.getValue();
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[]{this};
  }
}
