/*
 * Sets the checkbox's initial selection from the provider's generatePhpDoc flag when the row is
 * built.
 */
package com.jetbrains.php.refactoring.extractMethod.inplace

import com.intellij.ui.components.JBCheckBox

internal class CheckBoxSelectedInitializer(private val provider: PhpExtractMethodPopupProvider) : (JBCheckBox) -> Unit {
    override fun invoke(checkBox: JBCheckBox) {
        checkBox.isSelected = provider.generatePhpDoc
    }
}
