// Stand-in for the IDE platform's ConfigurableWrapper: creates the settings page an extension registration names.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableEP;
import com.intellij.openapi.options.UnnamedConfigurable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConfigurableWrapper {
  private ConfigurableWrapper() {
  }

  /** The page the registration creates; null when it creates none. */
  public static <T extends UnnamedConfigurable> @Nullable T wrapConfigurable(@NotNull ConfigurableEP<T> ep) {
    return ep.createConfigurable();
  }

  public static <T extends UnnamedConfigurable> @Nullable T cast(@NotNull Class<T> type, @Nullable UnnamedConfigurable configurable) {
    return type.isInstance(configurable) ? type.cast(configurable) : null;
  }

  public static boolean isNoScroll(Configurable configurable) {
    return configurable instanceof Configurable.NoScroll;
  }
}
