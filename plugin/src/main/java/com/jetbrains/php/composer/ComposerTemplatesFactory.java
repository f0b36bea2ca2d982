/*
 * Adds one "PHP" template group to the new-project wizard and shows the PHP icon for any group
 * name. On each call it builds a new array holding a single Composer project generator, whatever
 * group and context are passed.
 */
package com.jetbrains.php.composer;

import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.platform.ProjectTemplate;
import com.intellij.platform.ProjectTemplatesFactory;

import icons.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerTemplatesFactory extends ProjectTemplatesFactory {

  public static final String PHP_PROJECT_TEMPLATE_GROUP = "PHP";

  @Override
  public @NotNull String @NotNull [] getGroups() {
    return new String[]{PHP_PROJECT_TEMPLATE_GROUP};
  }

  @Override
  public Icon getGroupIcon(String group) {
    return PhpIcons.Php_icon;
  }

  @Override
  public @NotNull ProjectTemplate @NotNull [] createTemplates(@Nullable String group, WizardContext context) {
    return new ProjectTemplate[] {new ComposerProjectGenerator()};
  }
}
