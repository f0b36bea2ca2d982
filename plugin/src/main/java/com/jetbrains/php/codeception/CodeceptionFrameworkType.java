/*
 * Registers Codeception as a PHP test framework type. A localized bundle message acts both as its
 * ID and as its display name. getInstance uses that ID to fetch the registered type from the
 * shared registry rather than creating one. The settings form is decorated with a download link
 * and a version detector that runs the executable with the flags listed. Test descriptions are
 * delegated to CodeceptionTestDescriptor.INSTANCE.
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
   * Because the ID is the display name, getInstance and getDisplayName always agree.
   */
  private static final String ID = CodeceptionBundle.message("codeception.configurable.component.display.name");
  private static final String HELP_TOPIC = "reference.webide.settings.project.settings.php.codeception";
  /**
   * The detector runs the executable with "--no-ansi --no-interaction --version" and reports
   * results under the framework ID.
   */
  public static final PhpTestFrameworkDefaultVersionDetector VERSION_DETECTOR =
    new PhpTestFrameworkDefaultVersionDetector(new String[]{"--no-ansi", "--no-interaction", "--version"},
                                               ID,
                                               "Codeception");
  private static final String DOWNLOAD_LINK = "https://codeception.com/builds";

  public static
  @NotNull
  PhpTestFrameworkType getInstance() {
    // Looks up the registered type by the same ID that getDisplayName returns.
    return PhpTestFrameworkType.getTestFrameworkType(ID);
  }

  @Override
  public @NotNull String getDisplayName() {
    return ID;
  }

  @Override
  public @NotNull Icon getIcon() {
    return CodeceptionIcons.Codeception;
  }

  @Nullable
  @Override
  public String getHelpTopic() {
    return HELP_TOPIC;
  }

  @Nullable
  @Override
  public PhpTestFrameworkFormDecorator getDecorator() {
    // A new decorator is built on each call, carrying the builds download link.
    return new PhpTestFrameworkFormDecorator.PhpDownloadableTestFormDecorator(DOWNLOAD_LINK) {

      @Override
      public @NotNull PhpTestFrameworkConfigurableForm decorate(Project project, @NotNull PhpTestFrameworkBaseConfigurableForm form) {
        // The version detector is set on the form before the base decoration runs on it.
        form.setVersionDetector(VERSION_DETECTOR);
        return super.decorate(project, form);
      }
    };
  }

  @Override
  public @NotNull PhpTestDescriptor getDescriptor() {
    return CodeceptionTestDescriptor.INSTANCE;
  }
}
