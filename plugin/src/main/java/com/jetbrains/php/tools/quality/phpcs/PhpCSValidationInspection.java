/*
 * Holds the PHP Code Sniffer inspection's options as public fields: warning handling, chosen
 * standard, custom ruleset path, sniff-name display and warning severity name. The options panel
 * edits these fields directly, and annotation goes to the shared PhpCSAnnotatorProxy instance.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.tools.quality.QualityToolAnnotator;
import com.jetbrains.php.tools.quality.QualityToolValidationInspection;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpCSValidationInspection extends QualityToolValidationInspection<PhpCSValidationInspection> {
  public static final String DISPLAY_NAME = "Php Code Sniffer Validation";

  /**
   * The panel's checkbox shows the inverse: checked means false.
   */
  public boolean IGNORE_WARNINGS = false;
  /**
   * Empty means no standard chosen; the panel treats it as matching any list.
   */
  public String CODING_STANDARD = "";
  public String CUSTOM_RULESET_PATH = "";
  /** Whether each message names the sniff that reported it. */
  public boolean SHOW_SNIFF_NAMES = false;
  /**
   * Kept as a name so getWarningLevel can resolve it against the registrar on each call.
   */
  public String WARNING_HIGHLIGHT_LEVEL_NAME = HighlightSeverity.WARNING.myName;

  @NotNull
  @Override
  public String[] getGroupPath() {
    return PhpInspection.GROUP_PATH_GENERAL;
  }

  @NotNull
  public String getShortName() {
    // The class's simple name, so renaming the class changes the short name.
    return this.getClass().getSimpleName();
  }

  @SuppressWarnings({"SimplifiableIfStatement"})
  @Nls
  @NotNull
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  public JComponent createOptionsPanel() {
    return new PhpCSOptionsPanel(this).getOptionsPanel();
  }

  @NotNull
  @Override
  protected QualityToolAnnotator getAnnotator() {
    return PhpCSAnnotatorProxy.INSTANCE;
  }

  @Override
  public String getToolName() {
    return "PHP Code Sniffer";
  }

  HighlightDisplayLevel getWarningLevel() {
    // Falls back to WARNING when the registrar does not know the name or no display level maps to
    // the severity.
    HighlightSeverity severity = InspectionProfileManager.getInstance().getOwnSeverityRegistrar().getSeverity(WARNING_HIGHLIGHT_LEVEL_NAME);
    if (severity != null) {
      HighlightDisplayLevel level = HighlightDisplayLevel.find(severity);
      if (level != null) {
        return level;
      }
    }
    return HighlightDisplayLevel.WARNING;
  }

  void setWarningLevel(HighlightDisplayLevel level) {
    // Only the severity name is kept; getWarningLevel looks the level up again from it.
    WARNING_HIGHLIGHT_LEVEL_NAME = level.getSeverity().myName;
  }
}
