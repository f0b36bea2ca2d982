/*
 * Makes the bundled "PhpStorm Light" profile the application root profile, points the project at
 * it, and then opens the inspection settings. Any exception is logged, and the settings dialog is
 * still opened.
 */
package com.jetbrains.php.actions

import com.intellij.codeInspection.ex.ApplicationInspectionProfileManagerBase
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager
import com.intellij.profile.codeInspection.ui.header.InspectionToolsConfigurable

internal class PhpEnablePhpStormLightInspectionProfileAction : AnAction(), DumbAware {

    override fun actionPerformed(e: AnActionEvent) {
        // Without a project in the event context, the action does nothing.
        val project = e.getData(CommonDataKeys.PROJECT) ?: return
        try {
            val appProfileManager = ApplicationInspectionProfileManagerBase.getInstanceBase()
            val profile = appProfileManager.getProfile(PROFILE_NAME, false)
            // A missing profile only logs the resource path and returns without opening the
            // dialog.
            if (profile == null) {
                LOG.warn("Failed to find profile file: $PROFILE_RESOURCE_PATH")
                return
            }
            appProfileManager.setRootProfile(profile.name)

            val projectProfileManager = ProjectInspectionProfileManager.getInstance(project)
            // The project switches to the application-level profile, and the change event lets
            // listeners pick up the new profile.
            projectProfileManager.useApplicationProfile(profile.name)
            projectProfileManager.fireProfileChanged()

            ShowSettingsUtil.getInstance().showSettingsDialog(project, InspectionToolsConfigurable::class.java)
        } catch (e: Throwable) {
            LOG.warn("Failed to enable $PROFILE_NAME inspections profile", e)
            ShowSettingsUtil.getInstance().showSettingsDialog(project, InspectionToolsConfigurable::class.java)
        }
    }

    companion object {
        private val LOG: Logger = Logger.getInstance(PhpEnablePhpStormLightInspectionProfileAction::class.java)
        private const val PROFILE_RESOURCE_PATH = "/inspectionProfiles/PhpStormLight.xml"
        private const val PROFILE_NAME = "PhpStorm Light"
    }
}
