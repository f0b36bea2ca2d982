/*
 * Defines a test framework settings page: implementations supply the configuration and the last
 * detected version. The default methods take the display name and help topic from the
 * configuration's framework type, and the description from its project-level flag.
 */
package com.jetbrains.php.testFramework.ui;

import com.intellij.openapi.options.Configurable;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.ui.PhpConfigurableWithDescription;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpTestFrameworkConfigurableForm<C extends PhpTestFrameworkConfiguration> extends PhpConfigurableWithDescription,
                                                                                                   Configurable {
  @Override
  default @Nls String getDisplayName() {
    return getConfiguration().getFrameworkType().getDisplayName();
  }

  @Override
  default @Nullable String getHelpTopic() {
    return getConfiguration().getFrameworkType().getHelpTopic();
  }

  @NotNull
  C getConfiguration();

  @Nullable
  String getLastDetectedVersion();

  @Override
  default @Nullable String getDescription() {
    // Only project-level configurations get a description from the bundle; every other
    // configuration returns null.
    return getConfiguration().isProjectLevel()
           ? PhpBundle.message("php.test.framework.project.level")
           : null;
  }
}
