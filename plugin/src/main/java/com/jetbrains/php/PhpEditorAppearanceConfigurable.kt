/*
 * Builds the PHP editor appearance page over the PhpEditorOptions bean. The class-separator
 * checkbox writes through a custom setter that also restarts highlighting in each open project,
 * while the background-highlighting checkbox binds straight to its field.
 */
package com.jetbrains.php

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.options.BeanConfigurable
import com.intellij.openapi.project.ProjectManager

class PhpEditorAppearanceConfigurable : BeanConfigurable<PhpEditorOptions>(PhpEditorOptions.getInstance()) {
  init {
    checkBox(PhpBundle.message("checkbox.show.class.namespace.separators"), getInstance()::SHOW_CLASS_SEPARATORS, this::onShowClassSeparatorsChanged)
    checkBox(PhpBundle.message("checkbox.always.enable.php.code.background.highlighting"), getInstance()::ALWAYS_ENABLE_PHP_CODE_BACKGROUND_HIGHLIGHTING)
  }

  private fun onShowClassSeparatorsChanged(it: Boolean) {
    getInstance().SHOW_CLASS_SEPARATORS = it
    ProjectManager.getInstance().openProjects.forEach {
      DaemonCodeAnalyzer.getInstance(it).restart()
    }
  }
}
