/*
 * Builds the Laravel Pint settings form and binds each control to the project's
 * LaravelPintOptionsConfiguration. A Kotlin UI DSL panel holds four rows: an uncommitted-files
 * checkbox, a pint.json path field, a ruleset combo box and rate-limit controls. Each row
 * registers apply, reset and modified callbacks against the same configuration object. The
 * overridden isModified, apply and reset methods forward to the DialogPanel, which runs those
 * callbacks row by row.
 */
package com.jetbrains.php.tools.quality.laravelPint

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.php.PhpBundle.message
import com.jetbrains.php.tools.quality.QualityToolsOptionsPanel
import com.jetbrains.php.tools.quality.ui.QualityToolRateLimitPanel
import com.jetbrains.php.tools.quality.ui.QualityToolRateLimitUI
import com.jetbrains.php.ui.PhpUiUtil
import javax.swing.JPanel

class LaravelPintOptionsPanel(
    project: Project,
    validate: Runnable,
) : QualityToolsOptionsPanel(project, validate, LaravelPintQualityToolType.INSTANCE) {
    /**
     * Built once in init; every overridden settings method delegates to it, so controls never
     * write to the configuration outside apply.
     */
    private var mainPanel: DialogPanel
    private lateinit var onlyUncommitedFilesCheckBox: JBCheckBox
    internal lateinit var pintJsonTextField: TextFieldWithBrowseButton
    internal lateinit var rulesetComboBox: ComboBox<String>
    private val rateLimitPanel = QualityToolRateLimitPanel()

    init {
        val configuration = LaravelPintOptionsConfiguration.getInstance(project)
        // Configured before the panel is built, so the rate-limit cell below already shows the
        // default UI.
        rateLimitPanel.configure(QualityToolRateLimitUI.DEFAULT_UI)

        mainPanel = panel {
            // 'only reformat uncommited' checkbox
            row {
                // The component is captured so the callbacks can read its current state when the
                // panel runs them.
                onlyUncommitedFilesCheckBox = checkBox(message("quality.tool.laravel.pint.reformat.only.uncommitted.files"))
                    .onApply {
                        configuration.isReformatOnlyUncommittedFiles = onlyUncommitedFilesCheckBox.isSelected
                    }
                    .onReset {
                        onlyUncommitedFilesCheckBox.isSelected = configuration.isReformatOnlyUncommittedFiles
                    }
                    .onIsModified {
                        onlyUncommitedFilesCheckBox.isSelected != configuration.isReformatOnlyUncommittedFiles
                    }
                    .component
            }

            // 'pint.json path' field
            row {
                label(message("quality.tool.laravel.pint.json.path"))
                pintJsonTextField = textFieldWithBrowseButton()
                    .onApply {
                        val pintJsonText = pintJsonTextField.text
                        // An empty text passes and is saved, clearing the path; a value such as
                        // "rules.txt" shows an error balloon and returns early, leaving the stored
                        // path unchanged.
                        if (pintJsonText.isNotEmpty() && !pintJsonText.endsWith(".json")) {
                            val message = message("quality.tool.laravel.pint.should.be.json.file")
                            PhpUiUtil.showBalloon(message, MessageType.ERROR, pintJsonTextField)
                            return@onApply
                        }
                        configuration.setPintJsonPath(pintJsonTextField.text)
                    }
                    .onReset {
                        // A stored null path is shown as an empty field.
                        pintJsonTextField.text = configuration.pintJsonPath ?: ""
                    }
                    .onIsModified {
                        pintJsonTextField.text != configuration.pintJsonPath
                    }
                    .component
            }

            // 'ruleset' field
            row {
                label(message("quality.tool.laravel.pint.ruleset"))
                // The selected label is stored as given, so "defined in pint.json" reaches the
                // configuration as that exact string.
                rulesetComboBox = comboBox(listOf("laravel", "symfony", "psr12", "defined in pint.json"))
                    .onApply {
                        configuration.setRuleset(rulesetComboBox.item)
                    }
                    .onReset {
                        rulesetComboBox.item = configuration.getRuleset()
                    }
                    .onIsModified {
                        rulesetComboBox.item != configuration.getRuleset()
                    }
                    .component
            }

            // rate limit settings
            row {
                // Applies, resets and compares against the settings object returned by
                // getRateLimitSettings, so changes are written into that object rather than passed
                // to a setter.
                cell(rateLimitPanel)
                    .onApply { rateLimitPanel.applyTo(configuration.getRateLimitSettings()) }
                    .onReset { rateLimitPanel.reset(configuration.getRateLimitSettings()) }
                    .onIsModified { rateLimitPanel.isModified(configuration.getRateLimitSettings()) }
            }.topGap(TopGap.MEDIUM)
        }
    }

    override fun getOptionsPanel(): JPanel = mainPanel

    /**
     * True when any row's onIsModified callback reports a difference.
     */
    override fun isModified(): Boolean = mainPanel.isModified

    /**
     * Runs each row's onApply; a rejected pint.json path is skipped while the other rows still
     * save.
     */
    override fun apply() = mainPanel.apply()

    override fun reset() = mainPanel.reset()

    fun getDisplayName(): String = message("quality.tool.laravel.pint")
}
