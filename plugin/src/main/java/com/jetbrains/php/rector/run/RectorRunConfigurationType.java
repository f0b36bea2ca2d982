/*
 * Registers the Rector run configuration type under a fixed id, with a bundle name and description
 * and the Rector icon.
 */
package com.jetbrains.php.rector.run;

import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.jetbrains.php.rector.RectorBundle;

import icons.RectorIcons;

/**
 * The Rector run configuration type; its one factory makes the configurations.
 */
public class RectorRunConfigurationType extends ConfigurationTypeBase {
  public RectorRunConfigurationType() {
    super("RectorRunConfigurationType", RectorBundle.message("rector.run.configuration.type.name"),
          RectorBundle.message("rector.run.configuration.type.description"), RectorIcons.Rector);
    // The factory is given this type, so the configurations it makes belong to it.
    addFactory(new RectorRunConfigurationFactory(this));
  }
}
