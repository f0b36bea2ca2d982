/*
 * Brings the project's PHP extension settings in line with the extensions a PHP interpreter
 * reports as loaded, then shows the result in a balloon. Two maps are built, both leaving out
 * "Core" extensions: loaded names all mapped to true, and library root names mapped to their
 * configured state. Their differences are merged into the configuration through the settings form.
 */
package com.jetbrains.php.config.library

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.php.config.PhpProjectConfigurableForm
import com.jetbrains.php.config.PhpRuntimeConfiguration
import com.jetbrains.php.config.phpInfo.PhpInfo
import java.awt.Component
import java.awt.Point

fun detectAndApply(project: Project, configurable: PhpProjectConfigurableForm, phpInfo: PhpInfo, balloonAnchor: Component) {
    val loadedExtensions = getLoadedExtensions(phpInfo)
    val configuredExtensions = getConfiguredExtensions(project)
    val enableExtensions = mutableMapOf<String, Boolean>()
    // diff pairs the loaded value (first) with the configured value (second) for each differing
    // key. A key present on both sides can only differ as loaded true versus configured false, so
    // it gets enabled. A key not loaded but configured as enabled gets disabled. Loaded extensions
    // that have no library root are left alone.
    ContainerUtil.diff(loadedExtensions, configuredExtensions).forEach { (key, couple) ->
        if (couple.first != null && couple.second != null) {
            enableExtensions[key] = true
        }
        if (couple.first == null && couple.second as Boolean) {
            enableExtensions[key] = false
        }
    }
    if (enableExtensions.isNotEmpty()) {
        // Entries of enableExtensions override configuredExtensions. For example, configured
        // {a=false, b=true} with only a loaded yields {a=true, b=false} and "Enabled 1 and
        // disabled 1 extensions".
        configurable.setExtensions(configuredExtensions + enableExtensions)

        val amountOfEnabledExtensions = enableExtensions.count { it.value }
        val amountOfDisabledExtensions = enableExtensions.size - amountOfEnabledExtensions

        showBalloon("Enabled $amountOfEnabledExtensions and disabled $amountOfDisabledExtensions extensions", balloonAnchor, project)
    } else {
        showBalloon("Configuration remains unchanged", balloonAnchor, project)
    }
}

private fun getLoadedExtensions(phpInfo: PhpInfo) = PhpProjectConfigurableForm.getExtensionToCategory().let { extensionToCategory ->
        phpInfo.loadedExtensions.filter { extensionToCategory[it] != "Core" }.associateWith { true }
}

// extensions absent from the runtime configuration count as enabled
private fun getConfiguredExtensions(project: Project) = PhpProjectConfigurableForm.getExtensionToCategory().let { extensionToCategory ->
    val extensions = PhpRuntimeConfiguration.getInstance(project).extensions
    PhpRuntimeLibraryRootsProvider.getLibraryRootsBeforeFiltering(project).map { it.name }.filter { extensionToCategory[it] != "Core" }.associateWith { extensions[it] ?: true }
}

private fun showBalloon(message: String, anchor: Component, project: Project) {
    val type = MessageType.INFO
    val balloon = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(message, type.defaultIcon,
                                                                            type.popupBackground, null)
      .setFadeoutTime(3000L)
      .createBalloon()
    // The balloon is anchored at the component's top-left corner and fades after 3000 ms.
    // Registering it with the project disposes it together with the project.
    val point = RelativePoint(anchor, Point())
    Disposer.register(project, balloon)
    balloon.show(point, Balloon.Position.above)
}
