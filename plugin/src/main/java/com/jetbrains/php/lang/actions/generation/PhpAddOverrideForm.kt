/*
 * Builds a one-row Swing panel holding a single checkbox; init seeds the checkbox state, and
 * isAddOverride reads the user's choice back.
 */
package com.jetbrains.php.lang.actions.generation

import com.intellij.openapi.Disposable
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.php.PhpBundle
import javax.swing.JPanel

class PhpAddOverrideForm : Disposable {
    /**
     * Assigned inside the panel builder below, which runs during construction, so it is set before
     * init or isAddOverride can be called.
     */
    private lateinit var addOverrideBox: JBCheckBox

    private val topPanel = panel {
        row {
            addOverrideBox = checkBox(PhpBundle.message("checkbox.add.override")).component
        }
    }

    fun init(addOverride: Boolean) {
        addOverrideBox.isSelected = addOverride
    }

    fun isAddOverride(): Boolean {
        return addOverrideBox.isSelected
    }

    fun getTopPanel(): JPanel {
        return topPanel
    }

    override fun dispose() {
    }
}
