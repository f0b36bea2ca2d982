/*
 * Fills a UI DSL row with a localized notice that no frameworks are installed.
 */
package com.jetbrains.php.frameworks

import com.intellij.ui.dsl.builder.Row
import com.jetbrains.php.PhpBundle

internal object NoneInstalledText : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.text(PhpBundle.message("frameworks.settings.none.installed"))
  }
}
