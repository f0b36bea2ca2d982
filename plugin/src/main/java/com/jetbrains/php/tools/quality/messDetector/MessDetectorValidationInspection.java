/*
 * Defines the inspection that runs PHP Mess Detector and turns its settings into the
 * comma-separated ruleset list passed to the tool. Each built-in ruleset name in RULESET_OPTIONS
 * maps to the public boolean field named by its upper-case form, which getRulesetOptionValue and
 * setRulesetOptionValue reach by reflection. The project-aware getRuleSetsOption merges these
 * flags and customRulesets with the project's MessDetectorOptionsConfiguration, while the
 * single-argument overload uses only this inspection's own settings.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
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

public class MessDetectorValidationInspection extends QualityToolValidationInspection<MessDetectorValidationInspection> {
    @Override
    @NotNull
    public String[] getGroupPath() {
        return PhpInspection.GROUP_PATH_GENERAL;
    }

    @Override
    @NotNull
    public String getShortName() {
        return this.getClass().getSimpleName();
    }

    @Nls
    @NotNull
    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Nullable
    @Override
    @SuppressWarnings("NullableProblems")
    public JComponent createOptionsPanel() {
        return new MessDetectorOptionsPanel(this).getContentPane();
    }

    @NotNull
    @Override
    protected QualityToolAnnotator<MessDetectorValidationInspection> getAnnotator() {
        return MessDetectorAnnotator.INSTANCE;
    }

    @Override
    public String getToolName() {
        return "PHP Mess Detector";
    }

    public static final String DISPLAY_NAME = "PHP Mess Detector Validation";
    public static final String CODE_SIZE_RULES_OPTION = "codesize";
    public static final String CONTROVERSIAL_RULES_OPTION = "controversial";
    public static final String DESIGN_RULES_OPTION = "design";
    public static final String NAMING_RULES_OPTION = "naming";
    public static final String UNUSED_CODE_RULES_OPTION = "unusedcode";

    /**
     * This order fixes the order of built-in names in the generated list. Each entry must equal a
     * boolean field below once upper-cased, for example unusedcode to UNUSEDCODE.
     */
    static final String[] RULESET_OPTIONS = { CODE_SIZE_RULES_OPTION,
            CONTROVERSIAL_RULES_OPTION,
            DESIGN_RULES_OPTION,
            NAMING_RULES_OPTION,
            UNUSED_CODE_RULES_OPTION};

    /**
     * These must stay public, because getField finds only public fields; renaming one silently
     * disables its ruleset.
     */
    public boolean CODESIZE = false;
    public boolean CONTROVERSIAL = false;
    public boolean DESIGN = false;
    public boolean UNUSEDCODE = false;
    public boolean NAMING = false;

    /**
     * Custom ruleset paths are appended after the enabled built-in names.
     */
    public List<RulesetDescriptor> customRulesets = new ArrayList<RulesetDescriptor>();

    /**
     * Builds the list from this inspection alone, with enabled built-ins first and then the paths
     * of custom rulesets valid for a local or remote run. With DESIGN and NAMING on and one valid
     * custom ruleset at /r.xml, the result is design,naming,/r.xml. Nothing enabled gives an empty
     * string, and repeated paths are not removed.
     */
    public String getRuleSetsOption(boolean isRemote) {
        StringBuilder optionBuf = new StringBuilder();
        for (String option : RULESET_OPTIONS) {
            boolean isEnabled = getRulesetOptionValue(option);
            if (isEnabled) {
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
        return optionBuf.toString();
    }

    /**
     * The rulesets for a run with the given interpreter (an unknown or empty id counts as local): those enabled here
     * or in the project's options, then the valid custom ones of both.
     */
    public String getRuleSetsOption(@Nullable String interpreterId, @NotNull Project project) {
        // An empty id skips the lookup, and an id that matches no interpreter also leaves
        // interpreter null, so both cases count as a local run.
        PhpInterpreter interpreter = StringUtil.isEmpty(interpreterId) ? null
                                     : PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
        boolean isRemote = interpreter != null && interpreter.isRemote();
        MessDetectorOptionsConfiguration options = MessDetectorOptionsConfiguration.getInstance(project);
        List<String> parts = new ArrayList<>();
        for (String option : RULESET_OPTIONS) {
            // A built-in is included when either this inspection or the project options enable it,
            // and it is added at most once.
            if (getRulesetOptionValue(option) || isEnabledIn(options, option)) {
                parts.add(option);
            }
        }
        // Works on a copy so the project's custom rulesets are not added to this inspection's own
        // list. This inspection's entries come first.
        List<RulesetDescriptor> custom = new ArrayList<>(customRulesets);
        custom.addAll(options.getCustomRulesets());
        for (RulesetDescriptor descriptor : custom) {
            // A path already present is skipped, so a ruleset listed both here and in the project
            // options appears once.
            if (descriptor.isValid(isRemote) && !parts.contains(descriptor.getPath())) {
                parts.add(descriptor.getPath());
            }
        }
        return String.join(",", parts);
    }

    /** Turns the named built-in ruleset on in the project's options. */
    void setRulesetOptionValue(final String optionName, @NotNull Project project) {
        // This only ever turns a flag on, never off, and an unrecognised name changes nothing.
        MessDetectorOptionsConfiguration options = MessDetectorOptionsConfiguration.getInstance(project);
        switch (optionName) {
            case CODE_SIZE_RULES_OPTION -> options.setCodeSize(true);
            case CONTROVERSIAL_RULES_OPTION -> options.setControversial(true);
            case DESIGN_RULES_OPTION -> options.setDesign(true);
            case NAMING_RULES_OPTION -> options.setNaming(true);
            case UNUSED_CODE_RULES_OPTION -> options.setUnusedCode(true);
            default -> { }
        }
    }

    private static boolean isEnabledIn(MessDetectorOptionsConfiguration options, String optionName) {
        return switch (optionName) {
            case CODE_SIZE_RULES_OPTION -> options.isCodeSize();
            case CONTROVERSIAL_RULES_OPTION -> options.isControversial();
            case DESIGN_RULES_OPTION -> options.isDesign();
            case NAMING_RULES_OPTION -> options.isNaming();
            case UNUSED_CODE_RULES_OPTION -> options.isUnusedCode();
            // Unknown names count as disabled.
            default -> false;
        };
    }

    /**
     * Writes this inspection's own field, not the project options. An unknown name or any
     * reflection failure is silently ignored.
     */
    void setRulesetOptionValue(final String optionName, final boolean value) {
        try {
            final Field field = this.getClass().getField(optionName.toUpperCase(Locale.ROOT));
            field.setBoolean(this, value);
        }
        catch (Exception ignore) {
        }
    }

    /**
     * Reads the field whose name is the upper-cased option, for example naming reads NAMING. Any
     * name without a readable public boolean field reads as false.
     */
    boolean getRulesetOptionValue(final String optionName) {
        try {
            final Field field = this.getClass().getField(optionName.toUpperCase(Locale.ROOT));
            return field.getBoolean(this);
        }
        catch (Exception ignore) {
            return false;
        }
    }
}
