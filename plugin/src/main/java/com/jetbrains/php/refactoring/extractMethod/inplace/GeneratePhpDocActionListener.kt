/*
 * Runs when the generate-PHPDoc checkbox is toggled: copies its selection into the provider's
 * generatePhpDoc flag, then notifies the provider's changeListener.
 */
package com.jetbrains.php.refactoring.extractMethod.inplace

import com.intellij.ui.components.JBCheckBox
import java.awt.event.ActionEvent

internal class GeneratePhpDocActionListener(private val provider: PhpExtractMethodPopupProvider) : (ActionEvent, JBCheckBox) -> Unit {
    override fun invoke(event: ActionEvent, checkBox: JBCheckBox) {
        with(provider) {
            generatePhpDoc = checkBox.isSelected
            changeListener()
        }
    }
}
