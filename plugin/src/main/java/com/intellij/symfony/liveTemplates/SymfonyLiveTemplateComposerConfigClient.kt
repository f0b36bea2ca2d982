/*
 * Reads a project's composer.json "require" and "require-dev" sections to decide whether the
 * Symfony live templates should be shown. parse reports whether any symfony-prefixed package has a
 * string version that passes the version check, and consume combines that result with the
 * project's PHP language level.
 */
package com.intellij.symfony.liveTemplates

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.php.composer.configData.ComposerConfigClient
import com.jetbrains.php.config.PhpLanguageLevel

class SymfonyLiveTemplateComposerConfigClient : ComposerConfigClient<Boolean> {

    override fun getPath() = listOf("require", "require-dev")

    override fun parse(project: Project, elements: Map<String, JsonElement>, config: VirtualFile): Boolean {
        return elements.values
            .any { require -> require is JsonObject && require.entrySet()
                .any {
                    // Only keys starting with "symfony" whose value is a JSON primitive count, and
                    // that value's string is compared against "5.1.11".
                    it.key.startsWith("symfony") && it.value.isJsonPrimitive && isVersionGreaterThan(it.value.asString, "5.1.11")
                }
            }
    }

    override fun consume(isSymfonyInstalled: Boolean, project: Project) {
        // The templates are switched on only when both conditions hold: a matching Symfony
        // requirement and a language level of at least PHP 8.0.
        changeSymfonyLiveTemplatesVisibility(isSymfonyInstalled && PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP800))
    }
}
