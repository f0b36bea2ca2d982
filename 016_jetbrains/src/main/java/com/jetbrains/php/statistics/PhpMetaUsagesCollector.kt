/*
 * Reports, as usage statistics, which meta directives from META_DIRECTIVES occur in the project.
 * getMetrics walks every key of the meta type inference index and reads that key's value maps
 * within project scope. It merges the keys of all those maps into one set. Each META_DIRECTIVES
 * pair whose first element is in that set yields one metric carrying the pair's second element.
 */
package com.jetbrains.php.statistics

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.StringEventField
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.FileBasedIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMetaTypeInferenceMappingIndex

class PhpMetaUsagesCollector : ProjectUsagesCollector() {
  private val GROUP = EventLogGroup("php.meta.usage", 1)

  @Suppress("SpellCheckingInspection")
  private val META_DIRECTIVES = listOf(
    Pair("π", "pattern"),
    Pair("π†", "type"),
    Pair("πe†", "elementType")
  )

  /**
   * The field's allowed values are the second elements of META_DIRECTIVES, so every value passed
   * to metric below is one the field accepts.
   */
  private val metaDirectiveUsedField: StringEventField = EventFields.String("meta_directive", listOf(*META_DIRECTIVES.map { it.second }.toTypedArray()))
  private val metaDirectiveUsedEvent: EventId1<String> = GROUP.registerEvent("meta_directives_used", metaDirectiveUsedField)

  override fun getGroup(): EventLogGroup = GROUP

  override fun getMetrics(project: Project): Set<MetricEvent> {
    val contentRootScope = GlobalSearchScope.projectScope(project)
    val index = FileBasedIndex.getInstance()
    // Keys come from the whole index, but values are read only within projectScope, so files
    // outside project content add no keys to the set.
    val keys = index.getAllKeys(PhpMetaTypeInferenceMappingIndex.KEY, project).asSequence()
      .flatMapIterable { index.getValues(PhpMetaTypeInferenceMappingIndex.KEY, it, contentRootScope) }
      .flatMapIterable { it.keys }
      .toSet()

    // If none of the directive keys is found, an empty set is returned and nothing is logged.
    return META_DIRECTIVES
      .filter { keys.contains(it.first) }
      .map { metaDirectiveUsedEvent.metric(it.second) }
      .toSet()
  }

  /**
   * The index reads in getMetrics need read access and completed indexing, so both requirements
   * are declared here.
   */
  override fun requiresReadAccess(): Boolean = true

  override fun requiresSmartMode(): Boolean = true
}
