/*
 * Builds the "more options" row: a MoreOptionsLinkAction link styled by MoreOptionsConfigurer,
 * followed by a comment showing the first keyboard shortcut bound to the provider's extract-method
 * action.
 */
package com.jetbrains.php.refactoring.extractMethod.inplace

import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.php.PhpBundle

internal class MoreOptionsRowBuilder(private val provider: PhpExtractMethodPopupProvider) : (Row) -> Unit {
    override fun invoke(row: Row) {
        row.link(PhpBundle.message("extract.method.link.label.more.options"), MoreOptionsLinkAction(provider))
            .applyToComponent(MoreOptionsConfigurer())
        row.comment(
            KeymapUtil.getFirstKeyboardShortcutText(
                provider.ACTION_EXTRACT_METHOD
            )
        )
    }
}
