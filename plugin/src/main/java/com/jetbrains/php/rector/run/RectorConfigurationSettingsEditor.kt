package com.jetbrains.php.rector.run

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.textFieldWithBrowseButton
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.php.rector.RectorBundle
import javax.swing.JPanel

/**
 * Settings editor for a Rector run configuration. The field values are seeded from the options
 * object passed to the constructor.
 */
class RectorConfigurationSettingsEditor(private val project: Project, private val options: RectorRunConfigurationOptions) :
    SettingsEditor<RectorRunConfiguration>() {

    private val dirToProcess = textFieldWithBrowseButton(
        project,
        FileChooserDescriptorFactory.createSingleFileOrFolderDescriptor().withTitle(RectorBundle.message("rector.dir.selector.title"))
    ) { ParametersListUtil.join(listOf(it.path)) }.apply {
        if (options.pathsToProcess.isNotEmpty()) {
            // Paths are shown space-separated. A path that itself contains a space is quoted, so it
            // stays one path on apply.
            text = ParametersListUtil.join(options.pathsToProcess)
        } else {
            // When no paths are stored, the field falls back to the project directory, or stays
            // empty if that directory cannot be guessed.
            text = ParametersListUtil.join(listOfNotNull(ProjectUtil.guessProjectDir(project)?.path))
        }
    }

    private val rectorConfigPath = textFieldWithBrowseButton(
        project,
        FileChooserDescriptorFactory.createSingleFileOrFolderDescriptor().withTitle(RectorBundle.message("rector.config.selector.title"))
    ).apply {
        text = options.rectorConfigPath ?: ""
    }

    private val additionalArgs = JBTextField(options.additionalOptions ?: "")

    private val mainPanel = panel {
        row(RectorBundle.message("rector.dir.to.process.field")) {
            cell(dirToProcess).align(AlignX.FILL)
        }

        row(RectorBundle.message("rector.config.path.field")) {
            cell(rectorConfigPath).align(AlignX.FILL)
        }

        row(RectorBundle.message("rector.additional.args.field")) {
            cell(additionalArgs).align(AlignX.FILL)
        }

        row(RectorBundle.message("rector.hardcoded.args.field")) {
            // These flags are shown read-only; they are not in the editable fields and are not
            // written to the options.
            cell(JBTextField("--output-format=json --dry-run").apply {
                isEditable = false
                isFocusable = false
            }).align(AlignX.FILL)
        }
    }

    override fun resetEditorFrom(s: RectorRunConfiguration) {
        // This reads s.options. Empty paths give an empty field
        // here, not the project directory.
        dirToProcess.text = if (s.options.pathsToProcess.isNotEmpty()) {
            ParametersListUtil.join(s.options.pathsToProcess)
        } else {
            ""
        }
        rectorConfigPath.text = s.options.rectorConfigPath ?: ""
        additionalArgs.text = s.options.additionalOptions ?: ""
    }

    override fun applyEditorTo(s: RectorRunConfiguration) {
        // Paths are split at spaces outside quotes; a blank field yields an empty list.
        s.options.pathsToProcess = ParametersListUtil.parse(dirToProcess.text).toMutableList()
        s.options.additionalOptions = additionalArgs.text
        s.options.rectorConfigPath = rectorConfigPath.text
    }

    override fun createEditor(): JPanel {
        return mainPanel
    }
}
