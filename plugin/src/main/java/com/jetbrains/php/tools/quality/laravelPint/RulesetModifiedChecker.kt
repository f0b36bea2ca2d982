/*
 * Reports whether the ruleset selected in the panel differs from the one stored in the
 * configuration.
 */
package com.jetbrains.php.tools.quality.laravelPint

internal class RulesetModifiedChecker(
  private val configuration: LaravelPintOptionsConfiguration, private val panel: LaravelPintOptionsPanel
) : () -> Boolean {
  override fun invoke(): Boolean {
    if (!configuration.ruleset.isEmpty())
      return panel.rulesetComboBox.item != configuration.ruleset

    // An empty stored ruleset counts as "laravel", so selecting "laravel" is no change; any other
    // selection differs from the empty value.
    return if (panel.rulesetComboBox.getItem() != "laravel") {
      panel.rulesetComboBox.item != configuration.ruleset
    }
    else {
      false
    }
  }
}
