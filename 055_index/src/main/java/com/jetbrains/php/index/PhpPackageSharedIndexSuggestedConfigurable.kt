/*
 * Adds one row to the shared index settings panel with a consent combo box for PHP Composer
 * packages. The panel and decisionKeys both use PhpSharedIndexes.decisionKey, so the choice stored
 * from the combo box is the decision reported for the project. The configurable runs in PreBuilt
 * mode, and isAvailableFor is true for every project.
 */
package com.jetbrains.php.index

import com.intellij.indexing.shared.download.IndexDownloadConsentDecisionKey
import com.intellij.indexing.shared.download.SharedIndexSuggesterConfigurable
import com.intellij.indexing.shared.download.SharedIndexConfigurableMode
import com.intellij.indexing.shared.download.consentComboBox
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel

internal class PhpPackageSharedIndexSuggestedConfigurable : SharedIndexSuggesterConfigurable {

  override val mode: SharedIndexConfigurableMode = SharedIndexConfigurableMode.PreBuilt

  override fun isAvailableFor(project: Project): Boolean = true

  override fun buildSettingsPanel(parentDisposable: Disposable, project: Project, builder: Panel) {
    builder.row(PhpSharedIndexesBundle.message("php.composer.packages")) {
      // decisionKey is rebuilt from the registry URL on each access, so the combo box binds to
      // whatever feed URL is set when the panel is built.
      consentComboBox(PhpSharedIndexes.decisionKey, project, false)
    }
  }

  override fun decisionKeys(project: Project): List<IndexDownloadConsentDecisionKey> {
    return listOf(PhpSharedIndexes.decisionKey)
  }
}
