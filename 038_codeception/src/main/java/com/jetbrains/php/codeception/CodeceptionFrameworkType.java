/*
 * Registers Codeception as a PHP test framework type, supplying its display name, icon, help
 * topic, settings-form decoration and test descriptor. The localized display name also serves as
 * the lookup id in getInstance, so the two stay equal. The settings-form decorator attaches a
 * version detector that runs the Codeception executable with fixed flags. It then applies the
 * inherited download-capable decoration.
 */
package com.jetbrains.php.codeception;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.testFramework.PhpTestDescriptor;
import com.jetbrains.php.testFramework.PhpTestFrameworkFormDecorator;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;
import com.jetbrains.php.testFramework.run.PhpTestFrameworkDefaultVersionDetector;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBaseConfigurableForm;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurableForm;

import icons.CodeceptionIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodeceptionFrameworkType extends PhpTestFrameworkType {

  /**
   * Read from the message bundle once, when the class loads, and used both as the display name and
   * as the registry key.
   */
  private static final String ID = CodeceptionBundle.message("codeception.configurable.component.display.name");
  private static final String HELP_TOPIC = "reference.webide.settings.project.settings.php.codeception";
  public static final PhpTestFrameworkDefaultVersionDetector VERSION_DETECTOR =
    new PhpTestFrameworkDefaultVersionDetector(new String[]{"--no-ansi", "--no-interaction", "--version"}, ID,"Codeception");
  private static final String DOWNLOAD_LINK = "http://codeception.com/builds";

  @NotNull
  public static PhpTestFrameworkType getInstance() {
    // Looks up the registered framework type by ID and returns the result as is, without a null
    // check.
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
    return CodeceptionIcons.Codeception;
  }

  @Nullable
  public String getHelpTopic() {
    return HELP_TOPIC;
  }

  @Nullable
  public PhpTestFrameworkFormDecorator getDecorator() {
    // A new decorator is built on each call.
    return new PhpTestFrameworkFormDecorator.PhpDownloadableTestFormDecorator(DOWNLOAD_LINK) {
      @NotNull
      @Override
      public PhpTestFrameworkConfigurableForm decorate(Project project, @NotNull PhpTestFrameworkBaseConfigurableForm form) {
        // The detector is set before super.decorate runs, so the form it returns already carries
        // the detector.
        form.setVersionDetector(VERSION_DETECTOR);

        return super.decorate(project, form);
      }
    };
  }

  @NotNull
  public PhpTestDescriptor getDescriptor() {
    return CodeceptionTestDescriptor.INSTANCE;
  }
}
