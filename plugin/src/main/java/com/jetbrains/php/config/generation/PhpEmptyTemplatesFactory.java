/*
 * Supplies the project wizard with a single template group, and answers every group name it is
 * asked about with the PHP icon and one empty-project template.
 */
package com.jetbrains.php.config.generation;

import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.platform.ProjectTemplate;
import com.intellij.platform.ProjectTemplatesFactory;

import icons.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpEmptyTemplatesFactory extends ProjectTemplatesFactory {

  public static final String PHP_PROJECT_TEMPLATE_GROUP = "PHP";

  @NotNull
  public String[] getGroups() {
    return new String[] {
      PHP_PROJECT_TEMPLATE_GROUP
    };
  }

  public Icon getGroupIcon(String group) {
    return PhpIcons.Php_icon;
  }

  @NotNull
  public ProjectTemplate[] createTemplates(String group, WizardContext context) {
    // The group and context arguments are ignored, and a new generator is built on each call.
    return new ProjectTemplate[] {
      new PhpEmptyProjectGenerator()
    };
  }
}
