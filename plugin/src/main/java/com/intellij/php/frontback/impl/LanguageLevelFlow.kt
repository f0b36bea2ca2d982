/*
 * Wraps a signal-only Flow so that each collection re-reads the project's PHP language level on
 * every signal and emits it inside a serializable holder.
 */
package com.intellij.php.frontback.impl

import com.intellij.openapi.project.Project
import com.jetbrains.php.config.PhpProjectSharedConfiguration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each change signal to the project's current PHP language level.
class LanguageLevelFlow(
  private val source: Flow<Unit>,
  private val project: Project,
) : Flow<LanguageLevelHolder> {

  override suspend fun collect(collector: FlowCollector<LanguageLevelHolder>) {
    source
      .collect {
        // The level is looked up anew per signal rather than cached, so each emission reflects the
        // configuration at that moment.
        val languageLevel = project.getService(PhpProjectSharedConfiguration::class.java).languageLevel
        collector.emit(LanguageLevelHolder(languageLevel))
      }
  }
}
