/*
 * Runs PHP Mess Detector validation through a shared annotator and builds the ruleset argument for
 * the tool. Each built-in ruleset has a public boolean field. Those fields are read and written by
 * reflection from the upper-cased ruleset name, so field names must match the option constants.
 * getRuleSetsOption joins the enabled built-ins, then the valid custom ruleset paths, into one
 * comma-separated list.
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
  // ruleset options, accessed by name through reflection
  @SuppressWarnings({"UnusedDeclaration"})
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
   * The order of this array fixes the order in which enabled built-in rulesets appear in the
   * option string.
   */
  private static final String[] RULESET_OPTIONS = {CODE_SIZE_RULES_OPTION, CONTROVERSIAL_RULES_OPTION, DESIGN_RULES_OPTION, NAMING_RULES_OPTION, UNUSED_CODE_RULES_OPTION};
  /**
   * Custom rulesets are added after the built-ins, and only those whose isValid check passes for
   * the current local or remote mode are included.
   */
  public List<RulesetDescriptor> customRulesets = new ArrayList<RulesetDescriptor>();

  @NotNull
  @Override
  public String[] getGroupPath() {
    return PhpInspection.GROUP_PATH_GENERAL;
  }

  @NotNull
  @Override
  public String getShortName() {
    // The short name is the simple class name, here MessDetectorValidationInspection.
    return getClass().getSimpleName();
  }

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Nullable
  @Override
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

  public String getRuleSetsOption(boolean isRemote) {
    StringBuilder optionBuf = new StringBuilder();
    for (String option : RULESET_OPTIONS) {
      final boolean isEnabled = getRulesetOptionValue(option);
      if (isEnabled) {
        // A comma goes only before entries after the first. With CODESIZE and NAMING on and one
        // valid custom path /r.xml, the result is codesize,naming,/r.xml.
        if (optionBuf.length() > 0) {
          optionBuf.append(',');
        }
        optionBuf.append(option);
      }
    }

    for (RulesetDescriptor descriptor : customRulesets) {
      if (descriptor.isValid(isRemote)) {
        if (optionBuf.length() > 0) {
          optionBuf.append(',');
        }
        optionBuf.append(descriptor.getPath());
      }
    }

    // The result is an empty string when no ruleset is enabled and no custom ruleset is valid.
    return optionBuf.toString();
  }

  void setRulesetOptionValue(final String optionName, final boolean value) {
    try {
      Field field = getClass().getField(optionName.toUpperCase());
      // Any reflection failure, such as no matching public field, is swallowed and leaves the
      // field unchanged.
      field.setBoolean(this, value);
    } catch (Exception e) {
      // todo log
    }
  }

  boolean getRulesetOptionValue(final String optionName) {
    try {
      // getField finds only public fields. An unknown name or any failure makes the option read as
      // disabled.
      Field field = getClass().getField(optionName.toUpperCase(Locale.ROOT));
      return field.getBoolean(this);
    } catch (Exception e) {
      return false;
    }
  }
}
