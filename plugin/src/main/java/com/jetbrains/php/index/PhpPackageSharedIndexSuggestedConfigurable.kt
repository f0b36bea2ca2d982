/*
 * Adds a prebuilt-mode section for PHP Composer packages to the shared index settings. Its panel
 * row and decisionKeys both use the single PhpSharedIndexes.decisionKey, so the combo box edits
 * the same consent decision that the key list reports.
 */
package com.jetbrains.php.index

import com.intellij.indexing.shared.download.IndexDownloadConsentDecisionKey
import com.intellij.indexing.shared.download.SharedIndexConfigurableMode
import com.intellij.indexing.shared.download.SharedIndexSuggesterConfigurable
import com.intellij.indexing.shared.download.consentComboBox
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel

/**
 * Settings UI for PHP Composer packages shared indexes.
 *
 * Control: a consent combo box bound to the PHP shared indexes decision key.
 */
internal class PhpPackageSharedIndexSuggestedConfigurable : SharedIndexSuggesterConfigurable {
  override fun getMode(): SharedIndexConfigurableMode = SharedIndexConfigurableMode.PreBuilt

  /**
   * No project check is made, so the section is offered for every project.
   */
  override fun isAvailableFor(project: Project): Boolean = true

  override fun buildSettingsPanel(parentDisposable: Disposable, project: Project, builder: Panel) {
    builder.row(PhpSharedIndexesBundle.message("php.composer.packages")) {
      consentComboBox(PhpSharedIndexes.decisionKey, project = project, isDownloadExpected = false)
    }
  }

  /**
   * Keep this list in step with the key used by the combo box in buildSettingsPanel.
   */
  override fun decisionKeys(project: Project): List<IndexDownloadConsentDecisionKey> =
    listOf(PhpSharedIndexes.decisionKey)
}
