// Stand-in for the IDE platform's consent combo box of the shared indexes settings: asks whether indexes of one feed may be downloaded (no UI here).
package com.intellij.indexing.shared.download

import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Row

@Suppress("UNUSED_PARAMETER")
fun Row.consentComboBox(key: IndexDownloadConsentDecisionKey, project: Project?, isDownloadExpected: Boolean) {
}
