/*
 * Factory for the single local configuration of one test framework. It creates
 * PhpTestFrameworkConfigurationIml instances, builds their base settings form, and accepts only
 * configurations that report themselves as local. The display name is the framework's display name
 * followed by " Local"; the leading space in the constant supplies the separator, e.g. "Foo" gives
 * "Foo Local".
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBaseConfigurableForm;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurableForm;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestFrameworkLocalFactory extends PhpTestFrameworkConfigurationFactory<PhpTestFrameworkConfiguration> {
  private static final String LOCAL = " Local";
  private final String myPresentableName;

  public PhpTestFrameworkLocalFactory(@NotNull PhpTestFrameworkType frameworkType, @Nullable PhpTestFrameworkFormDecorator decorator) {
    super(frameworkType, decorator);
    myPresentableName = getTestFrameworkType().getDisplayName() + LOCAL;
  }

  @Override
  public boolean isSingleInstance() {
    return true;
  }

  @NotNull
  @Override
  public String getPresentableName() {
    return myPresentableName;
  }

  /**
   * Narrows the superclass check so that non-local configurations of the same framework type are
   * rejected.
   */
  @Override
  public boolean accepts(@NotNull PhpTestFrameworkConfiguration config) {
    return super.accepts(config) && config.isLocal();
  }

  @NotNull
  public PhpTestFrameworkConfigurableForm createBaseForm(@NotNull final Project project, @NotNull PhpTestFrameworkConfiguration config) {
    return new PhpTestFrameworkBaseConfigurableForm<>(project, myTestFrameworkType, config);
  }

  @Override
  public PhpTestFrameworkConfiguration createNewInstance(@NotNull Project project, @NotNull List<PhpTestFrameworkConfiguration> existingConfigurations) {
    return new PhpTestFrameworkConfigurationIml(myTestFrameworkType);
  }

  @Override
  public PhpTestFrameworkConfiguration createByInterpreter(@Nullable PhpInterpreter interpreter) {
    // A remote interpreter yields no local configuration. A null interpreter is treated like a
    // local one.
    if (interpreter != null && interpreter.isRemote()) {
      return null;
    }
    return new PhpTestFrameworkConfigurationIml(myTestFrameworkType);
  }
}
