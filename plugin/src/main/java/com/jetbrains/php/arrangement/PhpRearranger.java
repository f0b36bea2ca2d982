/*
 * Connects PHP code to the IDE's arrangement (member reordering) framework. Static tables, built
 * once in the class initializer, fix the supported entry types and modifiers, which modifiers fit
 * each type, which value sets are mutually exclusive, which grouping and order pairs are offered,
 * and the default rule list. The settings UI reads these through the isEnabled overloads,
 * getMutexes and getTextAttributes. parse and parseWithNew walk the PSI tree with
 * PhpArrangementVisitor and collect entries into a PhpArrangementInfo. getBlankLines maps each
 * entry's type to a PHP common code style blank-line setting.
 */
package com.jetbrains.php.arrangement;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.arrangement.ArrangementSettings;
import com.intellij.psi.codeStyle.arrangement.ArrangementUtil;
import com.intellij.psi.codeStyle.arrangement.Rearranger;
import com.intellij.psi.codeStyle.arrangement.StdArrangementSettings;
import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule;
import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingType;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementEntryType;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementModifier;
import com.intellij.psi.codeStyle.arrangement.match.StdArrangementEntryMatcher;
import com.intellij.psi.codeStyle.arrangement.match.StdArrangementMatchRule;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementAtomMatchCondition;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementCompositeMatchCondition;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementMatchCondition;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementMatchConditionVisitor;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementSettingType;
import com.intellij.psi.codeStyle.arrangement.order.ArrangementEntryOrderType;
import com.intellij.psi.codeStyle.arrangement.settings.ArrangementColorsAware;
import com.intellij.psi.codeStyle.arrangement.settings.ArrangementConditionsGrouper;
import com.intellij.psi.codeStyle.arrangement.settings.ArrangementStandardSettingsAware;
import com.intellij.util.containers.ContainerUtilRt;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRearranger implements Rearranger<PhpElementArrangementEntry>, ArrangementStandardSettingsAware, ArrangementConditionsGrouper, ArrangementColorsAware {

  /**
   * Also registered as a mutex set below, so one rule can name at most one of these types.
   */
  @NotNull private static final Set<ArrangementEntryType> SUPPORTED_TYPES = EnumSet.of(ArrangementEntryType.INTERFACE, ArrangementEntryType.CLASS,
      ArrangementEntryType.TRAIT, ArrangementEntryType.CONST, ArrangementEntryType.FIELD,
      ArrangementEntryType.CONSTRUCTOR, ArrangementEntryType.METHOD);

  @NotNull
  private static final Set<ArrangementModifier> SUPPORTED_MODIFIERS =
      EnumSet.of(ArrangementModifier.PUBLIC, ArrangementModifier.PROTECTED, ArrangementModifier.PRIVATE, ArrangementModifier.STATIC,
              ArrangementModifier.FINAL, ArrangementModifier.ABSTRACT);

  /**
   * Sentinel key into MODIFIERS_BY_TYPE for conditions with no type operand; a bare Object can
   * never equal an entry type.
   */
  @NotNull private static final Object NO_TYPE = new Object();

  /**
   * CONST, INTERFACE and TRAIT have no key here, so the lookup in isEnabled returns null for them
   * and no modifier is offered.
   */
  @NotNull private static final Map<Object, Set<ArrangementModifier>> MODIFIERS_BY_TYPE = new HashMap<>();
  /**
   * Each set holds values that may not appear together in one match rule.
   */
  @NotNull private static final Collection<Set<?>> MUTEXES = new ArrayList<>();

  /**
   * Maps each offered grouping to its allowed order types; an empty set means the grouping is
   * offered but no order type is.
   */
  private static final Map<ArrangementGroupingType, Set<ArrangementEntryOrderType>> GROUPING_RULES;
  private static final List<ArrangementGroupingRule> DEFAULT_GROUPING_RULES;
  private static final List<StdArrangementMatchRule> DEFAULT_MATCH_RULES;
  private static final StdArrangementSettings DEFAULT_SETTINGS;

  static {
    EnumSet<ArrangementModifier> visibility = EnumSet.of(ArrangementModifier.PUBLIC, ArrangementModifier.PROTECTED,
        ArrangementModifier.PRIVATE);
    // Visibility values exclude each other, so a rule cannot be both public and private.
    MUTEXES.add(visibility);
    MUTEXES.add(SUPPORTED_TYPES);

    // Visibility plus STATIC, shared by fields and by methods; concat copies, so visibility itself
    // stays as registered in MUTEXES.
    Set<ArrangementModifier> common = concat(visibility, ArrangementModifier.STATIC);
    MODIFIERS_BY_TYPE.put(NO_TYPE, SUPPORTED_MODIFIERS);
    // Classes get only FINAL and ABSTRACT, with no visibility or STATIC.
    MODIFIERS_BY_TYPE.put(ArrangementEntryType.CLASS, create(ArrangementModifier.FINAL, ArrangementModifier.ABSTRACT));
    MODIFIERS_BY_TYPE.put(ArrangementEntryType.METHOD, concat(common, ArrangementModifier.FINAL, ArrangementModifier.ABSTRACT));
    // Constructors allow visibility and FINAL but not STATIC or ABSTRACT.
    MODIFIERS_BY_TYPE.put(ArrangementEntryType.CONSTRUCTOR, concat(visibility, ArrangementModifier.FINAL));
    MODIFIERS_BY_TYPE.put(ArrangementEntryType.FIELD, common);

    GROUPING_RULES = ContainerUtilRt.newHashMap();
    GROUPING_RULES.put(ArrangementGroupingType.GETTERS_AND_SETTERS, EnumSet.noneOf(ArrangementEntryOrderType.class));
    GROUPING_RULES.put(ArrangementGroupingType.OVERRIDDEN_METHODS, EnumSet.of(ArrangementEntryOrderType.BY_NAME, ArrangementEntryOrderType.KEEP));
    GROUPING_RULES.put(ArrangementGroupingType.DEPENDENT_METHODS, EnumSet.of(ArrangementEntryOrderType.BREADTH_FIRST, ArrangementEntryOrderType.DEPTH_FIRST));

    DEFAULT_GROUPING_RULES = new ArrayList<>();
    DEFAULT_GROUPING_RULES.add(new ArrangementGroupingRule(ArrangementGroupingType.GETTERS_AND_SETTERS));
    DEFAULT_GROUPING_RULES.add(new ArrangementGroupingRule(ArrangementGroupingType.DEPENDENT_METHODS, ArrangementEntryOrderType.DEPTH_FIRST));

    // The order of the addRule calls below is the order of DEFAULT_MATCH_RULES: constants, static
    // fields by visibility, instance fields by visibility, constructor, static methods, instance
    // methods, then nested traits, interfaces and classes.
    DEFAULT_MATCH_RULES = new ArrayList<>();
    ArrangementModifier[] visibilityModifiers = { ArrangementModifier.PUBLIC, ArrangementModifier.PROTECTED,
        ArrangementModifier.PRIVATE };
    addRule(ArrangementEntryType.CONST);

    for (ArrangementModifier modifier : visibilityModifiers) {
      // For example, the first pass adds a composite rule of FIELD, STATIC and PUBLIC.
      addRule(ArrangementEntryType.FIELD, ArrangementModifier.STATIC, modifier);
    }

    for (ArrangementModifier modifier : visibilityModifiers) {
      addRule(ArrangementEntryType.FIELD, modifier);
    }

    addRule(ArrangementEntryType.CONSTRUCTOR);

    for (ArrangementModifier modifier : visibilityModifiers) {
      addRule(ArrangementEntryType.METHOD, ArrangementModifier.STATIC, modifier);
    }

    for (ArrangementModifier modifier : visibilityModifiers) {
      addRule(ArrangementEntryType.METHOD, modifier);
    }

    addRule(ArrangementEntryType.TRAIT);
    addRule(ArrangementEntryType.INTERFACE);
    addRule(ArrangementEntryType.CLASS);
    DEFAULT_SETTINGS = new StdArrangementSettings(DEFAULT_GROUPING_RULES, DEFAULT_MATCH_RULES);
  }

  /**
   * Appends to DEFAULT_MATCH_RULES, so it is meant for the static initializer, before that list is
   * wrapped into DEFAULT_SETTINGS.
   */
  private static void addRule(@NotNull Object... conditions) {
    addRule(DEFAULT_MATCH_RULES, conditions);
  }

  /**
   * ArrangementUtil.parseType infers each value's setting type, such as TYPE for FIELD or MODIFIER
   * for STATIC. One value becomes a single atom rule. Several values become one composite whose
   * operands are all the atoms; for example (METHOD, PUBLIC) yields a composite of two atoms.
   */
  public static void addRule(@NotNull List<StdArrangementMatchRule> rules, @NotNull Object... conditions) {
    if (conditions.length == 1) {
      rules.add(new StdArrangementMatchRule(new StdArrangementEntryMatcher(new ArrangementAtomMatchCondition(ArrangementUtil.parseType(conditions[0]), conditions[0]))));
      return;
    }
    ArrangementCompositeMatchCondition composite = new ArrangementCompositeMatchCondition();
    for (Object condition : conditions) {
      composite.addOperand(new ArrangementAtomMatchCondition(ArrangementUtil.parseType(condition), condition));
    }
    rules.add(new StdArrangementMatchRule(new StdArrangementEntryMatcher(composite)));
  }

  @NotNull
  private static Set<ArrangementModifier> create(ArrangementModifier... modifiers) {
    // Starts from noneOf, so a call with no arguments gives an empty set.
    EnumSet<ArrangementModifier> result = EnumSet.noneOf(ArrangementModifier.class);
    Collections.addAll(result, modifiers);
    return result;
  }

  @NotNull
  private static Set<ArrangementModifier> concat(@NotNull Set<ArrangementModifier> base, ArrangementModifier... modifiers) {
    // Returns a new set; the base set passed in is not changed.
    EnumSet<ArrangementModifier> result = EnumSet.copyOf(base);
    Collections.addAll(result, modifiers);
    return result;
  }

  /**
   * Selected cells use the scheme's selection colors. Modifier labels use the PHP keyword
   * foreground. Every other case returns null.
   */
  public TextAttributes getTextAttributes(@NotNull EditorColorsScheme scheme, @NotNull ArrangementSettingType type, boolean selected) {
    if (selected) {
      TextAttributes attributes = new TextAttributes();
      attributes.setForegroundColor(scheme.getColor(EditorColors.SELECTION_FOREGROUND_COLOR));
      attributes.setBackgroundColor(scheme.getColor(EditorColors.SELECTION_BACKGROUND_COLOR));
      return attributes;
    }
    else if (type == ArrangementSettingType.MODIFIER) {
      TextAttributes keywordAttributes = scheme.getAttributes(PhpHighlightingData.KEYWORD);
      // The scheme may lack keyword attributes, or they may have no foreground; both cases fall
      // through to null.
      Color foreground = keywordAttributes == null ? null : keywordAttributes.getForegroundColor();
      if (foreground != null) {
        TextAttributes attributes = new TextAttributes();
        attributes.setForegroundColor(foreground);
        Color background = keywordAttributes.getBackgroundColor();
        // A keyword style with no background of its own takes the editor's default background.
        attributes.setBackgroundColor(background == null ? scheme.getDefaultBackground() : background);
        return attributes;
      }
    }
    return null;
  }

  /**
   * No border color for either state.
   */
  public Color getBorderColor(@NotNull EditorColorsScheme scheme, boolean selected) {
    return null;
  }

  @NotNull
  public List<Set<ArrangementMatchCondition>> getGroupingConditions() {
    // Empty, so no match conditions are grouped together in the settings UI.
    return Collections.emptyList();
  }

  /**
   * Returns the static list itself, not a copy.
   */
  public static List<StdArrangementMatchRule> getDefaultMatchRules() {
    return DEFAULT_MATCH_RULES;
  }

  public StdArrangementSettings getDefaultSettings() {
    return DEFAULT_SETTINGS;
  }

  public boolean isNameFilterSupported() {
    return true;
  }

  /**
   * The current condition is ignored; only the type's membership in SUPPORTED_TYPES decides.
   */
  public boolean isEnabled(@NotNull ArrangementEntryType type, @Nullable ArrangementMatchCondition current) {
    return SUPPORTED_TYPES.contains(type);
  }

  /**
   * With no current condition, any supported modifier is enabled. Otherwise the first TYPE atom
   * found in the condition tree picks the allowed modifier set from MODIFIERS_BY_TYPE.
   */
  public boolean isEnabled(@NotNull final ArrangementModifier modifier, @Nullable ArrangementMatchCondition current) {
    if (current == null) {
      return SUPPORTED_MODIFIERS.contains(modifier);
    }
    final Ref<Object> typeRef = new Ref<>();
    current.invite(new ArrangementMatchConditionVisitor() {
      @Override
      public void visit(@NotNull ArrangementAtomMatchCondition condition) {
        if (condition.getType() == ArrangementSettingType.TYPE) {
          typeRef.set(condition.getValue());
        }
      }

      @Override
      public void visit(@NotNull ArrangementCompositeMatchCondition condition) {
        // Stops once a type has been found, so the first TYPE atom in operand order wins.
        for (ArrangementMatchCondition n : condition.getOperands()) {
          if (typeRef.get() != null) {
            return;
          }
          n.invite(this);
        }
      }
    });
    // Example: for a condition FIELD and STATIC the key is FIELD, giving {PUBLIC, PROTECTED,
    // PRIVATE, STATIC}; FINAL is then disabled. For CONST the map has no entry, so the result is
    // false.
    Object key = typeRef.isNull() ? NO_TYPE : typeRef.get();
    Set<ArrangementModifier> modifiers = MODIFIERS_BY_TYPE.get(key);
    return modifiers != null && modifiers.contains(modifier);
  }

  public boolean isEnabled(@NotNull ArrangementGroupingType groupingType, @Nullable ArrangementEntryOrderType orderType) {
    // A grouping with no entry is never offered. A null order type only asks whether the grouping
    // itself is offered. Example: GETTERS_AND_SETTERS with KEEP finds an empty set and returns
    // false.
    Set<ArrangementEntryOrderType> orderTypes = GROUPING_RULES.get(groupingType);
    if (orderTypes == null) {
      return false;
    }
    return orderType == null || orderTypes.contains(orderType);
  }

  @NotNull
  public Collection<Set<?>> getMutexes() {
    return MUTEXES;
  }

  /**
   * Builds the new element's entry from its own text range only, then parses the whole root as
   * parse does. Returns null when the element yields no entry.
   */
  public Pair<PhpElementArrangementEntry, List<PhpElementArrangementEntry>> parseWithNew(@NotNull PsiElement root,
      @Nullable Document document, @NotNull Collection<TextRange> ranges, @NotNull PsiElement element, @Nullable ArrangementSettings settings)
  {
    PhpArrangementInfo info = new PhpArrangementInfo(settings == null ? null : settings.getGroupings());
    // The visitor is limited to the element's own text range, not to the caller's ranges.
    element.accept(new PhpArrangementVisitor(info, document, Collections.singleton(element.getTextRange())));
    List<PhpElementArrangementEntry> elementEntries = info.getEntries();
    // The first collected entry is taken as the element's entry; the root is parsed only when one
    // exists.
    return elementEntries.isEmpty() ? null : Pair.create(elementEntries.get(0), parse(root, document, ranges, settings));
  }

  @NotNull
  public List<PhpElementArrangementEntry> parse(@NotNull PsiElement root,
                                                @Nullable Document document,
                                                @NotNull Collection<TextRange> ranges,
                                                @Nullable ArrangementSettings settings) {
    // Passing the groupings from the settings lets the visitor record the data that grouping rules
    // need; null settings pass null groupings.
    PhpArrangementInfo info = new PhpArrangementInfo(settings == null ? null : settings.getGroupings());
    root.accept(new PhpArrangementVisitor(info, document, ranges));
    // Runs after the full visit, so every entry exists before group dependencies are computed.
    info.updateGroupDependencies();

    return info.getEntries();
  }

  @Override
  public int getBlankLines(@NotNull CodeStyleSettings settings,
                           @Nullable PhpElementArrangementEntry parent,
                           @Nullable PhpElementArrangementEntry previous,
                           @NotNull PhpElementArrangementEntry target) {
    // The first entry under a parent has no previous entry and gets -1, as do entry types the
    // switch below does not handle.
    if (previous == null) return -1;
    CommonCodeStyleSettings commonSettings = settings.getCommonSettings(PhpLanguage.INSTANCE);

    switch (target.getType()) {
      case FIELD:
      case CONST:
        // Constants share the field settings, with a separate value when the parent is an
        // interface.
        if (parent != null && parent.getType() == ArrangementEntryType.INTERFACE) {
          return commonSettings.BLANK_LINES_AROUND_FIELD_IN_INTERFACE;
        }
        return commonSettings.BLANK_LINES_AROUND_FIELD;
      case METHOD:
      case CONSTRUCTOR:
        if (parent != null && parent.getType() == ArrangementEntryType.INTERFACE) {
          return commonSettings.BLANK_LINES_AROUND_METHOD_IN_INTERFACE;
        }
        return commonSettings.BLANK_LINES_AROUND_METHOD;
      case CLASS:
      case INTERFACE:
      case TRAIT:
        // Classes, interfaces and traits share one setting whatever their parent.
        return commonSettings.BLANK_LINES_AROUND_CLASS;
    }
    return -1;
  }
}
