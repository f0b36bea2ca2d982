/*
 * Extension point through which plugins supply holders of test framework configurations for one
 * framework type. Through a holder, callers can list a project's configurations or remove all of
 * them.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class PhpTestFrameworkOldConfigHolder {
   private static final ExtensionPointName<PhpTestFrameworkOldConfigHolder> EP_NAME = ExtensionPointName.create("com.jetbrains.php.testFramework.phpTestOldConfigHolder");

  @NotNull
  public static PhpTestFrameworkOldConfigHolder[] getInstances() {
    // Returns every extension registered under EP_NAME.
    return EP_NAME.getExtensions();
  }

  @NotNull
  public abstract PhpTestFrameworkType getFrameworkType();
  public abstract List<PhpTestFrameworkConfiguration> getConfigurations(@NotNull Project project);
  public abstract void removeAllConfigurations(@NotNull Project project);
}
