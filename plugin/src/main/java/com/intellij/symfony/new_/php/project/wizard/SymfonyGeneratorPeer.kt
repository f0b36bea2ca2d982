/*
 * Builds the settings panel for a Symfony new-project wizard step and keeps the user's choices in
 * one settings object, which getSettings returns. Construction starts a background fetch of
 * skeleton and demo package versions, and the results are later added to the two version combos on
 * the UI thread. The panel is built once and shared by buildUI and getComponent. A segmented
 * project-type selector decides which version combo is visible, and both combos write into the
 * same version property. The interpreter row is shown, and the interpreter combo is validated,
 * only while the default project has no PHP interpreters.
 */
package com.intellij.symfony.new_.php.project.wizard

import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.observable.util.transform
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.platform.GeneratorPeerImpl
import com.intellij.platform.ProjectGeneratorPeer
import com.intellij.symfony.SymfonyBundle
import com.intellij.ui.MutableCollectionComboBoxModel
import com.intellij.ui.UIBundle
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.composer.addDependency.ComposerPackage
import com.jetbrains.php.composer.ComposerPhpInterpretersCombo
import com.jetbrains.php.composer.json.PhpComposerJsonCompletionContributor
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl
import javax.swing.JComponent

class SymfonyGeneratorPeer: GeneratorPeerImpl<SymfonyProjectGeneratorSettings>() {
    private val settings = SymfonyProjectGeneratorSettings()
    /**
     * "latest" stays at index 0, and fetched versions are inserted after it at index 1.
     */
    private val skeletonVersions = MutableCollectionComboBoxModel(mutableListOf("latest"))
    /**
     * Same layout as skeletonVersions: "latest" stays at index 0 and fetched demo versions are
     * inserted after it.
     */
    private val demoVersions = MutableCollectionComboBoxModel(mutableListOf("latest"))
    /**
     * Interpreter lookups and the interpreters combo use the default project rather than the
     * project being generated.
     */
    private val defaultProject: Project = ProjectManager.getInstance().defaultProject
    private val interpretersCombo: ComposerPhpInterpretersCombo = ComposerPhpInterpretersCombo(defaultProject)
    /**
     * Lazy so buildUI and getComponent return the same panel, because the panel getter builds a
     * new one on every call.
     */
    private val myPanel: JComponent by lazy { panel }

    init {
        // Versions are fetched on a pooled thread so the constructor does not wait for the
        // network. Until the fetch ends, the combos offer only "latest".
        AppExecutorUtil.getAppExecutorService().execute {
            // Both fetches run one after another on this pooled thread, and each list is sorted
            // with VERSIONS_COMPARATOR before it is inserted.
            val skeleton = PhpComposerJsonCompletionContributor.PhpComposerPackageVersionsProvider.fetchPackageVersions("symfony/skeleton").sortedWith(ComposerPackage.VERSIONS_COMPARATOR)
            val demo = PhpComposerJsonCompletionContributor.PhpComposerPackageVersionsProvider.fetchPackageVersions("symfony/symfony-demo").sortedWith(ComposerPackage.VERSIONS_COMPARATOR)
            // Model changes are posted to the UI thread, and ModalityState.any() lets them run
            // even while a modal wizard dialog is open.
            ApplicationManager.getApplication().invokeLater({
                skeletonVersions.addAll(1, skeleton)
                demoVersions.addAll(1, demo)
            }, ModalityState.any())
        }
        logOpenEvent()
    }

    override fun validate(): ValidationInfo? {
        // The combo is validated only when the default project has no interpreters. Otherwise the
        // step is always valid.
        if (PhpInterpretersManagerImpl.getInstance(defaultProject).interpreters.isEmpty()) {
            return interpretersCombo.validateInterpreter()
        }
        return null
    }

    override fun buildUI(settingsStep: SettingsStep) {
        settingsStep.addSettingsComponent(myPanel)
    }

    private val panel: JComponent
        get() = panel {
            row(SymfonyBundle.message("project.type")) {
                // Each type change resets version to "latest", which both combos hold at index 0,
                // so the combo that becomes visible always contains the selected value.
                segmentedButton(SymfonyProjectType.values().toList()) {
                    text = it.presentableName
                }
                    .whenItemSelected { settings.version.set("latest") }
                    .bind(settings.projectType)
            }
            row(SymfonyBundle.message("version")) {
                // Both combos bind settings.version, and the visibleIf conditions are opposite, so
                // only the visible combo is on screen to set the version.
                comboBox(skeletonVersions)
                    .columns(18)
                    .bindItem(settings.version)
                    .visibleIf(settings.projectType.transform { it != SymfonyProjectType.DEMO })
                comboBox(demoVersions)
                    .columns(18)
                    .bindItem(settings.version)
                    .visibleIf(settings.projectType.transform { it == SymfonyProjectType.DEMO })
            }
            row(PhpBundle.message("framework.composer.add.dependency.settings.interpreter.label")) {
                // This reset runs whenever the panel getter builds a panel, which myPanel limits
                // to one build.
                interpretersCombo.reset()
                cell(interpretersCombo)
            }.visibleIf(ComponentPredicate.fromValue(PhpInterpretersManagerImpl.getInstance(defaultProject).interpreters.isEmpty()))
            row {
                checkBox(UIBundle.message("label.project.wizard.new.project.git.checkbox")).bindSelected(settings.createGit)
            }
        }

    override fun getComponent(myLocationField: TextFieldWithBrowseButton, checkValid: Runnable): JComponent {
        return myPanel
    }

    override fun addSettingsListener(listener: ProjectGeneratorPeer.SettingsListener) {
        // Reports validity on each combo change, and once right away for the current state.
        interpretersCombo.addChangeListener { listener.stateChanged(validate()==null) }
        listener.stateChanged(validate()==null)
    }

    /**
     * This is the same instance the panel binds to, so it carries the current selections.
     */
    override fun getSettings(): SymfonyProjectGeneratorSettings {
        return settings
    }
}
