package com.jetbrains.php.refactoring.extractMethod.inplace

import java.awt.event.ActionEvent

/**
 * The click on the "more options" link: opens the full dialog. The click has no action event, so
 * null is passed.
 */
internal class MoreOptionsLinkAction(private val provider: PhpExtractMethodPopupProvider) : (ActionEvent) -> Unit {
    override fun invoke(event: ActionEvent) {
        provider.showDialogAction(null)
    }
}
