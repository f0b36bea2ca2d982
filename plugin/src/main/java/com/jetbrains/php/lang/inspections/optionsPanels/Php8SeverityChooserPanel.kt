/*
 * Lets the user pick an inspection severity by name and turns a stored name into a highlight type
 * based on the project's PHP level.
 */
package com.jetbrains.php.lang.inspections.optionsPanels

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.project.Project
import com.intellij.profile.codeInspection.InspectionProfileManager
import com.intellij.profile.codeInspection.ui.LevelChooserAction
import com.intellij.ui.layout.panel
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.inspections.PhpStaticVsDynamicInspectionBase
import java.util.function.Consumer
import javax.swing.JComponent

fun php8SeverityChooserPanel(defaultSeverityName: String, onChosenSeverity: Consumer<String>): JComponent {
  return panel {
    // onChosen forwards only the severity name, so callers store a string rather than a severity
    // object.
    val severityChooser = object : LevelChooserAction(InspectionProfileManager.getInstance().severityRegistrar, true) {
      override fun onChosen(severity: HighlightSeverity?) {
        // A null choice leaves the callback uncalled.
        if (severity != null) {
          onChosenSeverity.accept(severity.name)
        }
      }
    }

    // Preselect the stored severity before the widget is built, so it opens showing that choice.
    severityChooser.setChosen(getSeverity(defaultSeverityName))
    row {
      label(PhpBundle.message("inspection.option.label.php8.severity"))
      // The trailing call adds the created component to this row.
      severityChooser.createCustomComponent(severityChooser.templatePresentation, "unknown")()
      // Empty cell that takes up the remaining horizontal space
      placeholder().constraints(growX, pushX)
    }
  }
}

fun getPhp8AwareHighlightingType(project: Project, severityName: String): ProblemHighlightType {
  // Below PHP 8.0 the configured severity is ignored and the generic error-or-warning type is
  // used.
  return if (PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP800))
    PhpStaticVsDynamicInspectionBase.getProblemHighlightType(getSeverity(severityName))
  else
    ProblemHighlightType.GENERIC_ERROR_OR_WARNING
}

