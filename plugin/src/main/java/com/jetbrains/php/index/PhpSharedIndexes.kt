/*
 * Holds the PHP shared index settings. Every property reads the registry again on each access, so
 * registry changes apply without a restart.
 */
package com.jetbrains.php.index

import com.intellij.indexing.shared.download.IndexDownloadConsentDecisionKey
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.registry.Registry

internal object PhpSharedIndexes {
  const val PHP_KIND = "php"

  /**
   * Leading and trailing slashes are trimmed, so "host/path/" and "host/path" give equal decision
   * keys.
   */
  val phpFeedUrl: String get() = Registry.stringValue("shared.indexes.php.download.url").trim('/')

  val decisionKey: IndexDownloadConsentDecisionKey get() = IndexDownloadConsentDecisionKey(PHP_KIND, phpFeedUrl)

  val isEnabled: Boolean get() {
    // In unit test mode downloads are off whatever the registry says.
    if (ApplicationManager.getApplication().isUnitTestMode) return false
    // Both the general and the PHP-specific download flags must be on.
    return Registry.`is`("shared.indexes.download") && Registry.`is`("shared.indexes.php.download")
  }
}
