package com.jetbrains.php.tools.quality.laravelPint

/**
 * Reset step: shows the stored ruleset in the panel's combo box, "laravel" when none is stored.
 */
internal class RulesetResetter(
  private val panel: LaravelPintOptionsPanel, private val configuration: LaravelPintOptionsConfiguration
) : () -> Unit {
  override fun invoke() {
    panel.rulesetComboBox.item = configuration.ruleset.ifEmpty { "laravel" }
  }
}
