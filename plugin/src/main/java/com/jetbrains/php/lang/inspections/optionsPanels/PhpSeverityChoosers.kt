/*
 * Maps a severity name to a ProblemHighlightType by looking it up in the inspection profile's
 * severity registrar, and builds an options dropdown of the severities that LevelChooserAction
 * lists for that registrar.
 */
package com.jetbrains.php.lang.inspections.optionsPanels

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.options.OptDropdown
import com.intellij.codeInspection.options.OptPane
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.profile.codeInspection.InspectionProfileManager
import com.intellij.profile.codeInspection.ui.LevelChooserAction
import org.intellij.lang.annotations.Language

fun getSeverity(name: String): HighlightSeverity? = InspectionProfileManager.getInstance().severityRegistrar.getSeverity(name)

fun getProblemHighlightType(name: String): ProblemHighlightType = getProblemHighlightType(getSeverity(name))

/**
 * Any severity other than ERROR, WARNING or WEAK_WARNING falls back to INFORMATION, and so does
 * null, which the public overload passes on when the name is not registered.
 */
private fun getProblemHighlightType(level: HighlightSeverity?): ProblemHighlightType {
  return when (level) {
    HighlightSeverity.ERROR -> ProblemHighlightType.GENERIC_ERROR
    HighlightSeverity.WARNING -> ProblemHighlightType.WARNING
    HighlightSeverity.WEAK_WARNING -> ProblemHighlightType.WEAK_WARNING
    else -> ProblemHighlightType.INFORMATION
  }
}

/**
 * Each option stores severity.name, the same key getSeverity looks up, so the bound string can be
 * passed straight to getProblemHighlightType.
 */
fun phpSeverityDropDown(@Language("jvm-field-name") bindId: String, splitLabel: String): OptDropdown {
  return OptPane.dropdown(
    bindId,
    splitLabel,
    *LevelChooserAction.getSeverities(InspectionProfileManager.getInstance().severityRegistrar).map { severity ->
      OptPane.option(severity.name, severity.displayCapitalizedName)
    }.toTypedArray()
  )
}
