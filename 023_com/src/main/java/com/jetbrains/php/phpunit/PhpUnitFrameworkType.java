/*
 * Describes PHPUnit as one of the IDE's PHP test framework types. Its localized display name also
 * serves as the ID that getInstance uses to look up the registered instance, and it supplies the
 * icon, help topic, configuration factories from PhpUnitSettingsLoader and the shared test
 * descriptor.
 */
package com.jetbrains.php.phpunit;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.testFramework.PhpTestDescriptor;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfigurationFactory;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitFrameworkType extends PhpTestFrameworkType {
  public static final String HELP_TOPIC = "reference.webide.settings.project.settings.php.phpunit";
  /**
   * The ID is the localized display name, so getInstance and getDisplayName both depend on this
   * one message.
   */
  public static final String ID = PhpBundle.message("php.unit.local.run.display.name");

  @NotNull
  public static PhpTestFrameworkType getInstance() {
    PhpTestFrameworkType testFrameworkType = PhpTestFrameworkType.getTestFrameworkType(ID);
    return testFrameworkType;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return ID;
  }

  @NotNull
  @Override
  public Icon getIcon() {
    return PhpIcons.PHPUNIT;
  }

  @Nullable
  @Override
  public String getHelpTopic() {
    return HELP_TOPIC;
  }

  @NotNull
  @Override
  public List<PhpTestFrameworkConfigurationFactory> getFactories() {
    // Copies the loader's instances into a new list on every call.
    return ContainerUtil.newArrayList(PhpUnitSettingsLoader.getInstances());
  }

  @NotNull
  @Override
  public PhpTestDescriptor getDescriptor() {
    return PhpUnitTestDescriptor.INSTANCE;
  }
}
