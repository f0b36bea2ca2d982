package com.jetbrains.php.refactoring.extractMethod.inplace

import javax.swing.JLabel

/** Makes the "more options" link take focus, so Tab reaches it from the checkbox. */
internal class MoreOptionsConfigurer : (JLabel) -> Unit {
    override fun invoke(label: JLabel) {
        label.isFocusable = true
    }
}
