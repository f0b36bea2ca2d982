/*
 * Offers the Composer project generator to the new-project wizard under the Other group.
 */
package com.jetbrains.php.composer;

import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.platform.ProjectTemplate;
import com.intellij.platform.ProjectTemplatesFactory;

import org.jetbrains.annotations.NotNull;

public class ComposerTemplatesFactory extends ProjectTemplatesFactory {
  @NotNull
  @Override
  public String[] getGroups() {
    return new String[]{"Other"};
  }

  @NotNull
  @Override
  public ProjectTemplate[] createTemplates(String group, WizardContext context) {
    // The group and context are ignored, and each call returns one new generator.
    return new ProjectTemplate[]{new ComposerProjectGenerator()};
  }
}
