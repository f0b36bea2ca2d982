/*
 * Builds the generate-PHPDoc checkbox row. CheckBoxSelectedInitializer sets its starting state
 * from the provider, GeneratePhpDocActionListener writes each toggle back, and focusIfEmpty gives
 * it focus only when nothing has claimed focus yet. The caller owns the mutable BooleanRef, so the
 * claim persists after this call returns.
 */
package com.jetbrains.php.refactoring.extractMethod.inplace

import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.actionListener
import com.jetbrains.php.PhpBundle
import javax.swing.JComponent
import kotlin.jvm.internal.Ref

internal class GeneratePhpDocRowBuilder(private val provider: PhpExtractMethodPopupProvider, private val hasFocusedElement: Ref.BooleanRef) :
    (Row) -> Unit {
    override fun invoke(row: Row) {
        row.checkBox(PhpBundle.message("PhpExtractMethodDialog.generate.php.doc.inplace"))
            .applyToComponent(CheckBoxSelectedInitializer(provider))
            .actionListener(GeneratePhpDocActionListener(provider)).focusIfEmpty(hasFocusedElement)
    }
}

// Focuses the cell unless another element of the panel has already been focused
private fun <T : JComponent> Cell<T>.focusIfEmpty(hasFocusedElement: Ref.BooleanRef) {
    if (!hasFocusedElement.element) {
        focused()
        // Setting the flag after focusing makes every later call with the same ref skip, so at
        // most one cell gets focus.
        hasFocusedElement.element = true
    }
}
