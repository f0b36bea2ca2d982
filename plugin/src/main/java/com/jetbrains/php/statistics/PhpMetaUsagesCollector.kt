/*
 * Reports, as project usage statistics, which known meta directives occur in the project.
 * getMetrics reads every key of the meta type inference mapping index, fetches each key's values
 * limited to project scope, and collects the map keys inside those values. It then emits one
 * metric for each listed directive whose index key was found. The two overrides ask the platform
 * to call it under read access and in smart mode, because it queries the file-based index.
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
  /**
   * Group id with version 1; the one event registered below belongs to this group.
   */
  private val GROUP = EventLogGroup("php.meta.usage", 1)

  /**
   * Each pair maps a directive key as stored in the index values to the name sent in the event.
   */
  private val META_DIRECTIVES: List<Pair<String, String>> = listOf(
    "\u03c0" to "pattern",
    "\u03c0\u2020" to "type",
    "\u03c0e\u2020" to "elementType"
  )

  /**
   * The field accepts only the reported names from META_DIRECTIVES, so it cannot log any other
   * string.
   */
  private val metaDirectiveUsedField: StringEventField = EventFields.String("meta_directive", META_DIRECTIVES.map { it.second })

  private val metaDirectiveUsedEvent: EventId1<String> = GROUP.registerEvent("meta_directives_used", metaDirectiveUsedField)

  override fun getGroup(): EventLogGroup = GROUP

  override fun requiresReadAccess(): Boolean = true
  override fun requiresSmartMode(): Boolean = true

  override fun getMetrics(project: Project): Set<MetricEvent> {
    // Keys from getAllKeys are not filtered by scope, so a key counts only when getValues finds
    // values for it in project files.
    val scope = GlobalSearchScope.projectScope(project)
    val fileBasedIndex = FileBasedIndex.getInstance()

    // directive keys found in index values that belong to the project scope
    val usedDirectiveKeysForOurProject: Set<String> =
      fileBasedIndex.getAllKeys(PhpMetaTypeInferenceMappingIndex.KEY, project)
        .asSequence()
        .flatMap { fileBasedIndex.getValues(PhpMetaTypeInferenceMappingIndex.KEY, it, scope) }
        .flatMap { it.keys }
        .toSet()

    // Index keys that are not listed here are ignored, and each listed directive yields at most
    // one metric; if only the key paired with "type" is found, the result holds a single metric
    // carrying "type".
    return META_DIRECTIVES
      .filter { usedDirectiveKeysForOurProject.contains(it.first) }
      .map { metaDirectiveUsedEvent.metric(it.second) }
      .toSet()
  }
}
