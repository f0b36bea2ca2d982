package com.jetbrains.php.testFramework;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.List;

/**
 * A PHP test framework (PHPUnit, Behat, Codeception, ...), registered as an extension and found by
 * its ID. Its configurations come from its factories: by default one for a local installation and
 * one per interpreter, both decorated by {@link #getDecorator()}.
 */
public abstract class PhpTestFrameworkType implements Comparable<PhpTestFrameworkType> {
  public static final ExtensionPointName<PhpTestFrameworkType> EP_NAME = ExtensionPointName.create("com.jetbrains.php.testFrameworkType");

  public static PhpTestFrameworkType @NotNull [] getTestFrameworkTypes() {
    return EP_NAME.getExtensions();
  }

  /** The registered framework with this ID; fails when none is registered under it. */
  public static @NotNull PhpTestFrameworkType getTestFrameworkType(@NotNull String id) {
    for (PhpTestFrameworkType type : getTestFrameworkTypes()) {
      if (type.getID().equals(id)) {
        return type;
      }
    }
    throw new PhpInvalidTestFrameworkException("Unknown test framework '" + id + "'");
  }

  public abstract @NotNull @Nls String getDisplayName();

  public abstract @NotNull Icon getIcon();

  /** The key that settings are stored under; the display name unless a framework localizes it. */
  public @NotNull String getID() {
    return getDisplayName();
  }

  public @Nullable String getHelpTopic() {
    return null;
  }

  public @Nullable PhpTestFrameworkFormDecorator getDecorator() {
    return null;
  }

  public @NotNull List<PhpTestFrameworkConfigurationFactory> getFactories() {
    PhpTestFrameworkFormDecorator decorator = getDecorator();
    return List.of(new PhpTestFrameworkLocalFactory(this, decorator), new PhpTestFrameworkBySdkFactory(this, decorator));
  }

  public @NotNull PhpTestDescriptor getDescriptor() {
    return PhpTestDescriptor.EMPTY;
  }

  /** Composer packages whose presence means the framework is installed. */
  public String @NotNull [] getComposerPackageNames() {
    return new String[0];
  }

  /** Called when the framework is switched on or off for the project. */
  public void onEnable(@NotNull Project project, boolean enable) {
  }

  @Override
  public int compareTo(@NotNull PhpTestFrameworkType o) {
    return getID().compareTo(o.getID());
  }
}
