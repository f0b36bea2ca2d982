/*
 * Describes Behat as a PHP test framework for the settings UI. A localized display name also
 * serves as the key for looking up the registered instance. The type supplies an icon and a help
 * topic. Its form decorator offers a download location and attaches the Behat version detector to
 * the settings form.
 */
package com.jetbrains.php.behat;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.behat.version.BehatVersionDetector;
import com.jetbrains.php.testFramework.PhpTestFrameworkFormDecorator;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBaseConfigurableForm;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurableForm;

import icons.BehatIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BehatFrameworkType extends PhpTestFrameworkType {

  private static final String HELP_TOPIC = "reference.webide.settings.project.settings.php.behat";

  private static final String GET_BEHAT_PHAR_URL = "https://github.com/Behat/Behat/releases";

  /**
   * The same localized string is the display name and the key passed to getTestFrameworkType.
   */
  private static final String ID = BehatBundle.message("php.behat.run.display.name");

  @NotNull
  public static PhpTestFrameworkType getInstance() {
    final PhpTestFrameworkType testFrameworkType = getTestFrameworkType(ID);

    return testFrameworkType;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return ID;
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return BehatIcons.Behat;
  }

  @Override
  @Nullable
  public String getHelpTopic() {
    return HELP_TOPIC;
  }

  @Override
  @Nullable
  public PhpTestFrameworkFormDecorator getDecorator() {
    // Each call returns a new decorator that carries the download location.
    return new PhpTestFrameworkFormDecorator.PhpDownloadableTestFormDecorator(GET_BEHAT_PHAR_URL) {
      @NotNull
      @Override
      public PhpTestFrameworkConfigurableForm decorate(
        Project project, @NotNull PhpTestFrameworkBaseConfigurableForm form) {
        // The Behat version detector is installed on the form before the base decorator processes
        // it.
        form.setVersionDetector(BehatVersionDetector.getInstance());

        return super.decorate(project, form);
      }
    };
  }
}
