/*
 * Supplies the PHP settings for the IDE's code-arrangement feature, which reorders the members of
 * classes, interfaces and traits. A static initializer builds shared tables once: the entry types
 * and modifiers that exist, which modifiers each type accepts, token sets that exclude each other,
 * grouping rules, two rule aliases and the default section rules. These are bundled into default
 * settings and a serializer. The settings UI asks isEnabled, getMutexes, the supported-token lists
 * and the colour methods. A rearrangement calls parse or parseWithNew, which walk the PSI tree
 * with PhpArrangementVisitor and collect entries into a fresh PhpArrangementInfo, then calls
 * getBlankLines to space the reordered entries.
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
import com.intellij.psi.codeStyle.arrangement.ArrangementSettingsSerializer;
import com.intellij.psi.codeStyle.arrangement.ArrangementUtil;
import com.intellij.psi.codeStyle.arrangement.DefaultArrangementSettingsSerializer;
import com.intellij.psi.codeStyle.arrangement.Rearranger;
import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementEntryMatcher;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementSectionRule;
import com.intellij.psi.codeStyle.arrangement.match.StdArrangementEntryMatcher;
import com.intellij.psi.codeStyle.arrangement.match.StdArrangementMatchRule;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementAtomMatchCondition;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementCompositeMatchCondition;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementMatchCondition;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementColorsAware;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSectionRuleAwareSettings;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementStandardSettingsAware;
import com.intellij.psi.codeStyle.arrangement.std.CompositeArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementExtendableSettings;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementRuleAliasToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens;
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
 * Holds no instance state; every method reads the static tables filled once in the static block,
 * so all instances behave the same.
 */
public class PhpRearranger implements Rearranger<PhpElementArrangementEntryBase>, ArrangementSectionRuleAwareSettings, ArrangementStandardSettingsAware, ArrangementColorsAware {
    /**
     * A linked set keeps the insertion order listed here, and getSupportedMatchingTokens hands
     * this same set on. isEnabled treats every member as always enabled, and the whole set is also
     * one mutex group, so a rule can name at most one type.
     */
    @NotNull private static final Set<ArrangementSettingsToken> SUPPORTED_TYPES = ContainerUtilRt.newLinkedHashSet(
            StdArrangementTokens.EntryType.INTERFACE,
            StdArrangementTokens.EntryType.CLASS,
            StdArrangementTokens.EntryType.TRAIT,
            StdArrangementTokens.EntryType.CONST,
            StdArrangementTokens.EntryType.FIELD,
            StdArrangementTokens.EntryType.CONSTRUCTOR,
            StdArrangementTokens.EntryType.METHOD
    );

    /**
     * Besides feeding the matching tokens and the NO_TYPE entry, membership here decides whether
     * getTextAttributes paints a token in the keyword colour.
     */
    @NotNull private static final Set<ArrangementSettingsToken> SUPPORTED_MODIFIERS = ContainerUtilRt.newLinkedHashSet(
            StdArrangementTokens.Modifier.PUBLIC,
            StdArrangementTokens.Modifier.PROTECTED,
            StdArrangementTokens.Modifier.PRIVATE,
            StdArrangementTokens.Modifier.STATIC,
            StdArrangementTokens.Modifier.FINAL,
            StdArrangementTokens.Modifier.ABSTRACT
    );

    /**
     * Maps an entry type to the modifiers a rule of that type may use. CONST, INTERFACE and TRAIT
     * get no key, so isEnabled finds null and reports every modifier as disabled for them.
     */
    @NotNull private static final Map<ArrangementSettingsToken, Set<ArrangementSettingsToken>> MODIFIERS_BY_TYPE = ContainerUtilRt.newHashMap();

    /**
     * Sentinel key used by isEnabled when the current condition names no type; it is never offered
     * as a matchable type.
     */
    @NotNull private static final ArrangementSettingsToken NO_TYPE = new ArrangementSettingsToken("NO_TYPE", "NO_TYPE");

    /**
     * Each set lists tokens of which a single rule may pick only one; getMutexes returns this
     * collection itself.
     */
    @NotNull private static final Collection<Set<ArrangementSettingsToken>> MUTEXES = ContainerUtilRt.newArrayList();

    /**
     * Grouping token mapped to the orders that may be chosen for it; an empty set means the
     * grouping takes no order.
     */
    private static final Map<ArrangementSettingsToken, Set<ArrangementSettingsToken>> GROUPING_RULES;

    /**
     * Groupings switched on in DEFAULT_SETTINGS; overridden-methods grouping is supported but left
     * off.
     */
    private static final List<ArrangementGroupingRule> DEFAULT_GROUPING_RULES;

    /**
     * Alias expanding to one rule per visibility level, defined in the static block.
     */
    private static final StdArrangementRuleAliasToken VISIBILITY;
    /**
     * Alias expanding to visibility rules split by static, used by the default field and method
     * rules.
     */
    private static final StdArrangementRuleAliasToken MODIFIERS;

    private static final List<StdArrangementRuleAliasToken> DEFAULT_RULE_ALIASES;

    /**
     * Section rules in the order entries are laid out by default; each rule wraps one match rule.
     */
    private static final List<ArrangementSectionRule> DEFAULT_MATCH_RULES;

    private static final StdArrangementExtendableSettings DEFAULT_SETTINGS;

    /**
     * Seeded with DEFAULT_SETTINGS, the same object getDefaultSettings returns.
     */
    private static final DefaultArrangementSettingsSerializer SETTINGS_SERIALIZER;


    static {

        //first, supported mutexes:

        //visibility is mutex:
        Set<ArrangementSettingsToken> visibility = ContainerUtilRt.newHashSet(
                StdArrangementTokens.Modifier.PUBLIC,
                StdArrangementTokens.Modifier.PROTECTED,
                StdArrangementTokens.Modifier.PRIVATE);
        // The same visibility set is reused below as the base for the field, method and
        // constructor modifier sets, so it must not be changed after this point.
        MUTEXES.add(visibility);

        //types are mutex:
        MUTEXES.add(SUPPORTED_TYPES);

        //fields and methods may be static:
        Set<ArrangementSettingsToken> common = concat(visibility, StdArrangementTokens.Modifier.STATIC);

        // A rule without a type may combine any of the six modifiers, since the entry kind it will
        // meet is unknown.
        MODIFIERS_BY_TYPE.put(NO_TYPE, SUPPORTED_MODIFIERS);

        // Classes accept only final and abstract; visibility and static are not offered for them.
        MODIFIERS_BY_TYPE.put(StdArrangementTokens.EntryType.CLASS, ContainerUtilRt.newHashSet(
                StdArrangementTokens.Modifier.FINAL,
                StdArrangementTokens.Modifier.ABSTRACT
        ));

        // Methods end up with all six modifiers: the three visibilities and static from common,
        // plus final and abstract.
        MODIFIERS_BY_TYPE.put(StdArrangementTokens.EntryType.METHOD, concat(
                common,
                StdArrangementTokens.Modifier.FINAL,
                StdArrangementTokens.Modifier.ABSTRACT
        ));
        // Constructors get visibility and final but not static or abstract, so those checkboxes
        // stay disabled for a constructor rule.
        MODIFIERS_BY_TYPE.put(StdArrangementTokens.EntryType.CONSTRUCTOR, concat(
                visibility,
                StdArrangementTokens.Modifier.FINAL
        ));

        // Fields share the very set object built for common: public, protected, private and
        // static.
        MODIFIERS_BY_TYPE.put(StdArrangementTokens.EntryType.FIELD, common);


        //setup grouping rules:
        GROUPING_RULES = ContainerUtilRt.newHashMap();

        //enable order of getters and setters
        GROUPING_RULES.put(StdArrangementTokens.Grouping.GETTERS_AND_SETTERS, Collections.<ArrangementSettingsToken>emptySet());

        //enable ordering for overridden methods
        GROUPING_RULES.put(StdArrangementTokens.Grouping.OVERRIDDEN_METHODS, ContainerUtilRt.<ArrangementSettingsToken>newHashSet(
                StdArrangementTokens.Order.BY_NAME,
                StdArrangementTokens.Order.KEEP
        ));

        //enable ordering for dependent methods
        GROUPING_RULES.put(StdArrangementTokens.Grouping.DEPENDENT_METHODS, ContainerUtilRt.<ArrangementSettingsToken>newHashSet(
                StdArrangementTokens.Order.BREADTH_FIRST,
                StdArrangementTokens.Order.DEPTH_FIRST
        ));

        DEFAULT_GROUPING_RULES = new ArrayList<ArrangementGroupingRule>();
        DEFAULT_GROUPING_RULES.add(new ArrangementGroupingRule(StdArrangementTokens.Grouping.GETTERS_AND_SETTERS));
        // Dependent methods default to depth-first order; the order token becomes part of the
        // grouping rule.
        DEFAULT_GROUPING_RULES.add(new ArrangementGroupingRule(StdArrangementTokens.Grouping.DEPENDENT_METHODS, StdArrangementTokens.Order.DEPTH_FIRST));

        //setup rule aliases:
        VISIBILITY = new StdArrangementRuleAliasToken("visibility");
        // Both alias tokens must exist before their definition rules are attached and before the
        // rules at the end of the block refer to them.
        MODIFIERS = new StdArrangementRuleAliasToken("modifiers");

        DEFAULT_RULE_ALIASES = new ArrayList<StdArrangementRuleAliasToken>();

        // The alias matches in this order, so entries sort public first, then protected, then
        // private.
        List<StdArrangementMatchRule> visibilityRules = new ArrayList<StdArrangementMatchRule>();
        addMatchingRule(visibilityRules, StdArrangementTokens.Modifier.PUBLIC);
        addMatchingRule(visibilityRules, StdArrangementTokens.Modifier.PROTECTED);
        addMatchingRule(visibilityRules, StdArrangementTokens.Modifier.PRIVATE);
        VISIBILITY.setDefinitionRules(visibilityRules);
        DEFAULT_RULE_ALIASES.add(VISIBILITY);

        // The static variants come first, so a public static entry meets the public-plus-static
        // rule before the plain public rule. Resulting order: public static, protected static,
        // private static, public, protected, private.
        List<StdArrangementMatchRule> modifiers = new ArrayList<StdArrangementMatchRule>();
        addMatchingRule(modifiers, StdArrangementTokens.Modifier.PUBLIC, StdArrangementTokens.Modifier.STATIC);
        addMatchingRule(modifiers, StdArrangementTokens.Modifier.PROTECTED, StdArrangementTokens.Modifier.STATIC);
        addMatchingRule(modifiers, StdArrangementTokens.Modifier.PRIVATE, StdArrangementTokens.Modifier.STATIC);
        addMatchingRule(modifiers, StdArrangementTokens.Modifier.PUBLIC);
        addMatchingRule(modifiers, StdArrangementTokens.Modifier.PROTECTED);
        addMatchingRule(modifiers, StdArrangementTokens.Modifier.PRIVATE);
        MODIFIERS.setDefinitionRules(modifiers);
        DEFAULT_RULE_ALIASES.add(MODIFIERS);

        //setup default rules:
        DEFAULT_MATCH_RULES = new ArrayList<ArrangementSectionRule>();

        // Builds the default layout: constants, fields split by the modifiers alias, the
        // constructor, methods split the same way, then traits, interfaces and classes. A
        // two-token call such as FIELD with MODIFIERS becomes one composite condition requiring
        // both.
        addRule(StdArrangementTokens.EntryType.CONST);
        addRule(StdArrangementTokens.EntryType.FIELD, MODIFIERS);
        addRule(StdArrangementTokens.EntryType.CONSTRUCTOR);
        addRule(StdArrangementTokens.EntryType.METHOD, MODIFIERS);
        addRule(StdArrangementTokens.EntryType.TRAIT);
        addRule(StdArrangementTokens.EntryType.INTERFACE);
        addRule(StdArrangementTokens.EntryType.CLASS);

        //summarize:
        DEFAULT_SETTINGS = new StdArrangementExtendableSettings(DEFAULT_GROUPING_RULES, DEFAULT_MATCH_RULES, DEFAULT_RULE_ALIASES);
        // Built last because the serializer takes the finished DEFAULT_SETTINGS.
        SETTINGS_SERIALIZER = new DefaultArrangementSettingsSerializer(DEFAULT_SETTINGS);
    }

    /**
     * One token yields a bare atom condition. Several tokens yield one composite condition with an
     * atom operand per token, so a rule with PUBLIC and STATIC matches only entries carrying both.
     * An empty argument list falls into the composite branch with no operands.
     */
    private static void addMatchingRule(@NotNull List<StdArrangementMatchRule> rules, @NotNull ArrangementSettingsToken... conditions) {
        if (conditions.length == 1) {
            StdArrangementMatchRule rule = new StdArrangementMatchRule(
                    new StdArrangementEntryMatcher(
                            new ArrangementAtomMatchCondition(conditions[0])));
            rules.add(rule);
        }
        else {
            ArrangementCompositeMatchCondition composite = new ArrangementCompositeMatchCondition();
            for (ArrangementSettingsToken condition : conditions) {
                composite.addOperand(new ArrangementAtomMatchCondition(condition));
            }
            rules.add(new StdArrangementMatchRule(new StdArrangementEntryMatcher(composite)));
        }
    }

    /**
     * Appends to DEFAULT_MATCH_RULES, so it may only run after that list is created in the static
     * block.
     */
    private static void addRule(@NotNull ArrangementSettingsToken... conditions) {
        addRule(DEFAULT_MATCH_RULES, conditions);
    }

    /**
     * Builds the match rule the same way as addMatchingRule, but wraps it as a section rule before
     * appending it to the caller's list. This lets other code build rule lists in the same shape
     * as the defaults.
     */
    public static void addRule(@NotNull List<ArrangementSectionRule> rules, @NotNull ArrangementSettingsToken... conditions) {
        if (conditions.length == 1) {
            StdArrangementMatchRule rule = new StdArrangementMatchRule(
                    new StdArrangementEntryMatcher(
                            new ArrangementAtomMatchCondition(conditions[0])));
            rules.add(ArrangementSectionRule.create(rule));
        }
        else {
            ArrangementCompositeMatchCondition composite = new ArrangementCompositeMatchCondition();
            for (ArrangementSettingsToken condition : conditions) {
                composite.addOperand(new ArrangementAtomMatchCondition(condition));
            }
            rules.add(ArrangementSectionRule.create(new StdArrangementMatchRule(new StdArrangementEntryMatcher(composite))));
        }
    }

    @NotNull
    private static Set<ArrangementSettingsToken> concat(@NotNull Set<ArrangementSettingsToken> base, ArrangementSettingsToken... modifiers) {
        // Copies base into a new hash set before adding, so base is left untouched. For example,
        // visibility plus STATIC gives a new four-token set while visibility keeps its three.
        final Set<ArrangementSettingsToken> result = ContainerUtilRt.newHashSet(base);
        Collections.addAll(result, modifiers);
        return result;
    }

    @Override
    @Nullable
    public TextAttributes getTextAttributes(@NotNull EditorColorsScheme scheme, @NotNull ArrangementSettingsToken token, boolean selected) {
        // A selected token always gets the scheme's selection colours, whatever the token is.
        if (selected) {
            TextAttributes attributes = new TextAttributes();
            attributes.setForegroundColor(scheme.getColor(EditorColors.SELECTION_FOREGROUND_COLOR));
            attributes.setBackgroundColor(scheme.getColor(EditorColors.SELECTION_BACKGROUND_COLOR));
            return attributes;
        }
        // Modifier tokens borrow the PHP keyword colour so they look like keywords in the rule
        // editor; other tokens fall through to null.
        if (SUPPORTED_MODIFIERS.contains(token)) {
            TextAttributes keywordAttributes = scheme.getAttributes(PhpHighlightingData.KEYWORD);
            // The keyword style may be missing from the scheme or have no foreground; either case
            // returns null rather than partial attributes.
            Color foreground = keywordAttributes == null ? null : keywordAttributes.getForegroundColor();

            if (foreground != null) {
                TextAttributes attributes = new TextAttributes();
                attributes.setForegroundColor(foreground);
                Color background = keywordAttributes.getBackgroundColor();
                // A keyword style without its own background takes the scheme's default background
                // instead.
                attributes.setBackgroundColor(background == null ? scheme.getDefaultBackground() : background);
                return attributes;
            }
        }
        return null;
    }

    @Override
    public Color getBorderColor(@NotNull EditorColorsScheme scheme, boolean selected) {
        // Returns null whether or not the token is selected.
        return null;
    }

    /**
     * Returns the same list instance held by DEFAULT_SETTINGS, not a copy.
     */
    public static List<ArrangementSectionRule> getDefaultMatchRules() {
        return DEFAULT_MATCH_RULES;
    }

    /**
     * Like getDefaultMatchRules, returns the list held by DEFAULT_SETTINGS.
     */
    public static List<StdArrangementRuleAliasToken> getDefaultAliases() {
        return DEFAULT_RULE_ALIASES;
    }

    @NotNull
    @Override
    public ArrangementSettingsSerializer getSerializer() {
        return SETTINGS_SERIALIZER;
    }

    @Override
    public StdArrangementExtendableSettings getDefaultSettings() {
        return DEFAULT_SETTINGS;
    }

    @Override
    public boolean isEnabled(@NotNull ArrangementSettingsToken token, @Nullable ArrangementMatchCondition current) {
        // The name pattern, keep and by-name orders and every entry type are offered regardless of
        // what the rule already contains.
        if (StdArrangementTokens.Regexp.NAME.equals(token) ||
            StdArrangementTokens.Order.KEEP.equals(token) ||
            StdArrangementTokens.Order.BY_NAME.equals(token) ||
            SUPPORTED_TYPES.contains(token))
        {
            return true;
        }
        ArrangementSettingsToken type = null;
        if (current != null) {
            // Modifier availability depends on the type already chosen in the rule being edited.
            // For example, a condition holding METHOD enables STATIC, while one holding CONST
            // finds no map entry and enables nothing.
            type = ArrangementUtil.parseType(current);
        }
        // A rule with no type falls back to NO_TYPE, so every modifier is enabled.
        if (type == null) type = NO_TYPE;
        Set<ArrangementSettingsToken> tokens = MODIFIERS_BY_TYPE.get(type);
        return tokens != null && tokens.contains(token);
    }

    @NotNull
    @Override
    public Collection<Set<ArrangementSettingsToken>> getMutexes() {
        return MUTEXES;
    }

    @Override
    public Pair<PhpElementArrangementEntryBase, List<PhpElementArrangementEntryBase>> parseWithNew(@NotNull final PsiElement root,
                                                                                                  @Nullable final Document document,
                                                                                                  @NotNull final Collection<TextRange> ranges,
                                                                                                  @NotNull final PsiElement element,
                                                                                                  @NotNull final ArrangementSettings settings)
    {
        // A separate info object is used so the new element's entry is collected apart from the
        // entries of the whole file.
        PhpArrangementInfo info = new PhpArrangementInfo(settings.getGroupings());

        // Limits the visitor to the new element's own text range, so only that element yields an
        // entry.
        PhpArrangementVisitor elementArrangementVisitor = new PhpArrangementVisitor(settings, info, document, Collections.singleton(element.getTextRange()));
        element.accept(elementArrangementVisitor);

        List<PhpElementArrangementEntryBase> elementEntries = info.getEntries();
        // Returns null when the element produced no entry. Otherwise it pairs the element's first
        // entry with a full parse of root over the requested ranges; that full parse alone runs
        // updateGroupDependencies.
        return elementEntries.isEmpty() ? null : Pair.create(elementEntries.get(0), parse(root, document, ranges, settings));
    }

    @NotNull
    @Override
    public List<PhpElementArrangementEntryBase> parse(@NotNull PsiElement root,
                                                      @Nullable Document document,
                                                      @NotNull Collection<TextRange> ranges,
                                                      @NotNull ArrangementSettings settings)
    {
        // A fresh info per call keeps entries from earlier runs out of this result; groupings from
        // the settings go in up front.
        PhpArrangementInfo info = new PhpArrangementInfo(settings.getGroupings());

        PhpArrangementVisitor elementArrangementVisitor = new PhpArrangementVisitor(settings, info, document, ranges);
        // The visitor records entries only for code within the given ranges.
        root.accept(elementArrangementVisitor);

        // Runs after the whole tree is walked, so it sees every collected entry.
        info.updateGroupDependencies();

        return info.getEntries();
    }

    @Override
    public int getBlankLines(@NotNull CodeStyleSettings settings,
                             @Nullable PhpElementArrangementEntryBase parent,
                             @Nullable PhpElementArrangementEntryBase previous,
                             @NotNull PhpElementArrangementEntryBase target) {
        // -1 is returned for the first entry under a parent and for any type not handled below.
        if (previous == null) return -1;
        CommonCodeStyleSettings phpSettings = settings.getCommonSettings(PhpLanguage.INSTANCE);

        ArrangementSettingsToken type = target.getType();
        // Constants are spaced like fields. Inside an interface the interface-specific field
        // setting wins, so a constant following another member of an interface uses
        // BLANK_LINES_AROUND_FIELD_IN_INTERFACE.
        if (StdArrangementTokens.EntryType.FIELD.equals(type) || StdArrangementTokens.EntryType.CONST.equals(type)) {
            if (parent != null && parent.getType() == StdArrangementTokens.EntryType.INTERFACE) {
                return phpSettings.BLANK_LINES_AROUND_FIELD_IN_INTERFACE;
            }
            return phpSettings.BLANK_LINES_AROUND_FIELD;
        }
        // Constructors are spaced like methods, with the same interface override.
        if (StdArrangementTokens.EntryType.METHOD.equals(type) || StdArrangementTokens.EntryType.CONSTRUCTOR.equals(type)) {
            if (parent != null && parent.getType() == StdArrangementTokens.EntryType.INTERFACE) {
                return phpSettings.BLANK_LINES_AROUND_METHOD_IN_INTERFACE;
            }
            return phpSettings.BLANK_LINES_AROUND_METHOD;
        }
        // Classes, interfaces and traits all use the class spacing, whatever their parent.
        if (StdArrangementTokens.EntryType.CLASS.equals(type) || StdArrangementTokens.EntryType.INTERFACE.equals(type) || StdArrangementTokens.EntryType.TRAIT.equals(type)) {
            return phpSettings.BLANK_LINES_AROUND_CLASS;
        }
        return -1;
    }

    @Nullable
    @Override
    public List<CompositeArrangementSettingsToken> getSupportedGroupingTokens() {
        // Builds a new list on each call, mirroring GROUPING_RULES: getters and setters take no
        // order, overridden methods take by-name or keep, and dependent methods take breadth- or
        // depth-first.
        return ContainerUtilRt.newArrayList(
                new CompositeArrangementSettingsToken(StdArrangementTokens.Grouping.GETTERS_AND_SETTERS),
                new CompositeArrangementSettingsToken(StdArrangementTokens.Grouping.OVERRIDDEN_METHODS, StdArrangementTokens.Order.BY_NAME, StdArrangementTokens.Order.KEEP),
                new CompositeArrangementSettingsToken(StdArrangementTokens.Grouping.DEPENDENT_METHODS, StdArrangementTokens.Order.BREADTH_FIRST, StdArrangementTokens.Order.DEPTH_FIRST)
        );
    }

    @Nullable
    @Override
    public List<CompositeArrangementSettingsToken> getSupportedMatchingTokens() {
        // The type and modifier tokens carry the full supported sets as their choices; name is a
        // free pattern, and order offers only keep and by-name.
        return ContainerUtilRt.newArrayList(
                new CompositeArrangementSettingsToken(StdArrangementTokens.General.TYPE, SUPPORTED_TYPES),
                new CompositeArrangementSettingsToken(StdArrangementTokens.General.MODIFIER, SUPPORTED_MODIFIERS),
                new CompositeArrangementSettingsToken(StdArrangementTokens.Regexp.NAME),
                new CompositeArrangementSettingsToken(StdArrangementTokens.General.ORDER, StdArrangementTokens.Order.KEEP, StdArrangementTokens.Order.BY_NAME)
        );
    }

    /**
     * Every call throws, whatever the condition, so matching relies only on the standard
     * StdArrangementEntryMatcher rules built above.
     */
    @Override
    @NotNull
    public ArrangementEntryMatcher buildMatcher(@NotNull ArrangementMatchCondition condition) throws IllegalArgumentException {
        // no custom matchers are provided
        throw new IllegalArgumentException("Can't build a matcher for condition " + condition);
    }
}
