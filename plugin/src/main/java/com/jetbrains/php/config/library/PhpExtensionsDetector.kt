/*
 * Compares the PHP extensions reported as loaded by the interpreter with those configured for the
 * project's runtime libraries, ignoring core ones, and writes the differences into the settings
 * form. The loaded map always holds true. The configured map holds the stored flag, or true where
 * none is stored. Keys where the two disagree become true or false overrides. A balloon then
 * reports how many were enabled and disabled, or that nothing changed.
 */
package com.jetbrains.php.config.library

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpExtensionsManager
import com.jetbrains.php.config.PhpProjectConfigurableForm
import com.jetbrains.php.config.PhpRuntimeConfiguration
import com.jetbrains.php.config.phpInfo.PhpInfo
import java.awt.Component
import java.awt.Point

fun detectAndApply(project: Project,
                   configurable: PhpProjectConfigurableForm,
                   phpInfo: PhpInfo,
                   balloonAnchor: Component) {
    val loadedExtensions = getLoadedExtensions(phpInfo)
    val configuredExtensions = getConfiguredExtensions(project)
    val modifications = mutableMapOf<String, Boolean>()
    // Enable loaded extensions that are configured as disabled; disable enabled ones that are not loaded
    ContainerUtil.diff(loadedExtensions, configuredExtensions).forEach { key, couple ->
        if (couple.first != null && couple.second != null) {
            modifications[key] = true
        }
        if (couple.first == null && couple.second) {
            modifications[key] = false
        }
    }

    if (modifications.isNotEmpty()) {
        // The right-hand map wins on shared keys, so only the changed extensions differ from the
        // current configuration.
        configurable.setExtensions(configuredExtensions + modifications)
        val enabled = modifications.map { it.value }.count { it }
        val disabled = modifications.size - enabled
        val popupText = PhpBundle.message("popup.content.enabled.disabled.extensions", enabled, disabled)
        showBalloon(popupText, balloonAnchor, project)
    }
    else {
        val popupText = PhpBundle.message("popup.content.configuration.remains.unchanged")
        showBalloon(popupText, balloonAnchor, project)
    }
}

/**
 * Extensions with no known category are kept; only those mapped to CORE are dropped.
 */
private fun getLoadedExtensions(phpInfo: PhpInfo): Map<String, Boolean> {
    val map = PhpProjectConfigurableForm.getExtensionToCategory()
    return phpInfo.loadedExtensions
        .filter { map[it] != PhpExtensionsManager.ExtensionCategory.CORE }
        .associateWith { true }
}

/**
 * Names come from the runtime library roots, and an extension with no stored flag counts as
 * enabled.
 */
private fun getConfiguredExtensions(project: Project): Map<String, Boolean> {
    val map = PhpProjectConfigurableForm.getExtensionToCategory()
    val extensions = PhpRuntimeConfiguration.getInstance(project).extensions
    return PhpRuntimeLibraryRootsProvider.getLibraryRootsBeforeFiltering(project)
        .map { it.name }
        .filter { map[it] != PhpExtensionsManager.ExtensionCategory.CORE }
        .associateWith { extensions[it] ?: true }
}

/**
 * Shows an info balloon at the anchor's top-left corner, placed above it, that fades out after
 * three seconds.
 */
private fun showBalloon(
    @NlsContexts.PopupContent message: String,
    anchor: Component,
    project: Project
) {
    val type = MessageType.INFO
    val builder = JBPopupFactory.getInstance()
        .createHtmlTextBalloonBuilder(message, type.defaultIcon, type.popupBackground, null)
    builder.setFadeoutTime(3_000L)
    val balloon = builder.createBalloon()
    val point = RelativePoint(anchor, Point(0, 0))

    // Ties the balloon's disposal to the project's runtime configuration, so the balloon is
    // disposed when that configuration is.
    Disposer.register(PhpRuntimeConfiguration.getInstance(project), balloon)

    balloon.show(point, Balloon.Position.above)
}
