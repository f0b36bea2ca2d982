/*
 * Suggests enabling the Psalm or PHPStan plugin when project docblocks use tags that belong to
 * them. getPluginNamesToEnable scans the PHPDoc tag name index for tags prefixed with "@<name>-".
 * notify shows a suggestion notification whose action enables the plugin mapped to that name in
 * PLUGIN_NAMES_TO_IDS.
 */
@file:JvmName("PhpPluginSuggestionsActivityKt")

package com.jetbrains.php

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.php.lang.psi.stubs.indexes.PhpDocTagNameIndex
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFlatCollectionIndexBase

/**
 * Keys serve both as display names in messages and as tag prefixes. A name without an entry still
 * gets a notification, but its action enables nothing.
 */
internal val PLUGIN_NAMES_TO_IDS = mapOf(
  "Psalm" to PluginId.getId("com.intellij.php.psalm"),
  "PHPStan" to PluginId.getId("com.intellij.php.tools.quality.phpstan"),
)

internal fun notify(project: Project, name: String) {
  val notification = Notification(
    "PHP Plugin Suggestion",
    PhpBundle.message("notification.content.usage.found.in.project", name),
    NotificationType.INFORMATION,
  )
  notification.setSuggestionType(true)
  notification
    .addAction(object : AnAction(PhpBundle.message("action.enable.plugin.text", name)) {
      override fun actionPerformed(e: AnActionEvent) {
        // Expires before enabling, so the suggestion is dismissed even when the name has no mapped
        // plugin.
        notification.expire()
        PLUGIN_NAMES_TO_IDS[name]?.let { PluginManagerCore.enablePlugin(it) }
      }
    })
    .notify(project)
}

/**
 * Returns set of plugin names which have corresponding custom tags in the given `project`.
 *
 * @param dependencies set of plugin names (and custom tags to check)
 */
internal fun getPluginNamesToEnable(project: Project, dependencies: Set<String>): Set<String> {
  if (dependencies.isEmpty()) return emptySet()

  val pluginNames: MutableSet<String> = HashSet<String>()

  PhpFlatCollectionIndexBase.processValues(PhpDocTagNameIndex.KEY,
                                           { _, value ->
                                             for (customTag in value) {
                                               for (dependency in dependencies) {
                                                 // With dependency "Psalm", the tag "@psalm-param"
                                                 // matches because case is ignored, while a bare
                                                 // "@psalm" with no hyphen does not.
                                                 if (StringUtil.startsWithIgnoreCase(customTag, "@$dependency-")) {
                                                   pluginNames.add(dependency)
                                                 }
                                               }
                                             }
                                             // Returning false stops the index scan once two names
                                             // have been found, which covers both entries of
                                             // PLUGIN_NAMES_TO_IDS. Any larger dependency set is
                                             // cut short at two.
                                             pluginNames.size < 2
                                           },
                                           GlobalSearchScope.allScope(project)
  )

  return pluginNames
}
