/*
 * Chooses which interpreter configuration form to create through the interpreterFormProvider
 * extension point. createForm uses only the first registered provider and logs a warning when
 * several are registered. It builds the default form directly when none is registered or the first
 * entry is null; subclasses supply create.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public abstract class PhpInterpreterFormProvider {

  private static final Logger LOG = Logger.getInstance(PhpInterpreterFormProvider.class);
  private static final ExtensionPointName<PhpInterpreterFormProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.config.interpreterFormProvider");

  public static PhpInterpreterConfigurationForm createForm(@NotNull Project project, @NotNull PhpInterpreterBasedConfig config) {
    PhpInterpreterFormProvider[] formProviders = EP_NAME.getExtensions();

    // Providers after the first are ignored apart from this warning.
    if (formProviders.length > 1) {
      LOG.warn("Too many php interpreter ui providers registered (" + Arrays.asList(formProviders) + ")");
    }

    if (formProviders.length == 0 || formProviders[0] == null) {
      return new PhpInterpreterConfigurationForm(project, config);
    }

    return formProviders[0].create(project, config);
  }

  public abstract PhpInterpreterConfigurationForm create(@NotNull Project project, @NotNull PhpInterpreterBasedConfig config);
}
