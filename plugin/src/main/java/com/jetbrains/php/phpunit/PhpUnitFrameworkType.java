/*
 * Describes PHPUnit as a PHP test framework type: its id, display name, icon, help topic, test
 * descriptor and Composer package names. getInstance returns the instance registered under ID
 * instead of creating a new one, and getFactories returns the base class's factories unchanged.
 */
package com.jetbrains.php.phpunit;

import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.testFramework.PhpTestDescriptor;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfigurationFactory;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitFrameworkType extends PhpTestFrameworkType {
  @NonNls
  public static final String HELP_TOPIC = "reference.webide.settings.project.settings.php.phpunit";
  @NonNls public static final String ID = "PHPUnit";

  /**
   * Looks the type up by ID in the registered framework types, so callers get the shared instance.
   */
  public static @NotNull PhpTestFrameworkType getInstance() {
    return PhpTestFrameworkType.getTestFrameworkType(ID);
  }

  @Override
  public @NotNull @Nls String getDisplayName() {
    return PhpBundle.message("php.unit.local.run.display.name");
  }

  @Override
  public @NotNull String getID() {
    return ID;
  }

  @Override
  public @NotNull Icon getIcon() {
    return PhpIcons.PHPUNIT;
  }

  @Override
  public @Nullable String getHelpTopic() {
    return HELP_TOPIC;
  }

  @Override
  public @NotNull List<PhpTestFrameworkConfigurationFactory> getFactories() {
    // The loaders of this version make no factories (they load PhpUnitSettingsManager's entries), so
    // PHPUnit gets the local and by-interpreter factories every framework has.
    return super.getFactories();
  }

  @Override
  public @NotNull PhpTestDescriptor getDescriptor() {
    return PhpUnitTestDescriptor.INSTANCE;
  }

  /**
   * Two Composer package names are reported for PHPUnit: the framework package and the Symfony
   * bridge package.
   */
  @Override
  public String @NotNull [] getComposerPackageNames() {
    return new String[]{"phpunit/phpunit", "symfony/phpunit-bridge"};
  }
}
