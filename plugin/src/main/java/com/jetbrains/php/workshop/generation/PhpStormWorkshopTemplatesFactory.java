/*
 * Offers the workshop generator as a project template in a single "PHP" group of the new-project
 * wizard, with the PHP project icon for that group.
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

  @Override
  @NotNull
  public String[] getGroups() {
    return new String[]{PHP_PROJECT_TEMPLATE_GROUP};
  }

  @Override
  public Icon getGroupIcon(String group) {
    // Returns the same icon whatever group name is passed.
    return PhpIcons.PhpProject;
  }

  @Override
  @NotNull
  public ProjectTemplate[] createTemplates(@Nullable final String group, final WizardContext context) {
    // Both group and context are ignored, so each call yields one new PhpStormWorkshopGenerator
    // for any group.
    return new ProjectTemplate[]{new PhpStormWorkshopGenerator()};
  }
}
