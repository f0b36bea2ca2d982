/*
 * Builds a settings page of three checkboxes bound to properties of the PhpEditorOptions instance
 * passed to the BeanConfigurable superclass. Two checkboxes write their property directly. The
 * class-separator checkbox goes through a setter that also restarts highlighting in every open
 * project, so the change shows at once.
 */
package com.jetbrains.php

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.options.BeanConfigurable
import com.intellij.openapi.project.ProjectManager

/**
 * @see PhpEditorOptions for implementation
 */
class PhpEditorAppearanceConfigurable : BeanConfigurable<PhpEditorOptions>(PhpEditorOptions.getInstance()) {
  init {
    val instance = getInstance()

    // The third argument replaces the default setter, so toggling this box also runs the
    // highlighting restart in onShowClassSeparatorsChanged.
    checkBox(
      PhpBundle.message("checkbox.show.class.namespace.separators"),
      instance::SHOW_CLASS_SEPARATORS,
      ::onShowClassSeparatorsChanged,
    )

    checkBox(PhpBundle.message("checkbox.always.enable.php.code.background.highlighting"), instance::alwaysEnablePHPBackgroundHighlighting)
    checkBox(PhpBundle.message("checkbox.always.enable.blade.template.highlighting"), instance::alwaysEnableBladeHighlighting)
  }

  private fun onShowClassSeparatorsChanged(isShowClassSeparators: Boolean) {
    val instance = getInstance() as PhpEditorOptions
    instance.SHOW_CLASS_SEPARATORS = isShowClassSeparators

    // Re-run highlighting so the separators appear or disappear in open editors
    ProjectManager.getInstance().openProjects.forEach { project ->
      DaemonCodeAnalyzer.getInstance(project).restart("PhpEditorAppearanceConfigurable.init")
    }
  }
}
