// Stand-in for the IDE platform's ConfigurablesGroupBase: a settings group whose child pages come from an extension point.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableEP;
import com.intellij.openapi.options.SearchableConfigurable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates its child pages on the first getConfigurables call, skipping registrations that make no
 * page or that a non-null filter rejects, then returns that cached array; componentManager and
 * loadComponents go unused.
 */
public abstract class ConfigurablesGroupBase implements SearchableConfigurable {
  private final ComponentManager myComponentManager;
  private final ExtensionPointName<ConfigurableEP<Configurable>> myExtensionPoint;
  private Configurable[] myChildren;

  protected ConfigurablesGroupBase(ComponentManager componentManager,
                                   @NotNull ExtensionPointName<ConfigurableEP<Configurable>> extensionPoint,
                                   boolean loadComponents) {
    myComponentManager = componentManager;
    myExtensionPoint = extensionPoint;
  }

  /** Which of the registered pages the group shows; null shows them all. */
  protected abstract @Nullable ConfigurableFilter getConfigurableFilter();

  public String getShortName() {
    return getDisplayName();
  }

  @Override
  public @NotNull String getId() {
    return getClass().getName();
  }

  public Configurable[] getConfigurables() {
    if (myChildren == null) {
      ConfigurableFilter filter = getConfigurableFilter();
      List<Configurable> result = new ArrayList<>();
      for (ConfigurableEP<Configurable> ep : myExtensionPoint.getExtensionList()) {
        Configurable configurable = ConfigurableWrapper.wrapConfigurable(ep);
        if (configurable != null && (filter == null || filter.isIncluded(configurable))) {
          result.add(configurable);
        }
      }
      myChildren = result.toArray(new Configurable[0]);
    }
    return myChildren;
  }

  public boolean hasOwnContent() {
    return false;
  }
}
