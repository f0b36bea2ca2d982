/*
 * Registers PhpSpec as a PHP test framework type whose localized display name also serves as its
 * lookup key in getInstance. It supplies the icon, help topic, test descriptor and a settings form
 * decorator. The decorator gives every form the shared version detector and, for local
 * configurations only, adds a panel that lists spec prefixes.
 */
package com.jetbrains.php.phpspec;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.library.PhpIncludePathManager;
import com.jetbrains.php.testFramework.PhpTestDescriptor;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkFormDecorator;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;
import com.jetbrains.php.testFramework.run.PhpTestFrameworkDefaultVersionDetector;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBaseConfigurableForm;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurableForm;

import icons.PhpspecIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSpecFrameworkType extends PhpTestFrameworkType {
  /**
   * The localized display name doubles as the framework identifier, so changing the message text
   * changes the key used by getInstance and passed to the version detector.
   */
  private static final String ID = PhpSpecBundle.message("php.phpspec.run.display.name");
  private static final String HELP_TOPIC = "reference.webide.settings.project.settings.php.phpspec";
  private static final String DOWNLOAD_LINK = "https://github.com/phpspec/phpspec/releases";

  /**
   * The argument array disables ANSI output and interactive prompts and asks for the version; this
   * one detector instance is attached to every decorated form.
   */
  public static final PhpTestFrameworkDefaultVersionDetector VERSION_DETECTOR =
    new PhpTestFrameworkDefaultVersionDetector(new String[]{"--no-ansi", "--no-interaction", "--version"}, ID, "PhpSpec");

  public static @NotNull PhpTestFrameworkType getInstance() {
    return getTestFrameworkType(ID);
  }

  @Override
  public @NotNull String getDisplayName() {
    return ID;
  }

  @Override
  public @NotNull Icon getIcon() {
    return PhpspecIcons.Phpspec;
  }

  @Nullable
  @Override
  public String getHelpTopic() {
    return HELP_TOPIC;
  }

  @Override
  public void onEnable(@NotNull final Project project, boolean enable) {
    // The include-path library update is deferred until the project leaves dumb mode; the enable
    // flag is not consulted, so disabling triggers the same refresh.
    DumbService.getInstance(project).runWhenSmart(() -> PhpIncludePathManager.getInstance(project).updateProjectLibrary(false));
  }

  @Nullable
  @Override
  public PhpTestFrameworkFormDecorator getDecorator() {
    return new PhpTestFrameworkFormDecorator.PhpDownloadableTestFormDecorator(DOWNLOAD_LINK) {
      @Override
      public @NotNull PhpTestFrameworkConfigurableForm decorate(Project project, @NotNull PhpTestFrameworkBaseConfigurableForm form) {
        PhpTestFrameworkConfiguration configuration = form.getConfiguration();

        // Only local configurations get the prefix panel, which resolves the configuration path as
        // a file of this project.
        if (configuration.isLocal()) {
          form.setAdditionalInfoComponent(new PhpSpecInfoComponent(project, form));
        }

        form.setVersionDetector(VERSION_DETECTOR);
        // The superclass decorator is built with the releases link and finishes the form after the
        // panel and detector are set.
        return super.decorate(project, form);
      }
    };
  }

  @NotNull
  @Override
  public PhpTestDescriptor getDescriptor() {
    return PhpSpecTestDescriptor.INSTANCE;
  }
}
