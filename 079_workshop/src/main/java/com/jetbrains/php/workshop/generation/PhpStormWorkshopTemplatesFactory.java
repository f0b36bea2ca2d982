/*
 * Registers the workshop generator as a project template in the "PHP" group of the new-project
 * wizard.
 */
package com.jetbrains.php.workshop.generation;

import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.platform.ProjectTemplate;
import com.intellij.platform.ProjectTemplatesFactory;

import icons.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpStormWorkshopTemplatesFactory extends ProjectTemplatesFactory {
  public static final String PHP_PROJECT_TEMPLATE_GROUP = "PHP";

  @NotNull
  @Override
  public String[] getGroups() {
    return new String[]{PHP_PROJECT_TEMPLATE_GROUP};
  }

  @Override
  public Icon getGroupIcon(String group) {
    return PhpIcons.PhpProject;
  }

  @NotNull
  @Override
  public ProjectTemplate[] createTemplates(@Nullable String group, WizardContext context) {
    // The group argument is ignored: every call returns one new generator.
    return new ProjectTemplate[] {
        new PhpStormWorkshopGenerator()
    };
  }
}
