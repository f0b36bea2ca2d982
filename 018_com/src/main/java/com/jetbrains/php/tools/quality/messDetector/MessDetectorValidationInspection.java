/*
 * Holds the PHP Mess Detector inspection settings: one public boolean per built-in ruleset, plus a
 * list of custom ruleset descriptors. Option strings map to the boolean fields by reflection after
 * uppercasing, so the options panel can read and write a checkbox by name alone. getRuleSetsOption
 * turns the settings into one comma-separated value: enabled built-in names in array order, then
 * the paths of custom rulesets that resolved to a file.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.tools.quality.QualityToolAnnotator;
import com.jetbrains.php.tools.quality.QualityToolValidationInspection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessDetectorValidationInspection extends QualityToolValidationInspection {
  public static final String DISPLAY_NAME = "PHP Mess Detector Validation";
  /**
   * Each field name must equal its option string uppercased (for example "unusedcode" to
   * UNUSEDCODE), or the reflective accessors will not find it.
   */
  public boolean CODESIZE = false;
  public boolean CONTROVERSIAL = false;
  public boolean DESIGN = false;
  public boolean UNUSEDCODE = false;
  public boolean NAMING = false;

  public static final String CODE_SIZE_RULES_OPTION = "codesize";
  public static final String CONTROVERSIAL_RULES_OPTION = "controversial";
  public static final String DESIGN_RULES_OPTION = "design";
  public static final String NAMING_RULES_OPTION = "naming";
  public static final String UNUSED_CODE_RULES_OPTION = "unusedcode";

  /**
   * The order here sets the order of built-in names in the joined option.
   */
  private static final String[] RULESET_OPTIONS = new String[]{
    CODE_SIZE_RULES_OPTION,
    CONTROVERSIAL_RULES_OPTION,
    DESIGN_RULES_OPTION,
    NAMING_RULES_OPTION,
    UNUSED_CODE_RULES_OPTION
  };

  /**
   * The options panel adds and removes entries in this list directly.
   */
  public List<RulesetDescriptor> customRulesets = new ArrayList<RulesetDescriptor>();

  @NotNull
  @Override
  public String[] getGroupPath() {
    return PhpInspection.GROUP_PATH_GENERAL;
  }

  @Override
  @NotNull
  public String getShortName() {
    return this.getClass().getSimpleName();
  }

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Nullable
  public JComponent createOptionsPanel() {
    return new MessDetectorOptionsPanel(this).getContentPane();
  }

  @NotNull
  @Override
  protected QualityToolAnnotator getAnnotator() {
    return MessDetectorAnnotator.INSTANCE;
  }

  @Override
  public String getToolName() {
    return "PHP Mess Detector";
  }

  public String getRuleSetsOption() {
    // Example: CODESIZE and NAMING on, plus one valid custom ruleset at /a/r.xml, gives
    // "codesize,naming,/a/r.xml"; with nothing enabled the result is empty.
    final StringBuilder optionBuf = new StringBuilder();
    for (String option : RULESET_OPTIONS) {
      boolean isEnabled = getRulesetOptionValue(option);
      if(isEnabled) {
        if(optionBuf.length() > 0) {
          optionBuf.append(',');
        }
        optionBuf.append(option);
      }
    }
    for (RulesetDescriptor descriptor : customRulesets) {
      // Descriptors without a virtual file are left out without any notice.
      if(descriptor.isValid()) {
        if(optionBuf.length() > 0) {
          optionBuf.append(',');
        }
        optionBuf.append(descriptor.getVirtualFile().getPath());
      }
    }
    return optionBuf.toString();

  }

  void setRulesetOptionValue(final String optionName, final boolean value) {
    try {
      // Locale.ROOT keeps the uppercasing independent of the default locale, so names such as
      // "design" map to DESIGN. An unknown name or a non-public field throws, and the value is
      // left unchanged.
      Field field = getClass().getField(optionName.toUpperCase(Locale.ROOT));
      field.setBoolean(this, value);
    }
    catch (Exception ignore) {
    }
  }

  boolean getRulesetOptionValue(final String optionName) {
    try {
      Field field = getClass().getField(optionName.toUpperCase(Locale.ROOT));
      return field.getBoolean(this);
    }
    catch (Exception ignore) {
    }
    // An unknown option reads as disabled.
    return false;
  }
}
