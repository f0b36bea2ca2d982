/*
 * Shows four debugger option checkboxes in a collapsible group and keeps them in sync with two
 * settings states. Three boxes map to flags in the project-level state and one maps to a flag in
 * the application-level state. The host calls reset to load the flags into the boxes, isModified
 * to detect edits, and apply to write the boxes back.
 */
package com.jetbrains.php.debug

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.php.PhpBundle
import javax.swing.JCheckBox

class PhpDebugAdvancedConfigurationsPanel {
  @JvmField
  val panel: DialogPanel = panel {
    collapsibleGroup(PhpBundle.message("framework.composer.add.dependency.settings.title")) {
      row { checkBox(PhpBundle.message("PhpDebugConfigurable.detect.path.mappings.from.deployment")).also { myDetectPathMappingsFromCheckBox = it.component } };
      row { checkBox(PhpBundle.message("PhpDebugConfigurable.notify.session.stopped.without.pause")).also { myNotifyIfSessionIsStoppedCheckBox = it.component } };
      row { checkBox(PhpBundle.message("PhpDebugConfigurable.pass.required.configuration.options")).also { myPassConfigurationOptionsCheckBox = it.component } };
      row { checkBox(PhpBundle.message("PhpDebugConfigurable.notify.resolved.breakpoint")).also { myXdebugNotifyResolvedBreakpointsCheckBox = it.component } };
    }
  }

  private lateinit var myDetectPathMappingsFromCheckBox: JCheckBox
  private lateinit var myPassConfigurationOptionsCheckBox: JBCheckBox
  private lateinit var myNotifyIfSessionIsStoppedCheckBox: JBCheckBox
  private lateinit var myXdebugNotifyResolvedBreakpointsCheckBox: JBCheckBox

  /**
   * Compares each box with its flag and stops at the first difference. For example, if the project
   * flag is true and its box is cleared, the result is true without checking the remaining boxes.
   */
  fun isModified(state: PhpProjectDebugConfiguration.State, appState: PhpApplicationDebugConfiguration.State): Boolean {
    return state.isDetectPathMappingsFromDeploymentConfigurations != myDetectPathMappingsFromCheckBox.isSelected ||
           state.isLocalPassConfigurationOptions != myPassConfigurationOptionsCheckBox.isSelected ||
           state.isNotifyIfSessionWasFinishedWithoutBeingPaused != myNotifyIfSessionIsStoppedCheckBox.isSelected ||
           appState.isXdebugNotifyAboutResolvedBreakpoints != myXdebugNotifyResolvedBreakpointsCheckBox.isSelected
  }

  /**
   * Writes the boxes to the same four flags that isModified compares, so isModified returns false
   * right after apply.
   */
  fun apply(state: PhpProjectDebugConfiguration.State, appState: PhpApplicationDebugConfiguration.State) {
    state.isDetectPathMappingsFromDeploymentConfigurations = myDetectPathMappingsFromCheckBox.isSelected
    state.isLocalPassConfigurationOptions = myPassConfigurationOptionsCheckBox.isSelected
    state.isNotifyIfSessionWasFinishedWithoutBeingPaused = myNotifyIfSessionIsStoppedCheckBox.isSelected
    appState.isXdebugNotifyAboutResolvedBreakpoints = myXdebugNotifyResolvedBreakpointsCheckBox.isSelected
  }

  /**
   * Copies the opposite way to apply, so reset followed by isModified with the same states returns
   * false.
   */
  fun reset(state: PhpProjectDebugConfiguration.State, appState: PhpApplicationDebugConfiguration.State) {
    myDetectPathMappingsFromCheckBox.isSelected = state.isDetectPathMappingsFromDeploymentConfigurations
    myPassConfigurationOptionsCheckBox.isSelected = state.isLocalPassConfigurationOptions
    myNotifyIfSessionIsStoppedCheckBox.isSelected = state.isNotifyIfSessionWasFinishedWithoutBeingPaused
    myXdebugNotifyResolvedBreakpointsCheckBox.isSelected = appState.isXdebugNotifyAboutResolvedBreakpoints
  }
}
