/*
 * Checks that QualityToolCodeStyleSettingsModifier may not override a fresh TestProject's code
 * style. It may once the external formatter is set to the second ExternalFormatter constant, and
 * may not again after its disabling function runs.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.phing.TestProject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QualityToolCodeStyleSettingsModifierTest {
  @Test
  void overridesTheCodeStyleOnlyWhileAnExternalFormatterIsChosenAndItsDisablingFunctionUnchoosesIt() {
    Project project = new TestProject();
    QualityToolCodeStyleSettingsModifier modifier = new QualityToolCodeStyleSettingsModifier();
    QualityToolsExternalFormatterConfiguration configuration = QualityToolsExternalFormatterConfiguration.getInstance(project);
    assertFalse(modifier.mayOverrideSettingsOf(project));
    configuration.setExternalFormatter(QualityToolsExternalFormatterConfiguration.ExternalFormatter.values()[1]);
    assertTrue(modifier.mayOverrideSettingsOf(project));
    // Passing null is enough for the disabling function to take effect here.
    modifier.getDisablingFunction(project).accept(null);
    assertFalse(modifier.mayOverrideSettingsOf(project));
  }
}
