/*
 * Callback that copies the configured pint.json path into the panel's text field, replacing
 * whatever is shown.
 */
package com.jetbrains.php.tools.quality.laravelPint

internal class PintJsonPathSetter(
  private val panel: LaravelPintOptionsPanel,
  private val configuration: LaravelPintOptionsConfiguration
) : () -> Unit {
  override fun invoke() {
    panel.pintJsonTextField.text = configuration.pintJsonPath
  }
}
