/*
 * Registers a single "PHP" group in the new-project wizard, gives it the PHP icon and fills it
 * with one template, the empty PHP project generator.
 */
package com.jetbrains.php.config.generation;

import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.platform.ProjectTemplate;
import com.intellij.platform.ProjectTemplatesFactory;

import icons.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpEmptyTemplatesFactory extends ProjectTemplatesFactory {
  public static final String PHP_PROJECT_TEMPLATE_GROUP = "PHP";

  @NotNull
  @Override
  public String[] getGroups() {
    return new String[]{PHP_PROJECT_TEMPLATE_GROUP};
  }

  @Override
  public Icon getGroupIcon(String group) {
    return PhpIcons.Php_icon;
  }

  @NotNull
  @Override
  public ProjectTemplate[] createTemplates(@Nullable String group, WizardContext context) {
    // The group argument is not read, so any group, null included, gets a list with one fresh
    // generator.
    return new ProjectTemplate[]{new PhpEmptyProjectGenerator()};
  }
}
