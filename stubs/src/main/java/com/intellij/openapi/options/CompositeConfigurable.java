// Stand-in for the IDE platform's CompositeConfigurable: a settings page made of several forms, applied and reset together.
package com.intellij.openapi.options;

import java.util.List;

/**
 * Creates its forms on first use and keeps them; reset, apply and isModified cover all of them,
 * and disposing drops them so they are made anew.
 */
public abstract class CompositeConfigurable<T extends UnnamedConfigurable> implements Configurable {
  private List<T> myConfigurables;

  protected abstract List<T> createConfigurables();

  public List<T> getConfigurables() {
    if (myConfigurables == null) myConfigurables = createConfigurables();
    return myConfigurables;
  }

  @Override
  public void reset() {
    for (T configurable : getConfigurables()) configurable.reset();
  }

  @Override
  public void apply() throws ConfigurationException {
    for (T configurable : getConfigurables()) configurable.apply();
  }

  @Override
  public boolean isModified() {
    for (T configurable : getConfigurables()) {
      if (configurable.isModified()) return true;
    }
    return false;
  }

  @Override
  public void disposeUIResources() {
    if (myConfigurables != null) {
      for (T configurable : myConfigurables) configurable.disposeUIResources();
    }
    myConfigurables = null;
  }
}
