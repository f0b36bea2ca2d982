/*
 * Supplies PHP support for the IDE's member-arrangement feature: which entry types and modifiers
 * the arrangement settings may combine, the default grouping and ordering rules, how entries are
 * collected from the PSI tree, and how many blank lines separate rearranged entries. A static
 * initializer builds every token set, the per-type modifier map and the default rule lists once,
 * and the instance methods read those shared static collections. Parsing creates a fresh
 * PhpArrangementInfo per call, walks the PSI with a PhpArrangementVisitor limited to the given
 * ranges, and returns the collected entries. Match rules are built by addRule, which callers may
 * also use to fill their own lists.
 */
package com.jetbrains.php.arrangement;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.arrangement.ArrangementSettings;
import com.intellij.psi.codeStyle.arrangement.ArrangementUtil;
import com.intellij.psi.codeStyle.arrangement.Rearranger;
import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementEntryMatcher;
import com.intellij.psi.codeStyle.arrangement.match.StdArrangementEntryMatcher;
import com.intellij.psi.codeStyle.arrangement.match.StdArrangementMatchRule;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementAtomMatchCondition;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementCompositeMatchCondition;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementMatchCondition;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementColorsAware;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementStandardSettingsAware;
import com.intellij.psi.codeStyle.arrangement.std.CompositeArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementSettings;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens;
import com.intellij.psi.codeStyle.arrangement.std.StdRulePriorityAwareSettings;
import com.intellij.util.containers.ContainerUtilRt;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements the arrangement contract for PhpElementArrangementEntry together with the
 * standard-settings and colour hooks that the arrangement settings UI queries.
 */
public class PhpRearranger implements Rearranger<PhpElementArrangementEntry>, ArrangementStandardSettingsAware, ArrangementColorsAware {
  @NotNull
  private static final Set<ArrangementSettingsToken> SUPPORTED_TYPES;
  @NotNull
  private static final Set<ArrangementSettingsToken> SUPPORTED_MODIFIERS;
  @NotNull
  private static final Map<ArrangementSettingsToken, Set<ArrangementSettingsToken>> MODIFIERS_BY_TYPE;
  @NotNull
  private static final ArrangementSettingsToken NO_TYPE;
  @NotNull
  private static final Collection<Set<ArrangementSettingsToken>> MUTEXES;
  /**
   * Maps each grouping token to the order tokens it accepts; an empty set means the grouping takes
   * no order.
   */
  private static final Map<ArrangementSettingsToken, Set<ArrangementSettingsToken>> GROUPING_RULES;
  private static final List<ArrangementGroupingRule> DEFAULT_GROUPING_RULES;
  private static final List<StdArrangementMatchRule> DEFAULT_MATCH_RULES;
  /**
   * Built last, after both default lists are complete, so it sees every grouping and match rule.
   */
  private static final StdArrangementSettings DEFAULT_SETTINGS;

  // @formatter:off

  static {
    SUPPORTED_TYPES = ContainerUtilRt.newLinkedHashSet(
      StdArrangementTokens.EntryType.INTERFACE,
      StdArrangementTokens.EntryType.CLASS,
      StdArrangementTokens.EntryType.TRAIT,
      StdArrangementTokens.EntryType.CONST,
      StdArrangementTokens.EntryType.FIELD,
      StdArrangementTokens.EntryType.CONSTRUCTOR,
      StdArrangementTokens.EntryType.METHOD
    );
    SUPPORTED_MODIFIERS = ContainerUtilRt.newLinkedHashSet(
      StdArrangementTokens.Modifier.PUBLIC,
      StdArrangementTokens.Modifier.PROTECTED,
      StdArrangementTokens.Modifier.PRIVATE,
      StdArrangementTokens.Modifier.STATIC,
      StdArrangementTokens.Modifier.FINAL,
      StdArrangementTokens.Modifier.ABSTRACT
      );

    MODIFIERS_BY_TYPE = ContainerUtilRt.newHashMap();
    NO_TYPE = new ArrangementSettingsToken("NO_TYPE", "NO_TYPE");


    // Only membership matters here, as a mutex group and as the base for concat, so a plain hash
    // set is enough.
    final Set<ArrangementSettingsToken> visibility = ContainerUtilRt.newHashSet(
      StdArrangementTokens.Modifier.PUBLIC,
      StdArrangementTokens.Modifier.PROTECTED,
      StdArrangementTokens.Modifier.PRIVATE
    );

    // Visibility and type are mutually exclusive; STATIC, FINAL and ABSTRACT are absent from every
    // mutex, so they can be combined with each other and with one visibility.
    MUTEXES = ContainerUtilRt.newArrayList();
    MUTEXES.add(visibility);
    MUTEXES.add(SUPPORTED_TYPES);

    // Visibility plus STATIC, shared by METHOD and FIELD; concat copies its base, so later
    // additions for METHOD do not leak into the FIELD set.
    final Set<ArrangementSettingsToken> common = concat(visibility, StdArrangementTokens.Modifier.STATIC);

    // A condition without a type may use every supported modifier.
    MODIFIERS_BY_TYPE.put(
      NO_TYPE,
      SUPPORTED_MODIFIERS
    );

    MODIFIERS_BY_TYPE.put(
      StdArrangementTokens.EntryType.CLASS,
      ContainerUtilRt.newHashSet(
        StdArrangementTokens.Modifier.FINAL,
        StdArrangementTokens.Modifier.ABSTRACT
      )
    );
    MODIFIERS_BY_TYPE.put(
      StdArrangementTokens.EntryType.METHOD,
      concat(
        common,
        StdArrangementTokens.Modifier.FINAL,
        StdArrangementTokens.Modifier.ABSTRACT
      )
    );

    // Constructors accept visibility and FINAL but not STATIC or ABSTRACT, so isEnabled disables
    // those two once CONSTRUCTOR is chosen.
    MODIFIERS_BY_TYPE.put(
      StdArrangementTokens.EntryType.CONSTRUCTOR,
      concat(
        visibility,
        StdArrangementTokens.Modifier.FINAL
      )
    );

    MODIFIERS_BY_TYPE.put(
      StdArrangementTokens.EntryType.FIELD,
      common
    );


    GROUPING_RULES = ContainerUtilRt.newHashMap();
    GROUPING_RULES.put(
      StdArrangementTokens.Grouping.GETTERS_AND_SETTERS,
      Collections.<ArrangementSettingsToken>emptySet()
    );
    GROUPING_RULES.put(
      StdArrangementTokens.Grouping.OVERRIDDEN_METHODS,
      ContainerUtilRt.newHashSet(
        StdArrangementTokens.Order.BY_NAME,
        StdArrangementTokens.Order.KEEP
      )
    );
    GROUPING_RULES.put(
      StdArrangementTokens.Grouping.DEPENDENT_METHODS,
      ContainerUtilRt.newHashSet(
        StdArrangementTokens.Order.BREADTH_FIRST,
        StdArrangementTokens.Order.DEPTH_FIRST
      )
    );

    // By default getters and setters are grouped and dependent methods follow depth-first;
    // overridden methods are not grouped unless the user adds that rule.
    DEFAULT_GROUPING_RULES = new ArrayList<ArrangementGroupingRule>();
    DEFAULT_GROUPING_RULES.add(
      new ArrangementGroupingRule(
        StdArrangementTokens.Grouping.GETTERS_AND_SETTERS
      )
    );
    DEFAULT_GROUPING_RULES.add(
      new ArrangementGroupingRule(
        StdArrangementTokens.Grouping.DEPENDENT_METHODS,
        StdArrangementTokens.Order.DEPTH_FIRST
      )
    );


    // Array order fixes the order of the generated rules: public, then protected, then private.
    final ArrangementSettingsToken[] visibilityModifiers = new ArrangementSettingsToken[]{
      StdArrangementTokens.Modifier.PUBLIC,
      StdArrangementTokens.Modifier.PROTECTED,
      StdArrangementTokens.Modifier.PRIVATE
    };

    // Must be assigned before the first addRule call, since the one-argument overload writes
    // straight into this list. The sequence of calls below is the default section order:
    // constants, static fields by visibility, instance fields by visibility, constructor, static
    // methods by visibility, instance methods by visibility, then traits, interfaces and classes.
    DEFAULT_MATCH_RULES = new ArrayList<StdArrangementMatchRule>();
    addRule(StdArrangementTokens.EntryType.CONST);
    // Each pass yields a three-token rule such as FIELD + STATIC + PUBLIC.
    for (final ArrangementSettingsToken modifier : visibilityModifiers) {
      addRule(
        StdArrangementTokens.EntryType.FIELD,
        StdArrangementTokens.Modifier.STATIC,
        modifier
      );
    }
    for (final ArrangementSettingsToken modifier : visibilityModifiers) {
      addRule(
        StdArrangementTokens.EntryType.FIELD,
        modifier
      );
    }
    addRule(StdArrangementTokens.EntryType.CONSTRUCTOR);
    for (final ArrangementSettingsToken modifier : visibilityModifiers) {
      addRule(
        StdArrangementTokens.EntryType.METHOD,
        StdArrangementTokens.Modifier.STATIC,
        modifier
      );
    }
    for (final ArrangementSettingsToken modifier : visibilityModifiers) {
      addRule(
        StdArrangementTokens.EntryType.METHOD,
        modifier
      );
    }
    addRule(StdArrangementTokens.EntryType.TRAIT);
    addRule(StdArrangementTokens.EntryType.INTERFACE);
    addRule(StdArrangementTokens.EntryType.CLASS);

    DEFAULT_SETTINGS = new StdRulePriorityAwareSettings(DEFAULT_GROUPING_RULES, DEFAULT_MATCH_RULES);
  }

  /**
   * Shorthand that appends to DEFAULT_MATCH_RULES; it relies on that list already being created,
   * so it is only usable after the assignment in the static initializer.
   */
  private static void addRule(@NotNull ArrangementSettingsToken... conditions) {
    addRule(DEFAULT_MATCH_RULES, conditions);
  }

  /**
   * One token becomes a single atom condition; several become a composite whose operands all have
   * to match, for example FIELD, STATIC, PUBLIC gives a composite of three atoms. With no tokens
   * the else branch adds a rule whose composite has no operands.
   */
  public static void addRule(@NotNull List<StdArrangementMatchRule> rules, @NotNull ArrangementSettingsToken... conditions) {
    if (conditions.length == 1) {
      rules.add(new StdArrangementMatchRule(new StdArrangementEntryMatcher(new ArrangementAtomMatchCondition(conditions[0]))));
    }
    else {
      ArrangementCompositeMatchCondition composite = new ArrangementCompositeMatchCondition();
      for (ArrangementSettingsToken condition : conditions) {
        composite.addOperand(new ArrangementAtomMatchCondition(condition));
      }
      rules.add(new StdArrangementMatchRule(new StdArrangementEntryMatcher(composite)));
    }
  }

  // @formatter:on

  @NotNull
  private static Set<ArrangementSettingsToken> concat(@NotNull Set<ArrangementSettingsToken> base, ArrangementSettingsToken... modifiers) {
    // Copying keeps the shared base set, such as common, unchanged when extra modifiers are added.
    final Set<ArrangementSettingsToken> result = ContainerUtilRt.newHashSet(base);
    Collections.addAll(result, modifiers);
    return result;
  }

  @Nullable
  @Override
  public TextAttributes getTextAttributes(@NotNull EditorColorsScheme scheme,
                                          @NotNull ArrangementSettingsToken token,
                                          boolean selected) {
    // A selected token always uses the scheme's selection colours, whatever kind of token it is.
    if (selected) {
      final TextAttributes result = new TextAttributes();
      result.setForegroundColor(scheme.getColor(EditorColors.SELECTION_FOREGROUND_COLOR));
      result.setBackgroundColor(scheme.getColor(EditorColors.SELECTION_BACKGROUND_COLOR));
      return result;
    }
    // Modifier tokens borrow the PHP keyword colour so they look like keywords; types and all
    // other tokens fall through to null, leaving their look to the caller.
    if (SUPPORTED_MODIFIERS.contains(token)) {
      TextAttributes attributes = scheme.getAttributes(PhpHighlightingData.KEYWORD);
      Color foreground = attributes == null ? null : attributes.getForegroundColor();
      // Without a keyword foreground nothing is returned, rather than attributes that would carry
      // only a background.
      if (foreground != null) {
        final TextAttributes result = new TextAttributes();
        result.setForegroundColor(foreground);
        Color background = attributes.getBackgroundColor();
        // A keyword style with no background of its own takes the scheme's default background.
        result.setBackgroundColor(background == null ? scheme.getDefaultBackground() : background);
        return result;
      }
    }
    return null;
  }

  @Override
  public Color getBorderColor(@NotNull EditorColorsScheme scheme, boolean selected) {
    // No custom border colour in either the selected or the normal state.
    return null;
  }

  public static List<StdArrangementMatchRule> getDefaultMatchRules() {
    return DEFAULT_MATCH_RULES;
  }

  @Override
  public StdArrangementSettings getDefaultSettings() {
    return DEFAULT_SETTINGS;
  }

  @Override
  public boolean isEnabled(@NotNull ArrangementSettingsToken token, @Nullable ArrangementMatchCondition current) {
    // The name pattern, the KEEP and BY_NAME orders and every supported type are offered whatever
    // the current condition holds.
    if (StdArrangementTokens.Regexp.NAME.equals(token)
        || StdArrangementTokens.Order.KEEP.equals(token)
        || StdArrangementTokens.Order.BY_NAME.equals(token)
        || SUPPORTED_TYPES.contains(token)) {
      return true;
    }

    // For any other token the answer depends on the type already in the condition. For example,
    // with CONSTRUCTOR chosen, STATIC is looked up in {PUBLIC, PROTECTED, PRIVATE, FINAL} and is
    // rejected; with INTERFACE chosen there is no map entry, so every modifier is rejected.
    ArrangementSettingsToken type = null;
    if (current != null) {
      type = ArrangementUtil.parseType(current);
    }
    if (type == null) {
      type = NO_TYPE;
    }

    Set<ArrangementSettingsToken> tokens = MODIFIERS_BY_TYPE.get(type);
    // Tokens found in no set, such as grouping tokens, give false here.
    return tokens != null && tokens.contains(token);
  }

  @NotNull
  @Override
  public Collection<Set<ArrangementSettingsToken>> getMutexes() {
    return MUTEXES;
  }

  @Override
  public Pair<PhpElementArrangementEntry, List<PhpElementArrangementEntry>> parseWithNew(@NotNull PsiElement root,
                                                                                         @Nullable Document document,
                                                                                         @NotNull Collection<TextRange> ranges,
                                                                                         @NotNull PsiElement element,
                                                                                         @Nullable ArrangementSettings settings) {
    // Null settings mean null groupings are passed on.
    PhpArrangementInfo arrangementInfo = new PhpArrangementInfo(settings == null ? null : settings.getGroupings());
    // The visitor is limited to the element's own range, so only entries for the new element are
    // collected; this pass does not call updateGroupDependencies.
    element.accept(new PhpArrangementVisitor(arrangementInfo, document, Collections.singleton(element.getTextRange())));

    List<PhpElementArrangementEntry> elementEntries = arrangementInfo.getEntries();
    // The first collected entry stands for the new element, and the rest of the file is parsed in
    // full over the caller's ranges; if the element yields no entry the whole result is null.
    return elementEntries.isEmpty() ? null : Pair.create(elementEntries.get(0), parse(root, document, ranges, settings));
  }

  @NotNull
  @Override
  public List<PhpElementArrangementEntry> parse(@NotNull PsiElement root,
                                                @Nullable Document document,
                                                @NotNull Collection<TextRange> ranges,
                                                @Nullable ArrangementSettings settings) {
    PhpArrangementInfo arrangementInfo = new PhpArrangementInfo(settings == null ? null : settings.getGroupings());
    root.accept(new PhpArrangementVisitor(arrangementInfo, document, ranges));
    // Run only after the visit, once every entry in the ranges has been collected.
    arrangementInfo.updateGroupDependencies();
    return arrangementInfo.getEntries();
  }

  @Override
  public int getBlankLines(@NotNull CodeStyleSettings settings,
                           @Nullable PhpElementArrangementEntry parent,
                           @Nullable PhpElementArrangementEntry previous,
                           @NotNull PhpElementArrangementEntry target) {
    // The first entry under a parent gets -1, which requests no particular blank-line count.
    if (previous == null) {
      return -1;
    }

    CommonCodeStyleSettings commonSettings = settings.getCommonSettings(PhpLanguage.INSTANCE);
    final ArrangementSettingsToken type = target.getType();

    // Constants share the field setting; for example, a constant inside an interface takes
    // BLANK_LINES_AROUND_FIELD_IN_INTERFACE.
    if (StdArrangementTokens.EntryType.FIELD.equals(type)
        || StdArrangementTokens.EntryType.CONST.equals(type)) {
      if (parent != null && parent.getType() == StdArrangementTokens.EntryType.INTERFACE) {
        return commonSettings.BLANK_LINES_AROUND_FIELD_IN_INTERFACE;
      }

      return commonSettings.BLANK_LINES_AROUND_FIELD;
    }
    else if (StdArrangementTokens.EntryType.METHOD.equals(type)
             || StdArrangementTokens.EntryType.CONSTRUCTOR.equals(type)) {
      // Constructors follow the method settings, with the interface variant when the parent entry
      // is an interface.
      if (parent != null && parent.getType() == StdArrangementTokens.EntryType.INTERFACE) {
        return commonSettings.BLANK_LINES_AROUND_METHOD_IN_INTERFACE;
      }

      return commonSettings.BLANK_LINES_AROUND_METHOD;
    }
    else if (StdArrangementTokens.EntryType.CLASS.equals(type)
             || StdArrangementTokens.EntryType.INTERFACE.equals(type)
             || StdArrangementTokens.EntryType.TRAIT.equals(type)) {
      // Classes, interfaces and traits share one blank-line setting whatever their parent is.
      return commonSettings.BLANK_LINES_AROUND_CLASS;
    }

    // Any other entry type gets no specific count.
    return -1;
  }

  @Nullable
  @Override
  public List<CompositeArrangementSettingsToken> getSupportedGroupingTokens() {
    // A new list is built on each call, with the same groupings and orders as GROUPING_RULES.
    return ContainerUtilRt.newArrayList(
      new CompositeArrangementSettingsToken(
        StdArrangementTokens.Grouping.GETTERS_AND_SETTERS
      ),
      new CompositeArrangementSettingsToken(
        StdArrangementTokens.Grouping.OVERRIDDEN_METHODS,
        StdArrangementTokens.Order.BY_NAME,
        StdArrangementTokens.Order.KEEP
      ),
      new CompositeArrangementSettingsToken(
        StdArrangementTokens.Grouping.DEPENDENT_METHODS,
        StdArrangementTokens.Order.BREADTH_FIRST,
        StdArrangementTokens.Order.DEPTH_FIRST
      )
    );
  }

  @Nullable
  @Override
  public List<CompositeArrangementSettingsToken> getSupportedMatchingTokens() {
    // Four matching groups are offered: type, modifier, name pattern, and an ORDER group that has
    // only KEEP and BY_NAME.
    return ContainerUtilRt.newArrayList(
      new CompositeArrangementSettingsToken(
        StdArrangementTokens.General.TYPE,
        SUPPORTED_TYPES
      ),
      new CompositeArrangementSettingsToken(
        StdArrangementTokens.General.MODIFIER,
        SUPPORTED_MODIFIERS
      ),
      new CompositeArrangementSettingsToken(
        StdArrangementTokens.Regexp.NAME
      ),
      new CompositeArrangementSettingsToken(
        StdArrangementTokens.General.ORDER,
        StdArrangementTokens.Order.KEEP,
        StdArrangementTokens.Order.BY_NAME
      )
    );
  }

  @NotNull
  @Override
  public ArrangementEntryMatcher buildMatcher(@NotNull ArrangementMatchCondition condition) throws IllegalArgumentException {
    // Every condition is rejected with this exception; no custom matcher is built here.
    throw new IllegalArgumentException("Can't build a matcher for condition " + condition);
  }
}
