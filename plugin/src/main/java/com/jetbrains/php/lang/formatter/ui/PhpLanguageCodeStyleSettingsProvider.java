/*
 * Plugs PHP into the IDE's code style framework. The framework asks this provider for the language
 * it serves, a preview sample for each settings tab, the page to show, the PHP-only settings
 * container, and which standard and PHP-specific options appear on each tab, under which labels
 * and groups. customizeDefaults seeds the base PHP values, and the nested PSR1PSR2CodeStyle
 * rewrites many of them when that predefined style is applied. The option names passed as strings
 * are matched to fields of CommonCodeStyleSettings or PhpCodeStyleSettings, so a renamed field
 * must be renamed here too. The private text blocks at the end are the previews that getCodeSample
 * hands out.
 */
package com.jetbrains.php.lang.formatter.ui;

import com.intellij.application.options.IndentOptionsEditor;
import com.intellij.lang.Language;
import com.intellij.openapi.application.ApplicationBundle;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.codeStyle.CodeStyleConfigurable;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsCustomizable;
import com.intellij.psi.codeStyle.CodeStyleSettingsCustomizableOptions;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;
import com.jetbrains.php.PhpFrontBackBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.formatter.PhpPredefinedCodeStyleBase;

import org.jetbrains.annotations.NotNull;

/**
 * The framework builds the code style UI from the answers of these overrides; the class holds no
 * state of its own, only static sample texts.
 */
public final class PhpLanguageCodeStyleSettingsProvider extends LanguageCodeStyleSettingsProvider {
  @Override
  public @NotNull Language getLanguage() {
    // Every settings lookup this provider answers is keyed by this language instance, so it must
    // be the same singleton that the PHP parser and formatter use.
    return PhpLanguage.INSTANCE;
  }

  @Override
  public String getCodeSample(@NotNull SettingsType settingsType) {
    // Each tab gets a sample that exercises its own options. INDENT_SETTINGS maps to the short
    // INDENT_SAMPLE. Any other type, such as COMMENTER_SETTINGS, falls through to
    // GENERAL_CODE_SAMPLE.
    switch (settingsType) {
      case SPACING_SETTINGS:
        return SPACING_CODE_SAMPLE;
      case BLANK_LINES_SETTINGS:
        return BLANK_LINE_CODE_SAMPLE;
      case WRAPPING_AND_BRACES_SETTINGS:
        return WRAPPING_CODE_SAMPLE;
      case INDENT_SETTINGS:
        return INDENT_SAMPLE;
      default:
        return GENERAL_CODE_SAMPLE;
    }
  }

  @Override
  public @NotNull CodeStyleConfigurable createConfigurable(@NotNull CodeStyleSettings baseSettings,
                                                           @NotNull CodeStyleSettings modelSettings) {
    // Both settings objects are passed through unchanged; the page edits modelSettings and
    // compares it against baseSettings.
    return new PhpCodeStyleConfigurable(baseSettings, modelSettings);
  }

  @Override
  public CustomCodeStyleSettings createCustomSettings(@NotNull CodeStyleSettings settings) {
    // Creates the PHP-only options container attached to each CodeStyleSettings;
    // PSR1PSR2CodeStyle.apply later fetches this same container by its class to set PHP fields.
    return new PhpCodeStyleSettings(settings);
  }

  @Override
  public void customizeSettings(@NotNull CodeStyleSettingsCustomizable consumer, @NotNull SettingsType settingsType) {
    // One branch per tab; a tab type not tested here, for example INDENT_SETTINGS, gets no option
    // customization from this method.
    if (settingsType == SettingsType.SPACING_SETTINGS) {
      // Only the common options named here are shown on the spacing tab; any standard spacing
      // option left out stays hidden for PHP. Several entries below are also used as anchors,
      // relabeled or moved, so removing one here would leave those later calls pointing at a
      // hidden option.
      consumer.showStandardOptions(
        "SPACE_BEFORE_METHOD_CALL_PARENTHESES",
        "SPACE_BEFORE_METHOD_PARENTHESES",
        "SPACE_BEFORE_IF_PARENTHESES",
        "SPACE_BEFORE_WHILE_PARENTHESES",
        "SPACE_BEFORE_FOR_PARENTHESES",
        "SPACE_BEFORE_CATCH_PARENTHESES",
        "SPACE_BEFORE_SWITCH_PARENTHESES",
        "SPACE_AROUND_ASSIGNMENT_OPERATORS",
        "SPACE_AROUND_LOGICAL_OPERATORS",
        "SPACE_AROUND_EQUALITY_OPERATORS",
        "SPACE_AROUND_RELATIONAL_OPERATORS",
        "SPACE_AROUND_BITWISE_OPERATORS",
        "SPACE_AROUND_ADDITIVE_OPERATORS",
        "SPACE_AROUND_MULTIPLICATIVE_OPERATORS",
        "SPACE_AROUND_SHIFT_OPERATORS",
        "SPACE_BEFORE_CLASS_LBRACE",
        "SPACE_BEFORE_METHOD_LBRACE",
        "SPACE_BEFORE_IF_LBRACE",
        "SPACE_BEFORE_ELSE_LBRACE",
        "SPACE_BEFORE_WHILE_LBRACE",
        "SPACE_BEFORE_FOR_LBRACE",
        "SPACE_BEFORE_DO_LBRACE",
        "SPACE_BEFORE_SWITCH_LBRACE",
        "SPACE_BEFORE_TRY_LBRACE",
        "SPACE_BEFORE_CATCH_LBRACE",
        "SPACE_BEFORE_ARRAY_INITIALIZER_LBRACE",
        "SPACE_WITHIN_PARENTHESES",
        "SPACE_WITHIN_METHOD_CALL_PARENTHESES",
        "SPACE_WITHIN_METHOD_PARENTHESES",
        "SPACE_WITHIN_IF_PARENTHESES",
        "SPACE_WITHIN_WHILE_PARENTHESES",
        "SPACE_WITHIN_FOR_PARENTHESES",
        "SPACE_WITHIN_CATCH_PARENTHESES",
        "SPACE_WITHIN_SWITCH_PARENTHESES",
        "SPACE_BEFORE_QUEST",
        "SPACE_AFTER_QUEST",
        "SPACE_BEFORE_COLON",
        "SPACE_AFTER_COLON",
        "SPACE_WITHIN_BRACKETS",
        "SPACE_WITHIN_ARRAY_INITIALIZER_BRACES",
        "SPACE_AFTER_COMMA",
        "SPACE_BEFORE_COMMA",
        "SPACE_AFTER_SEMICOLON",
        "SPACE_BEFORE_SEMICOLON",
        "SPACE_AFTER_TYPE_CAST",
        "SPACE_AROUND_UNARY_OPERATOR",

        "SPACE_BEFORE_FINALLY_KEYWORD",
        "SPACE_BEFORE_FINALLY_LBRACE",
        "SPACE_BEFORE_ELSE_KEYWORD",
        "SPACE_BEFORE_WHILE_KEYWORD",
        "SPACE_BEFORE_CATCH_KEYWORD"
      );

      // Relabels keep the stored common field but show PHP wording; the label text comes from the
      // message bundle, so only the key is fixed here.
      consumer.renameStandardOption("SPACE_AROUND_RELATIONAL_OPERATORS", PhpFrontBackBundle.message("code.style.option.relational.operators"));

      // Custom options take the owning settings class, the exact field name in it, the label and
      // the group constant; with no anchor the option is added at the end of that group, so call
      // order decides display order within a group.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "CONCAT_SPACES",
        PhpFrontBackBundle.message("code.style.option.concatenation"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_AROUND_OPERATORS);

      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACES_AROUND_ARROW",
        PhpFrontBackBundle.message("code.style.option.object.access.operator"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_AROUND_OPERATORS);

      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACES_AROUND_NULL_COALESCE_OPERATOR",
        PhpFrontBackBundle.message("code.style.option.null.coalescing.operator"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_AROUND_OPERATORS);

      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACE_AROUND_ASSIGNMENT_IN_DECLARE",
        PhpFrontBackBundle.message("code.style.option.assignment.in.declare.statement"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_AROUND_OPERATORS);

      // The two return type colon options are paired with the `function bar() : Foo` line in
      // SPACING_CODE_SAMPLE, which is what their effect shows up on in the preview.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACE_BEFORE_COLON_IN_RETURN_TYPE",
        PhpFrontBackBundle.message("code.style.option.before.colon.in.return.type"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_OTHER);

      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACE_AFTER_COLON_IN_RETURN_TYPE",
        PhpFrontBackBundle.message("code.style.option.after.colon.in.return.type"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_OTHER);

      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACES_AROUND_PIPE_IN_UNION_TYPE",
        PhpFrontBackBundle.message("code.style.option.space.around.pipe.in.union.types"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_OTHER);

      // Named-argument colon spacing is previewed by the `$obj->foo(x: 1)` call in the spacing
      // sample.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACE_BEFORE_COLON_IN_NAMED_ARGUMENT",
        PhpFrontBackBundle.message("code.style.option.before.colon.in.named.argument"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_OTHER);

      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACE_AFTER_COLON_IN_NAMED_ARGUMENT",
        PhpFrontBackBundle.message("code.style.option.after.colon.in.named.argument"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_OTHER);

      // Enum backed type colon spacing is previewed by `enum a: int {}` near the end of the
      // spacing sample.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACE_BEFORE_COLON_IN_ENUM_BACKED_TYPE",
        PhpFrontBackBundle.message("code.style.option.before.colon.in.enum.backed.type"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_OTHER);

      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACE_AFTER_COLON_IN_ENUM_BACKED_TYPE",
        PhpFrontBackBundle.message("code.style.option.after.colon.in.enum.backed.type"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_OTHER);

      // The same bundle key is reused at 183 and 185: one relabels the before-parentheses option
      // and the other the within-parentheses option, so the two share a label but sit in different
      // groups.
      consumer.renameStandardOption("SPACE_BEFORE_METHOD_CALL_PARENTHESES", PhpFrontBackBundle.message("code.style.option.function.call.parentheses"));
      consumer.renameStandardOption("SPACE_BEFORE_METHOD_PARENTHESES", PhpFrontBackBundle.message("code.style.option.function.declaration.parentheses"));
      consumer.renameStandardOption("SPACE_WITHIN_METHOD_CALL_PARENTHESES", PhpFrontBackBundle.message("code.style.option.function.call.parentheses"));
      consumer.renameStandardOption("SPACE_WITHIN_METHOD_PARENTHESES", PhpFrontBackBundle.message("code.style.option.function.declaration.parentheses"));
      consumer.renameStandardOption("SPACE_BEFORE_METHOD_LBRACE", PhpFrontBackBundle.message("code.style.option.function.left.brace"));

      // Both array initializer options get the same parentheses label, one for the space before
      // and one for the space within.
      consumer.renameStandardOption("SPACE_BEFORE_ARRAY_INITIALIZER_LBRACE", PhpFrontBackBundle.message("code.style.option.array.initializer.parentheses"));
      consumer.renameStandardOption("SPACE_WITHIN_ARRAY_INITIALIZER_BRACES", PhpFrontBackBundle.message("code.style.option.array.initializer.parentheses"));
      // Moves the before-array-initializer option from its default group into the
      // before-parentheses group, where its parentheses label now places it next to the function
      // call options.
      consumer.moveStandardOption("SPACE_BEFORE_ARRAY_INITIALIZER_LBRACE", CodeStyleSettingsCustomizableOptions.getInstance().SPACES_BEFORE_PARENTHESES);

      // The two unary-not options are separate PHP fields, previewed by `!0 > $x && !$x < 10` in
      // the spacing sample.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACE_BEFORE_UNARY_NOT",
        PhpFrontBackBundle.message("code.style.option.before.unary.not"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_OTHER);

      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACE_AFTER_UNARY_NOT",
        PhpFrontBackBundle.message("code.style.option.after.unary.not"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_OTHER);

      // Relabels the platform's general unary option so it is distinct from the unary-not options
      // just added.
      consumer.renameStandardOption("SPACE_AROUND_UNARY_OPERATOR", PhpFrontBackBundle.message("code.style.option.unary.additive.operators"));

      // Placed in the ternary group; previewed by `$k = $x ?: 0;`, where the question mark and
      // colon are adjacent.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACE_BETWEEN_TERNARY_QUEST_AND_COLON",
        PhpFrontBackBundle.message("code.style.option.between.and"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_IN_TERNARY_OPERATOR
      );
      // The anchor inserts this option directly after SPACE_WITHIN_BRACKETS, which the
      // showStandardOptions call above shows; the anchor names a field, not a label, so relabeling
      // that option does not move this one.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACES_AROUND_VAR_WITHIN_BRACKETS",
        PhpFrontBackBundle.message("code.style.option.brackets.around.variable.expression"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_WITHIN,
        CodeStyleSettingsCustomizable.OptionAnchor.AFTER, "SPACE_WITHIN_BRACKETS"
      );

      // Previewed by the trailing `<?=foo()?>` at the end of the spacing sample.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACES_WITHIN_SHORT_ECHO_TAGS",
        PhpFrontBackBundle.message("code.style.option.and"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_WITHIN
      );

      consumer.renameStandardOption("SPACE_AROUND_SHIFT_OPERATORS", PhpFrontBackBundle.message("code.style.option.shift.operators"));

      // Anchored after SPACE_BEFORE_METHOD_CALL_PARENTHESES by field name, so it still lands there
      // even though 183 relabeled that option.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACE_BEFORE_CLOSURE_LEFT_PARENTHESIS",
        PhpFrontBackBundle.message("code.style.option.anonymous.function.parentheses"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_BEFORE_PARENTHESES,
        CodeStyleSettingsCustomizable.OptionAnchor.AFTER, "SPACE_BEFORE_METHOD_CALL_PARENTHESES"
      );

      // No anchor, so the arrow-function option goes to the end of the before-parentheses group,
      // after the array initializer option moved there at 191.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "SPACE_BEFORE_SHORT_CLOSURE_LEFT_PARENTHESIS",
        PhpFrontBackBundle.message("code.style.option.arrow.function.parentheses"),
        CodeStyleSettingsCustomizableOptions.getInstance().SPACES_BEFORE_PARENTHESES
      );

      consumer.renameStandardOption("SPACE_AROUND_MULTIPLICATIVE_OPERATORS", PhpFrontBackBundle.message("code.style.option.multiplicative.operators"));
    }
    else if (settingsType == SettingsType.BLANK_LINES_SETTINGS) {
      // Common blank-line fields named after Java packages and imports are reused for PHP
      // namespaces and use statements; the renames below give them PHP labels while the stored
      // fields keep their platform names.
      consumer.showStandardOptions("BLANK_LINES_AROUND_CLASS",
                                   "BLANK_LINES_AROUND_FIELD",
                                   "BLANK_LINES_AROUND_METHOD",
                                   "BLANK_LINES_BEFORE_METHOD_BODY",
                                   "BLANK_LINES_AFTER_CLASS_HEADER",
                                   "BLANK_LINES_BEFORE_CLASS_END",
                                   "KEEP_BLANK_LINES_IN_DECLARATIONS",
                                   "KEEP_BLANK_LINES_IN_CODE",
                                   "KEEP_BLANK_LINES_BEFORE_RBRACE",
                                   "BLANK_LINES_BEFORE_PACKAGE",
                                   "BLANK_LINES_AFTER_PACKAGE",
                                   "BLANK_LINES_BEFORE_IMPORTS",
                                   "BLANK_LINES_AFTER_IMPORTS"
      );
      // BLANK_LINES_AROUND_FIELD is shown as the property option; customizeDefaults sets its
      // default to 0.
      consumer.renameStandardOption("BLANK_LINES_AROUND_FIELD", PhpFrontBackBundle.message("code.style.option.around.property"));
      consumer.renameStandardOption("BLANK_LINES_BEFORE_PACKAGE", PhpFrontBackBundle.message("code.style.option.before.namespace"));
      consumer.renameStandardOption("BLANK_LINES_AFTER_PACKAGE", PhpFrontBackBundle.message("code.style.option.after.namespace"));
      consumer.renameStandardOption("BLANK_LINES_BEFORE_IMPORTS", PhpFrontBackBundle.message("code.style.option.before.use.statements"));
      consumer.renameStandardOption("BLANK_LINES_AFTER_IMPORTS", PhpFrontBackBundle.message("code.style.option.after.use.statements"));
      consumer.renameStandardOption("BLANK_LINES_AFTER_CLASS_HEADER", PhpFrontBackBundle.message("code.style.option.before.class.body"));
      consumer.renameStandardOption("BLANK_LINES_BEFORE_CLASS_END", PhpFrontBackBundle.message("code.style.option.after.class.body"));

      // Class constants and enum cases get their own PHP fields, previewed by the `const X`/`const
      // Y` lines and the `enum Suit` cases in BLANK_LINE_CODE_SAMPLE.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "BLANK_LINES_AROUND_CONSTANTS",
        PhpFrontBackBundle.message("code.style.option.around.class.constants"),
        CodeStyleSettingsCustomizableOptions.getInstance().BLANK_LINES
      );

      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "BLANK_LINES_AROUND_ENUM_CASES",
        PhpFrontBackBundle.message("code.style.option.around.enum.cases"),
        CodeStyleSettingsCustomizableOptions.getInstance().BLANK_LINES
      );

      // Anchored after the before-use-statements option, so the group use spacing sits between the
      // use options rather than at the end of the group.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "BLANK_LINES_BETWEEN_IMPORTS",
        PhpFrontBackBundle.message("code.style.option.between.group.use.statements"),
        CodeStyleSettingsCustomizableOptions.getInstance().BLANK_LINES,
        CodeStyleSettingsCustomizable.OptionAnchor.AFTER, "BLANK_LINES_BEFORE_IMPORTS"
      );

      // Anchored before the namespace option, so the opening tag option is listed first, matching
      // the order of `<?php` and `namespace` in the sample.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "BLANK_LINES_AFTER_OPENING_TAG",
        PhpFrontBackBundle.message("code.style.option.after.opening.tag"),
        CodeStyleSettingsCustomizableOptions.getInstance().BLANK_LINES,
        CodeStyleSettingsCustomizable.OptionAnchor.BEFORE, "BLANK_LINES_BEFORE_PACKAGE"
      );

      // Previewed by the blank lines between the closing brace of `function_declaration` and the
      // `register_function` call in the blank-line sample.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "BLANK_LINES_AFTER_FUNCTION",
        PhpFrontBackBundle.message("code.style.option.after.function"),
        CodeStyleSettingsCustomizableOptions.getInstance().BLANK_LINES
      );

      // Previewed by `bar_2` and `bar_3` in the blank-line sample: one returns directly, the other
      // has an `echo` before its `return`.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "BLANK_LINES_BEFORE_RETURN_STATEMENT",
        PhpFrontBackBundle.message("code.style.option.before.return.statement"),
        CodeStyleSettingsCustomizableOptions.getInstance().BLANK_LINES,
        CodeStyleSettingsCustomizable.OptionAnchor.AFTER, "BLANK_LINES_BEFORE_METHOD_BODY"
      );

      // Lands in the keep-blank-lines group just before KEEP_BLANK_LINES_BEFORE_RBRACE, so the
      // after-left-brace and before-right-brace options appear as a pair.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "KEEP_BLANK_LINES_AFTER_LBRACE",
        PhpFrontBackBundle.message("code.style.option.after"),
        CodeStyleSettingsCustomizableOptions.getInstance().BLANK_LINES_KEEP,
        CodeStyleSettingsCustomizable.OptionAnchor.BEFORE, "KEEP_BLANK_LINES_BEFORE_RBRACE"
      );
    }
    else if (settingsType == SettingsType.WRAPPING_AND_BRACES_SETTINGS) {
      // Only these common wrapping and brace options appear on this tab; several are later used as
      // anchors or relabeled, so dropping one here also affects those calls.
      consumer.showStandardOptions(
        "RIGHT_MARGIN",
        "WRAP_ON_TYPING",
        "KEEP_LINE_BREAKS",
        "KEEP_FIRST_COLUMN_COMMENT",
        "KEEP_CONTROL_STATEMENT_IN_ONE_LINE",
        "BRACE_STYLE",
        "CLASS_BRACE_STYLE",
        "METHOD_BRACE_STYLE",
        "LAMBDA_BRACE_STYLE",
        "EXTENDS_LIST_WRAP",
        "EXTENDS_KEYWORD_WRAP",
        "CALL_PARAMETERS_WRAP",
        "CALL_PARAMETERS_LPAREN_ON_NEXT_LINE",
        "CALL_PARAMETERS_RPAREN_ON_NEXT_LINE",
        "METHOD_PARAMETERS_WRAP",
        "METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE",
        "METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE",
        "IF_BRACE_FORCE",
        "DOWHILE_BRACE_FORCE",
        "WHILE_BRACE_FORCE",
        "FOR_BRACE_FORCE",
        "ELSE_ON_NEW_LINE",
        "WHILE_ON_NEW_LINE",
        "CATCH_ON_NEW_LINE",
        "FINALLY_ON_NEW_LINE",
        "INDENT_CASE_FROM_SWITCH",
        "ALIGN_MULTILINE_PARAMETERS",
        "ALIGN_MULTILINE_PARAMETERS_IN_CALLS",
        "ALIGN_MULTILINE_FOR",
        "ALIGN_MULTILINE_BINARY_OPERATION",
        "ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION",
        "ALIGN_MULTILINE_EXTENDS_LIST",
        "METHOD_CALL_CHAIN_WRAP",
        "ALIGN_MULTILINE_CHAINED_METHODS",
        "FOR_STATEMENT_WRAP",
        "FOR_STATEMENT_LPAREN_ON_NEXT_LINE",
        "FOR_STATEMENT_RPAREN_ON_NEXT_LINE",
        "BINARY_OPERATION_WRAP",
        "BINARY_OPERATION_SIGN_ON_NEXT_LINE",
        "TERNARY_OPERATION_WRAP",
        "TERNARY_OPERATION_SIGNS_ON_NEXT_LINE",
        "ARRAY_INITIALIZER_WRAP",
        "ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE",
        "ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE",
        "ASSIGNMENT_WRAP",
        "PLACE_ASSIGNMENT_SIGN_ON_NEXT_LINE",
        "PARENTHESES_EXPRESSION_LPAREN_WRAP",
        "PARENTHESES_EXPRESSION_RPAREN_WRAP",
        "ALIGN_MULTILINE_TERNARY_OPERATION",
        "MODIFIER_LIST_WRAP",
        "KEEP_SIMPLE_METHODS_IN_ONE_LINE",
        "KEEP_SIMPLE_CLASSES_IN_ONE_LINE",
        "SPECIAL_ELSE_IF_TREATMENT",
        "ALIGN_GROUP_FIELD_DECLARATIONS",
        "INDENT_BREAK_FROM_CASE"
      );
      // The two bundle keys used here are reused at 383 and 390, so the array initializer and
      // if-statement groups show the same pair of labels for their opening and closing
      // parentheses.
      consumer.renameStandardOption("ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE", PhpFrontBackBundle.message("code.style.option.new.line.after"));
      consumer.renameStandardOption("ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE", PhpFrontBackBundle.message("code.style.option.place.on.new.line2"));
      // Both if-parenthesis options are anchored before IF_BRACE_FORCE, so they appear ahead of
      // the force-braces option in the if-statement group.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "IF_LPAREN_ON_NEXT_LINE",
        PhpFrontBackBundle.message("code.style.option.new.line.after"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_IF_STATEMENT,
        CodeStyleSettingsCustomizable.OptionAnchor.BEFORE, "IF_BRACE_FORCE"
      );
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "IF_RPAREN_ON_NEXT_LINE",
        PhpFrontBackBundle.message("code.style.option.place.on.new.line2"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_IF_STATEMENT,
        CodeStyleSettingsCustomizable.OptionAnchor.BEFORE, "IF_BRACE_FORCE"
      );

      // Relabels the platform's method and lambda brace options as the function and closure
      // options; the stored fields are still METHOD_BRACE_STYLE and LAMBDA_BRACE_STYLE.
      consumer.renameStandardOption("METHOD_BRACE_STYLE", PhpFrontBackBundle.message("code.style.option.in.function.declaration"));
      consumer.renameStandardOption("LAMBDA_BRACE_STYLE", PhpFrontBackBundle.message("code.style.option.in.closure.declaration"));
      consumer.renameStandardOption("METHOD_PARAMETERS_WRAP", PhpFrontBackBundle.message("code.style.option.function.declaration.parameters"));
      consumer.renameStandardOption("CALL_PARAMETERS_WRAP", PhpFrontBackBundle.message("code.style.option.function.constructor.call.arguments"));

      // The two trailing arguments turn this into a selection: the platform's brace placement
      // names are shown, and the matching value from BRACE_PLACEMENT_VALUES is stored in
      // ANONYMOUS_BRACE_STYLE.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "ANONYMOUS_BRACE_STYLE",
        PhpFrontBackBundle.message("code.style.option.in.anonymous.class.declaration"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_BRACES,
        CodeStyleSettingsCustomizable.OptionAnchor.AFTER, "CLASS_BRACE_STYLE",
        CodeStyleSettingsCustomizableOptions.getInstance().BRACE_PLACEMENT_OPTIONS,
        CodeStyleSettingsCustomizable.BRACE_PLACEMENT_VALUES
      );
      // Anchored after the function brace style and previewed by the empty `function f2(array
      // $arr) {}` in the wrapping sample.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "FORCE_EMPTY_METHODS_IN_ONE_LINE",
        PhpFrontBackBundle.message("code.style.option.force.empty.functions.braces.in.one.line"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_BRACES,
        CodeStyleSettingsCustomizable.OptionAnchor.AFTER, "METHOD_BRACE_STYLE"
      );
      // Anchored after CLASS_BRACE_STYLE, as the anonymous class option at 403 also is; both are
      // inserted after the same anchor.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "FORCE_EMPTY_CLASSES_IN_ONE_LINE",
        PhpFrontBackBundle.message("code.style.option.force.empty.classes.braces.in.one.line"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_BRACES,
        CodeStyleSettingsCustomizable.OptionAnchor.AFTER, "CLASS_BRACE_STYLE"
      );

      // The label array and the value array are matched by index. Choosing the second label stores
      // 1 in PLACE_PARENS_FOR_CONSTRUCTOR and the third stores 2, so the two arrays must keep the
      // same length and order.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "PLACE_PARENS_FOR_CONSTRUCTOR",
        PhpFrontBackBundle.message("code.style.option.place.for.constructor"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_METHOD_ARGUMENTS_WRAPPING,
        new String[]{PhpFrontBackBundle.message("code.style.option.place.braces.for.constructor.as.is"),
          PhpFrontBackBundle.message("code.style.option.place.braces.for.constructor.always"),
          PhpFrontBackBundle.message("code.style.option.place.braces.for.constructor.never")},
        new int[]{0, 1, 2});

      // FOR_STATEMENT_WRAP is shown as the for/foreach option; the wrapping sample has both a
      // `for` and a `foreach` for it to act on.
      consumer.renameStandardOption("FOR_STATEMENT_WRAP", PhpFrontBackBundle.message("code.style.option.for.foreach.statements"));

      // Previewed by multi-line parameter lists such as `function bar($x,` followed by `$y, int
      // $z=1) {` in the wrapping sample.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "KEEP_RPAREN_AND_LBRACE_ON_ONE_LINE",
        PhpFrontBackBundle.message("code.style.option.keep.and.on.one.line"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_METHOD_PARAMETERS
      );

      // Previewed by runs of consecutive assignments in the wrapping sample, such as `$x`, `$y`
      // and `$z` inside fOne.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "ALIGN_ASSIGNMENTS",
        PhpFrontBackBundle.message("code.style.option.align.consecutive.assignments"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_ASSIGNMENT
      );

      // Class constant alignment and enum case alignment at 462 both sit in the
      // fields-and-variables group, next to the relabeled property alignment at 460.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "ALIGN_CLASS_CONSTANTS",
        PhpFrontBackBundle.message("code.style.option.align.constants"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_FIELDS_VARIABLES_GROUPS
      );

      consumer.renameStandardOption("ALIGN_GROUP_FIELD_DECLARATIONS", PhpFrontBackBundle.message("code.style.option.align.properties.in.columns"));

      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "ALIGN_ENUM_CASES",
        PhpFrontBackBundle.message("code.style.option.align.enum.cases"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_FIELDS_VARIABLES_GROUPS
      );

      // Here the first argument is a group title, not an option name, so this renames the whole
      // fields-and-variables group heading on the PHP tab.
      consumer.renameStandardOption(CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_FIELDS_VARIABLES_GROUPS, PhpFrontBackBundle.message("code.style.option.class.field.constant.groups"));

      // Both chained-call options go into the call-chain group, previewed by `$foo->one("a",
      // "b")->two(...)->three("fg")->four();`.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "MULTILINE_CHAINED_CALLS_SEMICOLON_ON_NEW_LINE",
        PhpFrontBackBundle.message("code.style.option.place.on.new.line"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_CALL_CHAIN
      );

      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "MULTILINE_CHAINED_CALLS_FIRST_CALL_ON_NEW_LINE",
        PhpFrontBackBundle.message("code.style.option.place.first.call.on.new.line"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_CALL_CHAIN
      );

      // Anchored right after the multi-line array alignment option, previewed by the `0 => "zero",
      // 123 => "one two three"` array.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "ALIGN_KEY_VALUE_PAIRS",
        PhpFrontBackBundle.message("code.style.option.align.key.value.pairs"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_ARRAY_INITIALIZER,
        CodeStyleSettingsCustomizable.OptionAnchor.AFTER, "ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION"
      );

      // The fourth argument is a bundle message rather than a platform group constant, so the
      // option appears under a PHP-specific group title.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "RETURN_TYPE_ON_NEW_LINE",
        PhpFrontBackBundle.message("code.style.option.return.type.on.new.line"),
        PhpFrontBackBundle.message("code.style.option.function.return.type")
      );

      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "ALIGN_INLINE_COMMENTS",
        PhpFrontBackBundle.message("code.style.option.align.inline.comments"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_COMMENTS
      );

      // Uses its own message-titled group like the return type option, so it does not appear under
      // any platform group.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "NEW_LINE_AFTER_PHP_OPENING_TAG",
        PhpFrontBackBundle.message("code.style.option.new.line.after.php.tag"),
        PhpFrontBackBundle.message("code.style.option.php.opening.tag")
      );

      // Named-argument alignment and the multiline arrays and lambdas option both sit in the
      // method arguments group, next to PLACE_PARENS_FOR_CONSTRUCTOR, and are previewed by `f(a:
      // 1, ab:2, abc:3)` and `f2([0 => 5, 1 => 7,])`.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "ALIGN_NAMED_ARGUMENTS",
        PhpFrontBackBundle.message("label.align.named.arguments"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_METHOD_ARGUMENTS_WRAPPING
      );

      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "TREAT_MULTILINE_ARRAYS_AND_LAMBDAS_MULTILINE",
        PhpFrontBackBundle.message("code.style.option.multiline.arrays.lambdas"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_METHOD_ARGUMENTS_WRAPPING
      );

      // Previewed by the deliberately misaligned `echo match($j) {...}` arms in the wrapping
      // sample.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "ALIGN_MATCH_ARM_BODIES",
        PhpFrontBackBundle.message("code.style.option.match.expression.align.match.arm.bodies"),
        PhpFrontBackBundle.message("code.style.option.match.expression")
      );

      // Previewed by the `fn(int $x, int $y): int => $x + $y` closure, which has its body on the
      // line after the arrow.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "MULTILINE_CLOSURE_LAMBDA_ON_NEW_LINE",
        PhpFrontBackBundle.message("code.style.option.place.lambda.on.new.line"),
        PhpFrontBackBundle.message("code.style.option.short.closure")
      );

      // Previewed by the `$value =` assignment, whose heredoc opener starts on the following line.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "HEREDOC_ON_SAME_LINE",
        PhpFrontBackBundle.message("code.style.place.here.now.doc.on.the.same.line"),
        PhpFrontBackBundle.message("code.style.option.here.now.doc")
      );

      // Unlike ANONYMOUS_BRACE_STYLE, only two placements are offered. The label for end of line
      // stores 1 and the label for next line stores 2, matched by index. Anchoring before
      // CLASS_BRACE_STYLE lists namespace braces first.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "NAMESPACE_BRACE_STYLE",
        PhpFrontBackBundle.message("code.style.option.in.namespace"),
        CodeStyleSettingsCustomizableOptions.getInstance().WRAPPING_BRACES,
        CodeStyleSettingsCustomizable.OptionAnchor.BEFORE, "CLASS_BRACE_STYLE",
        new String[]{ApplicationBundle.message("wrapping.brace.placement.end.of.line"),
          ApplicationBundle.message("wrapping.brace.placement.next.line")},
        new int[]{1, 2}
      );

      // The group argument is null, so the option is not filed under a named group; the label and
      // the wrap choice list with its values define it on its own.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "GROUP_USE_WRAP",
        PhpFrontBackBundle.message("code.style.option.group.use"),
        null,
        CodeStyleSettingsCustomizableOptions.getInstance().WRAP_OPTIONS, CodeStyleSettingsCustomizable.WRAP_VALUES
      );

      // Attribute wrapping uses the singleton variants of the wrap choices, previewed by
      // `#[Attribute] #[Attribute(1,2)] function foo()` and the attributed parameter of fOne.
      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "ATTRIBUTES_WRAP",
        PhpFrontBackBundle.message("code.style.option.attributes"),
        null,
        CodeStyleSettingsCustomizableOptions.getInstance().WRAP_OPTIONS_FOR_SINGLETON, CodeStyleSettingsCustomizable.WRAP_VALUES_FOR_SINGLETON
      );

      consumer.showCustomOption(
        PhpCodeStyleSettings.class,
        "PARAMETERS_ATTRIBUTES_WRAP",
        PhpFrontBackBundle.message("code.style.option.parameter.attributes"),
        null,
        CodeStyleSettingsCustomizableOptions.getInstance().WRAP_OPTIONS_FOR_SINGLETON, CodeStyleSettingsCustomizable.WRAP_VALUES_FOR_SINGLETON
      );
    }
    else if (settingsType == SettingsType.COMMENTER_SETTINGS) {
      // The commenter tab shows only these two standard options; the two separate calls add them
      // in this order.
      consumer.showStandardOptions("LINE_COMMENT_AT_FIRST_COLUMN");
      consumer.showStandardOptions("LINE_COMMENT_ADD_SPACE");
    }
  }

  /**
   * Defaults that differ from the platform's: next-line braces for classes and functions, no space
   * after casts, and one blank line before and none after a namespace declaration. The PSR style
   * below raises BLANK_LINES_AFTER_PACKAGE to 1.
   */
  @Override
  protected void customizeDefaults(@NotNull CommonCodeStyleSettings commonSettings, @NotNull CommonCodeStyleSettings.IndentOptions indentOptions) {
    commonSettings.CLASS_BRACE_STYLE = CommonCodeStyleSettings.NEXT_LINE;
    commonSettings.METHOD_BRACE_STYLE = CommonCodeStyleSettings.NEXT_LINE;
    commonSettings.SPECIAL_ELSE_IF_TREATMENT = false;
    commonSettings.SPACE_AFTER_TYPE_CAST = false;
    commonSettings.BLANK_LINES_BEFORE_PACKAGE = 1;
    commonSettings.BLANK_LINES_AFTER_PACKAGE = 0;
    commonSettings.BLANK_LINES_AROUND_FIELD = 0;
    // Continuation lines get 4 columns; the indent size itself is left at the platform default
    // here and is set to 4 only by the PSR style.
    indentOptions.CONTINUATION_INDENT_SIZE = 4;
  }

  /**
   * A named predefined style that first applies its base and then overwrites a fixed set of
   * common, indent and PHP-only values; no state is held between calls.
   */
  @SuppressWarnings("unused")
  public static class PSR1PSR2CodeStyle extends PhpPredefinedCodeStyleBase {

    /**
     * Marked as not needing translation because it is the fixed display name of the style.
     */
    @NlsSafe
    private static final String PSR_1_PSR_2 = "PSR1/PSR2";

    /**
     * Lets a caller supply a different display name while keeping the same apply logic.
     */
    public PSR1PSR2CodeStyle(@NlsContexts.ListItem @NotNull String name) {
      super(name);
    }

    public PSR1PSR2CodeStyle() {
      // The no-argument form names the style with the fixed PSR_1_PSR_2 text.
      super(PSR_1_PSR_2);
    }

    @Override
    public void apply(CodeStyleSettings settings) {
      // Runs the base first so that every assignment below takes effect over whatever the base
      // sets; calling it last could overwrite these values.
      super.apply(settings);
      // The language comes from the base class, and the settings are edited in place on the object
      // passed in.
      CommonCodeStyleSettings commonSettings = settings.getCommonSettings(getLanguage());
      // Forces braces on do-while, for, if and while bodies, so a one-line body like `if (true) $x
      // = 10;` gains braces.
      commonSettings.DOWHILE_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS;
      commonSettings.FOR_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS;
      commonSettings.IF_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS;
      commonSettings.WHILE_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS;
      commonSettings.CLASS_BRACE_STYLE = CommonCodeStyleSettings.NEXT_LINE;
      commonSettings.METHOD_BRACE_STYLE = CommonCodeStyleSettings.NEXT_LINE;
      // Class and function braces go on the next line, while every other block keeps its brace at
      // the end of the line.
      commonSettings.BRACE_STYLE = CommonCodeStyleSettings.END_OF_LINE;
      // Overrides the 0 set in customizeDefaults, giving one blank line after the namespace
      // declaration.
      commonSettings.BLANK_LINES_AFTER_PACKAGE = 1;
      // Indent options are looked up by file type, not language, and are changed in place: 4
      // columns and spaces instead of tabs.
      CommonCodeStyleSettings.IndentOptions indentOptions = settings.getIndentOptions(PhpFileType.INSTANCE);
      indentOptions.INDENT_SIZE = 4;
      indentOptions.USE_TAB_CHARACTER = false;
      // Control keywords get a space before their parentheses, while function declarations and
      // calls (637–638) get none.
      commonSettings.SPACE_BEFORE_IF_PARENTHESES = true;
      commonSettings.SPACE_BEFORE_WHILE_PARENTHESES = true;
      commonSettings.SPACE_BEFORE_FOR_PARENTHESES = true;
      commonSettings.SPACE_BEFORE_TRY_PARENTHESES = true;
      commonSettings.SPACE_BEFORE_SWITCH_PARENTHESES = true;
      commonSettings.SPACE_BEFORE_CATCH_PARENTHESES = true;
      commonSettings.SPACE_BEFORE_METHOD_PARENTHESES = false;
      commonSettings.SPACE_BEFORE_METHOD_CALL_PARENTHESES = false;
      commonSettings.SPACE_WITHIN_IF_PARENTHESES = false;
      commonSettings.SPACE_WITHIN_WHILE_PARENTHESES = false;
      commonSettings.SPACE_WITHIN_FOR_PARENTHESES = false;
      commonSettings.SPACE_WITHIN_TRY_PARENTHESES = false;
      commonSettings.SPACE_WITHIN_SWITCH_PARENTHESES = false;
      commonSettings.SPACE_WITHIN_CATCH_PARENTHESES = false;
      commonSettings.SPACE_BEFORE_IF_LBRACE = true;
      commonSettings.SPACE_BEFORE_WHILE_LBRACE = true;
      commonSettings.SPACE_BEFORE_ELSE_LBRACE = true;
      commonSettings.SPACE_BEFORE_FOR_LBRACE = true;
      commonSettings.SPACE_BEFORE_DO_LBRACE = true;
      commonSettings.SPACE_BEFORE_SWITCH_LBRACE = true;
      commonSettings.ELSE_ON_NEW_LINE = false;
      commonSettings.SPACE_BEFORE_COMMA = false;
      // The two wrap flags are combined bitwise into one value. Together with 655–656, a long
      // parameter list puts each parameter on its own line and both parentheses on their own
      // lines.
      commonSettings.METHOD_PARAMETERS_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED | CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM;
      commonSettings.ALIGN_MULTILINE_PARAMETERS = false;
      commonSettings.METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE = true;
      commonSettings.METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE = true;

      commonSettings.SPACE_WITHIN_ARRAY_INITIALIZER_BRACES = false;
      commonSettings.SPACE_AFTER_TYPE_CAST = false;
      commonSettings.SPACE_AROUND_UNARY_OPERATOR = false;
      commonSettings.SPACE_WITHIN_PARENTHESES = false;

      // Call arguments use only the as-needed flag, without every-item wrapping, and their
      // parentheses stay on the same lines as the arguments.
      commonSettings.CALL_PARAMETERS_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED;
      commonSettings.ALIGN_MULTILINE_PARAMETERS_IN_CALLS = false;
      commonSettings.CALL_PARAMETERS_LPAREN_ON_NEXT_LINE = false;
      commonSettings.CALL_PARAMETERS_RPAREN_ON_NEXT_LINE = false;
      commonSettings.SPACE_WITHIN_METHOD_PARENTHESES = false;
      commonSettings.SPACE_WITHIN_METHOD_CALL_PARENTHESES = false;
      commonSettings.INDENT_CASE_FROM_SWITCH = true;
      commonSettings.WHILE_ON_NEW_LINE = false;
      commonSettings.CATCH_ON_NEW_LINE = false;
      // Arrays get the same combined flags and brace placement as method parameters at 653–656.
      commonSettings.ARRAY_INITIALIZER_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED | CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM;
      commonSettings.ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE = true;
      commonSettings.ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE = true;

      // Returns the container that createCustomSettings created for these settings, so the
      // PHP-only fields below are written to the same object the formatter reads.
      PhpCodeStyleSettings phpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
      // The upper-case and lower-case flags are set as opposite pairs, so true, false and null
      // constants come out in lower case only.
      phpSettings.UPPER_CASE_BOOLEAN_CONST = false;
      phpSettings.UPPER_CASE_NULL_CONST = false;
      phpSettings.LOWER_CASE_BOOLEAN_CONST = true;
      phpSettings.LOWER_CASE_NULL_CONST = true;
      phpSettings.KEEP_RPAREN_AND_LBRACE_ON_ONE_LINE = true;
      // Anonymous functions get a space before their parameter list and arrow functions do not,
      // matching the two spacing options shown at 230 and 238.
      phpSettings.SPACE_BEFORE_CLOSURE_LEFT_PARENTHESIS = true;
      phpSettings.SPACE_BEFORE_SHORT_CLOSURE_LEFT_PARENTHESIS = false;
      // Selects the COMBINE value of ElseIfStyle; the `else if (true)` line in the wrapping sample
      // is where this style applies.
      phpSettings.ELSE_IF_STYLE = PhpCodeStyleSettings.ElseIfStyle.COMBINE;
    }
  }

  @Override
  public IndentOptionsEditor getIndentOptionsEditor() {
    // Replaces the platform's indent panel with a PHP-specific editor for the indent tab.
    return new PhpSmartIndentOptionsEditor();
  }

  @Override
  public int getRightMargin(@NotNull SettingsType settingsType) {
    // The wrapping preview uses a 40-column margin, so the long sample lines cross it and the wrap
    // options visibly change the preview; every other tab uses the inherited margin.
    if (settingsType == SettingsType.WRAPPING_AND_BRACES_SETTINGS) {
      return 40;
    }
    return super.getRightMargin(settingsType);
  }

  /**
   * The Java text block drops the shared 4-space indent, so the preview starts at column 0. The
   * closing `?><div><?=foo()?></div>` sits on the same line as the closing quotes, so the sample
   * has no trailing newline.
   */
  private static final String SPACING_CODE_SAMPLE = """
    <?php
    declare(strict_types=1);

    class Foo
    {
        function foo($x, $z)
        {
            global $k, $s1;
            $obj->foo(x: 1)->bar();
            $arr = array(0 => "zero", 1 => "one");
      call_func(function() { return 0; });
      call_func(fn() => 0);
            for ($i = 0; $i < $x; $i++) {
                $y += ($y ^ 0x123) << 2;
            }
            $k = $x > 15 ? 1 : 2;
            $k = $x ?: 0;
            $k = $x ?? $z;
            $k = $x <=> $z;
            do {
                try {
                    if (!0 > $x && !$x < 10) {
                        while ($x != $y) {
                            $x = f($x * 3 + 5);
                        }
                        $z += 2;
                    } elseif ($x > 20) {
                        $z = $x << 1;
                    } else {
                        $z = $x | 2;
                    }
                    $j = (int)$z;
                    switch ($j) {
                        case 0:
                            $s1 = 'zero';
                            break;
                        case 2:
                            $s1 = 'two';
                            break;
                        default:
                            $s1 = 'other';
                    }
                } catch (exception $e) {
                    $t = $one[0];
                    $u = $one['str'];
                    $v = $one[$x[1]];
                    echo $val{foo . $num}[$cell{$a}];
                } finally {
                    // do something
                }
            } while ($x < 0);
        }
    }
    function bar() : Foo
    {
    }
    enum a: int {}
    ?><div><?=foo()?></div>""";

  /**
   * Deliberately badly formatted, so the general preview shows the formatter normalizing it. The
   * `\s` escapes keep whitespace-only lines from being stripped, as Java text blocks drop trailing
   * spaces otherwise.
   */
  private static final String GENERAL_CODE_SAMPLE = """
    <?php
    #[Attribute] #[Attribute(1,2)] class Foo {
      var $x;
      var $y;

     \s
    /* C-style comment */    var $arr;

    function foo (#[Attribute(1,2)] $x, $z)
    {
    global $k,$s1;
      for ($i = 0; $i < $x; $i++) { /* Another C-style comment */$y += ($y ^ 0x123) <<   2;   }


       \s
    $k = $x > 15 ? 1 : 2;
          do   {
      try {if(0 < $x && $x < 10) {
             while ($x != $y) {$x = f($x * 3 + 5);
              }
              $z += 2;}elseif   (   $x > 20    ) { $z = $x << 1;
            }else {
        $z = $x | 2;  }
         $j = (int) $z;
            switch($j) {   case 0:
                 $s1 = 'zero';         break;
               case 2:
                  $s1 = 'two';
                break;
               default:
    $s1 = 'other';
            }
          }catch (exception $e) {
    echo $val{         foo.$num      }[$cell{$a}];
          }
        }
        while(true);
    }}?>""";

  /**
   * In a Java text block `\\` yields one backslash, so the preview reads `namespace
   * Acme\Package;`. The runs of extra blank lines give the keep-blank-lines options something to
   * collapse.
   */
  private static final String BLANK_LINE_CODE_SAMPLE = """
    <?php
    namespace Acme\\Package;
    use Acme\\Foo;
    use Acme\\Bar;
    class Foo {
        var $x;
        var $y;
        function foo() {

        }
    }
    class Bar {
        const X = 1;
        const Y = 2;
        var $a;
        var $b;
        function bar() {
            $a = "a";


            $b = "b";

           \s
        }
    function bar_2() {
     return this::$a . this::$b;
    }

    function bar_3() {
    echo "null";
     return null;
    }



    }


    function function_declaration() {

    }
    register_function('function_declaration');
    enum Suit: string
    {
        case Clubs = 'C';
        case Diamonds = 'D';
        case Hearts = 'H';
        case Spades = 'S';
    }
    ?>""";

  /**
   * Sized for the 40-column margin from getRightMargin, so most constructs here are long enough to
   * wrap. The `\t` escape puts a real tab before one brace in fOne.
   */
  private static final String WRAPPING_CODE_SAMPLE = """
    <?php
    use N\\{ClassName,AnotherClassName,OneMoreClassName};
    $instance = new class {};namespace A {
    #[Attribute] #[Attribute(1,2)] function foo() {return 0;}

    function bar($x,
    $y, int $z=1) {
    $x = 0;
    // $x = 1
    do { $y += 1; }
    while ($y < 10);
    if (true) $x = 10;
    elseif ($y < 10) $x = 5;
    else if (true) $x = 5;
    for($i=0;$i<10;$i++) $yy = $x > 2 ?1:2;
    while(true) $x = 0;
    do {$x += 1;} while (true);
    foreach(array("a"=>0,"b"=>1,
    "c"=>2) as $e1){echo $e1;}
    $count = 10;
    $x = array("x","y",
    array(1=>"abc",
    2=>"def",3=>"ghi"));
    $zz = array(0.1,0.2,
    0.3,0.4);
    $x = array(
    0 => "zero",
    123 => "one two three",
    25 => "two five"
    );bar(0,bar(1,
    "b"));
    }

    abstract class Foo extends FooBaseClass implements Bar1, Bar2, Bar3 {

      var $numbers = array("one", "two", "three", "four", "five", "six");
     var $v = 0; // comment\s
     public $path = "root"; // comment

    const FIRST = 'first';
    const SECOND = 0;const Z = -1;

    function bar($v,
    $w="a") {
    $y=$w;
    $result = foo("arg1",
    "arg2",
    10);
    switch($v) {
    case 0:
    return 1;
    case 1:
    echo '1';
    break;
    case 2:
    break;
    default:
    $result = 10;
    }return $result;
    }

      public static function fOne(#[Attribute(1,2)]$argA, $argB, $argC, $argD, $argE, $argF, $argG, $argH) {
        $x = $argA + $argB + $argC + $argD + $argE + $argF + $argG + $argH;
        list($field1, $field2, $field3, $filed4, $field5, $field6) = explode(",", $x);
        fTwo($argA, $argB, $argC, fThree($argD, $argE, $argF, $argG, $argH));
        $z = $argA == "Some string" ? "yes" : "no";
        $colors = array("red", "green", "blue", "black", "white", "gray");
        $count = count($colors);
        for ($i = 0; $i < $count; $i++)\t{
          $colorString = $colors[$i];
        }
      }

      function fTwo($strA, $strB, $strC, $strD) {
        if ($strA == "one" || $strB == "two" || $strC == "three") {
          return $strA + $strB + $strC;
        }
        $x = $foo->one("a", "b")->two("c", "d", "e")->three("fg")->four();
        $y = a()->b()->c();
        return $strD;
      }

      function fThree($strA, $strB, $strC, $strD, $strE) {
        try {
    }catch(Exception $e){
    foo();
    }
    finally {
     // do something
    }
        return $strA + $strB + $strC + $strD + $strE;
      }

      protected abstract function fFour();

    }
    }
    function f($a, $ab, $abc) {}
    f(
    a: 1,
    ab:2,
    abc:3
    );
    $j = 0;

    function f2(array $arr) {}
    f2([0 => 5,
        1 => 7,]);

    echo match($j) {
    0    =>'zero',2 => 'two',
      42=> 'forty-two',
    default=>throw new Exception()
    };
    enum Suit: string
    {
        case Clubs = 'C';
        case Diamonds = 'D';
        case Hearts = 'H';
        case Spades = 'S';
    }
    $func = fn(
    int $x,
    int $y
    ): int =>
    $x + $y;
    $value =
    <<<EOD
      Example of string
      spanning multiple lines
      using heredoc syntax.
      EOD;
    """;

  /**
   * Kept short and unindented, so the indent tab preview shows only indentation of the `if` body
   * and the continuation line after `return`.
   */
  private static final String INDENT_SAMPLE = """
    <?php
    function foo() {
    if($x>5){
    echo "bar";
    }
    return
    "string";
    }
    """;
}
