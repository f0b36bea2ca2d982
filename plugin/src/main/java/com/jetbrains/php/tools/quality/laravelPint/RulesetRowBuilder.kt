/*
 * Builds the ruleset settings row: a label plus a combo box offering three presets, with apply,
 * reset and modified callbacks that tie the box to the configuration.
 */
package com.jetbrains.php.tools.quality.laravelPint

import com.intellij.ui.dsl.builder.Row
import com.jetbrains.php.PhpBundle

internal class RulesetRowBuilder(
  private val panel: LaravelPintOptionsPanel, private val configuration: LaravelPintOptionsConfiguration
) : (Row) -> Unit {
  override fun invoke(row: Row) {
    val ruleset = PhpBundle.message("quality.tool.laravel.pint.ruleset")
    row.label(ruleset)
    // The created combo box is stored on the panel, where RulesetModifiedChecker reads its
    // selection when the settings check for changes.
    panel.rulesetComboBox = row.comboBox(
      listOf(
        "laravel", "symfony", "psr12"
      )
    ).onApply(RulesetApplier(configuration, panel)).onReset(RulesetResetter(panel, configuration))
      .onIsModified(RulesetModifiedChecker(configuration, panel)).component
  }
}
