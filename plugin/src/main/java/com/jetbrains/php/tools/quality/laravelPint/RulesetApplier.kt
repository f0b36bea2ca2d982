package com.jetbrains.php.tools.quality.laravelPint

/**
 * Apply step: stores the ruleset chosen in the panel's combo box.
 */
internal class RulesetApplier(
  private val configuration: LaravelPintOptionsConfiguration, private val panel: LaravelPintOptionsPanel
) : () -> Unit {
  override fun invoke() {
    configuration.ruleset = panel.rulesetComboBox.item
  }
}
