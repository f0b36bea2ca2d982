/*
 * Splits identifiers into word parts, builds candidate names from those parts, ranks and
 * de-duplicates the candidates, and validates PHP names, file names and quoted strings. Word lists
 * come from splitName or splitNameIgnoreUnderscore and go through the filter helpers.
 * generateNames then joins each allowed starting part with every later part and passes the result
 * through a transformer. NameSuggestionsManager gathers names under numeric priorities and returns
 * them lowest number first, and unique renames entries that clash with taken names. The validators
 * delegate to PhpLangUtil identifier and reserved-word checks, and the only mutable state lives
 * inside each NameSuggestionsManager instance.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.util.FunctionUtil;
import com.intellij.util.NotNullFunction;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpNameUtil {

    private PhpNameUtil() {

    }

    /**
     * Removes the first element, at most once, when it matches any prefix, so the list must be
     * mutable; for example ["get","User","Name"] with prefix "get" becomes ["User","Name"], and an
     * empty list is left alone.
     */
    public static void filterPrefix(List<String> nameList, String[] prefixes, boolean ignoreCase) {
        if (nameList.size() > 0) {
            for (String prefix : prefixes) {
                if (ignoreCase && prefix.equalsIgnoreCase(nameList.get(0)) || !ignoreCase && prefix.equals(nameList.get(0))) {
                    nameList.remove(0);
                    break;
                }
            }
        }
    }

    /**
     * Drops leading parts until one starts with a letter; each part must be non-empty because its
     * first character is read.
     */
    public static void filterNonLetterStartedPrefixes(List<String> nameList) {
        while (nameList.size() > 0 && !Character.isLetter(nameList.get(0).charAt(0))) {
            nameList.remove(0);
        }
    }

    /**
     * True only when both lists have the same length and every pair matches, compared
     * case-insensitively when ignoreCase is set and exactly otherwise.
     */
    public static boolean equals(@NotNull List<String> list1, @NotNull List<String> list2, boolean ignoreCase) {
        int cur1;
        int cur2;
        for (cur1 = 0, cur2 = 0; cur1 < list1.size() && cur2 < list2.size(); cur1++, cur2++) {
            if (!ignoreCase || !list1.get(cur1).equalsIgnoreCase(list2.get(cur2))) {
                if (ignoreCase || !list1.get(cur1).equals(list2.get(cur2))) {
                    return false;
                }
            }
        }

        // The loop stops at the shorter list, so a list that is a proper prefix of the other, such
        // as ["a"] against ["a","b"], returns false here.
        if (cur1 == list1.size() && cur2 == list2.size()) {
            return true;
        }
        return false;
    }

    /**
     * Returns a LinkedList of the parts produced by NameUtil.nameToWords, and callers rely on
     * being able to remove elements from it.
     */
    @NotNull
    public static List<String> splitName(@NotNull String name) {
        final LinkedList<String> splittedNames = new LinkedList<String>();
        ContainerUtil.addAll(splittedNames, NameUtil.nameToWords(name));

        return splittedNames;
    }

    public static List<String> splitNameIgnoreUnderscore(@NotNull String name) {
        final List<String> nameParts = splitName(name);

        // Walks backwards so that removing index i does not shift the elements still to be
        // visited.
        for (int i = nameParts.size() - 1; i >= 0; i--) {
            if (nameParts.get(i).startsWith("_")) {
                nameParts.remove(i);
            }
        }

        return nameParts;
    }

    /**
     * For each index i whose part is not rejected by namePrefixSkipCondition, joins parts i
     * through the end, leaving out those matched by namePartSkipCondition, and transforms the
     * result. With the default conditions and ID, ["get","User","Name"] yields
     * ["getUserName","UserName","Name"].
     */
    @NotNull
    public static List<String> generateNames(@NotNull List<String> nameParts, @NotNull Condition<String> namePrefixSkipCondition,
                                             @NotNull Condition<String> namePartSkipCondition, @NotNull NotNullFunction<String, String> finalNameTransformer) {
        final List<String> generatedNames = new LinkedList<String>();
        final StringBuilder nameBuilder = new StringBuilder();

        for (int i = 0; i < nameParts.size(); i++) {
            final String firstNamePart = nameParts.get(i);

            if (!namePrefixSkipCondition.value(firstNamePart)) {
                for (int j = i; j < nameParts.size(); j++) {
                    final String namePart = nameParts.get(j);

                    if (!namePartSkipCondition.value(namePart)) {
                        nameBuilder.append(namePart);
                    }
                }

                generatedNames.add(finalNameTransformer.fun(nameBuilder.toString()));
                // Clears the builder so the next candidate starts empty instead of extending the
                // previous one.
                nameBuilder.setLength(0);
            }
        }

        return generatedNames;
    }

    /**
     * Selects the final transformer in the mode-based generateNames, where SKIP leaves the joined
     * name unchanged.
     */
    public enum GENERATE_MODE {
        DECAPITALIZE, UPPERCASE, CAPITALIZE, SKIP
    }

    public static final Condition<String> DEFAULT_NAME_PREFIX_SKIP_CONDITION = new Condition<String>() {
        @Override
        public boolean value(String s) {
            // Rejects any starting part whose first character is not a letter, so no candidate
            // begins with an underscore or a digit.
            return s.charAt(0) == '_' || !Character.isLetter(s.charAt(0));
        }
    };

    /**
     * Never skips, so every part from the start index onward is joined.
     */
    public static final Condition<String> DEFAULT_NAME_PART_SKIP_CONDITION = new Condition<String>() {
        @Override
        public boolean value(String s) {
            return false;
        }
    };

    public static final NotNullFunction<String, String> PLURALIZER = new NotNullFunction<String, String>() {
        @NotNull
        @Override
        public String fun(String dom) {
            return StringUtil.pluralize(dom);
        }
    };

    public static final NotNullFunction<String, String> CAPITALAIZER = new NotNullFunction<String, String>() {
        @NotNull
        @Override
        public String fun(String dom) {
            return StringUtil.capitalize(dom);
        }
    };

    public static final NotNullFunction<String, String> DECAPITALAIZER = new NotNullFunction<String, String>() {
        @NotNull
        @Override
        public String fun(String dom) {
            return StringUtil.decapitalize(dom);
        }
    };

    public static final NotNullFunction<String, String> UPPER_CASER = new NotNullFunction<String, String>() {
        @NotNull
        @Override
        public String fun(String dom) {
            // Uses String.toUpperCase(), which applies the default locale.
            return dom.toUpperCase();
        }
    };

    /**
     * Identity transformer, kept when the mode is SKIP.
     */
    public static final NotNullFunction<String, String> ID = new NotNullFunction<String, String>() {
        @NotNull
        @Override
        public String fun(String dom) {
            return dom;
        }
    };

    /**
     * Lower numbers come first, because getSuggestions sorts the priority keys in ascending order.
     */
    public static final int HIGH_PRIORITY = 1;
    public static final int MEDIUM_PRIORITY = 2;
    public static final int LOW_PRIORITY = 3;

    @NotNull
    public static List<String> generateNames(@NotNull List<String> nameParts, @NotNull GENERATE_MODE mode, boolean pluralize) {
        // SKIP has no case in the switch, so it keeps this identity default.
        NotNullFunction<String, String> finalNameTransformer = ID;

        switch (mode) {
            case DECAPITALIZE:
                finalNameTransformer = DECAPITALAIZER;
                break;
            case UPPERCASE:
                finalNameTransformer = UPPER_CASER;
                break;
            case CAPITALIZE:
                finalNameTransformer = CAPITALAIZER;
                break;
        }

        // When pluralize is set, PLURALIZER is combined with the case transformer through
        // FunctionUtil.composition.
        return generateNames(nameParts, DEFAULT_NAME_PREFIX_SKIP_CONDITION, DEFAULT_NAME_PART_SKIP_CONDITION,
                pluralize ? FunctionUtil.composition(PLURALIZER, finalNameTransformer) : finalNameTransformer);
    }

    /**
     * Joins two names by the characters at the seam: "item1"+"2" gives "item1_2", "URL"+"ID" gives
     * "URL_ID", "URL"+"Path" gives "URLPath", "user"+"name" gives "userName", and any other pair
     * is joined as is. If either name is empty, the other is returned.
     */
    @NotNull
    public static String concatenateNames(@NotNull String name1, @NotNull String name2) {
        if (name1.length() == 0) {
            return name2;
        } else if (name2.length() == 0) {
            return name1;
        }

        final char lastCharInName1 = name1.charAt(name1.length() - 1);
        final char firstCharInName2 = name2.charAt(0);

        if (Character.isDigit(lastCharInName1) && Character.isDigit(firstCharInName2)) {
            return name1 + "_" + name2;
        } else if (Character.isUpperCase(lastCharInName1) && Character.isUpperCase(firstCharInName2)) {
            // An underscore is added only when name2 is entirely uppercase, which keeps runs such
            // as "URL_ID" apart.
            if (PhpNameUtil.isUppedCased(name2)) {
                return name1 + "_" + name2;
            }

            return name1 + name2;
        } else if (Character.isLowerCase(lastCharInName1) && Character.isLowerCase(firstCharInName2)) {
            return name1 + StringUtil.capitalize(name2);
        } else {
            return name1 + name2;
        }
    }

    /**
     * True for an empty string; any digit or lowercase letter makes it false, so "ID2" returns
     * false.
     */
    public static boolean isUppedCased(@NotNull String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isUpperCase(text.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Collects suggested names under priorities, keeping each name once; a repeated name keeps the
     * priority it was first added with.
     */
    public static class NameSuggestionsManager {
        public NameSuggestionsManager() {

        }

        private MultiMap<Integer, String> myNamesMap = new MultiMap<Integer, String>();
        /**
         * Tracks names already added so duplicates are rejected across all priorities, not just
         * within one.
         */
        private Set<String> myNamesSet = new THashSet<String>();

        public void add(String name, int priority) {
            if (!myNamesSet.contains(name)) {
                myNamesSet.add(name);
                myNamesMap.putValue(priority, name);
            }
        }

        public void add(List<String> names, int priority) {
            for (String name : names) {
                add(name, priority);
            }
        }

        /**
         * Sorts the priority keys ascending and concatenates each key's names, so HIGH_PRIORITY
         * names precede MEDIUM_PRIORITY and LOW_PRIORITY ones.
         */
        public List<String> getSuggestions() {
            final Collection<Integer> prioritySet = myNamesMap.keySet();
            final Integer[] priorities = prioritySet.toArray(new Integer[prioritySet.size()]);

            Arrays.sort(priorities);
            List<String> suggestedNames = new ArrayList<String>();

            for (int priority : priorities) {
                suggestedNames.addAll(myNamesMap.get(priority));
            }

            return suggestedNames;
        }
    }

    /**
     * Replaces, in place, each name found in occupiedNames with name+n, using the smallest n from
     * 1 up that is not occupied. occupiedNames is never updated, so alreadyAddedNames stops two
     * entries from getting the same replacement, and a later duplicate keeps its original name
     * instead. With occupied {"x","x1"}, ["x","y"] becomes ["x2","y"], and ["x","x"] becomes
     * ["x2","x"].
     */
    public static void unique(List<String> names, Set<String> occupiedNames) {
        Set<String> alreadyAddedNames = new THashSet<String>();

        for (int i = 0; i < names.size(); i++) {
            String suggestedName = names.get(i);
            if (occupiedNames.contains(suggestedName)) {
                int numericSuffix = 1;
                String nameBase;

                for (nameBase = suggestedName + numericSuffix; occupiedNames.contains(nameBase); nameBase = suggestedName + (++numericSuffix))
                    ;

                if (!alreadyAddedNames.contains(nameBase)) {
                    alreadyAddedNames.add(nameBase);
                    names.set(i, nameBase);
                }
            }
        }
    }

    @NotNull
    public static String getFullFileName(@NotNull String fileName, @NotNull String extension) {
        // For example "index" and "php" give "index.php".
        return fileName + "." + extension;
    }

    /**
     * Accepts a string of at least two characters wrapped in double quotes whose inner text is a
     * PHP identifier, such as "\"EOT\"".
     */
    public static boolean isPhpIdentifierInDoubleQuotes(@NotNull String identifier) {
        return identifier.length() > 1 && identifier.startsWith("\"") && identifier.endsWith("\"") &&
            PhpLangUtil.isPhpIdentifier(identifier.substring(1, identifier.length()-1));
    }

    public static boolean isValidVariableName(@NotNull String text) {
        return PhpLangUtil.isPhpIdentifier(text);
    }

    public static boolean isValidClassName(@NotNull String text) {
        // Beyond the identifier check, class names exclude both reserved keywords and reserved
        // class names, while variable and parameter names only need the identifier check.
        return PhpLangUtil.isPhpIdentifier(text) && !PhpLangUtil.isPhpReservedKeyword(text) && !PhpLangUtil.isPhpReservedClassName(text);
    }

    public static boolean isValidClassConstantName(@NotNull String text) {
        return isValidConstantName(text);
    }

    public static boolean isValidConstantName(@NotNull String text) {
        return PhpLangUtil.isPhpIdentifier(text) && !PhpLangUtil.isPhpReservedKeyword(text);
    }

    public static boolean isValidFieldName(@NotNull String text) {
        // Field names are checked against reserved field names rather than general keywords.
        return PhpLangUtil.isPhpIdentifier(text) && !PhpLangUtil.isPhpReservedFieldName(text);
    }

    public static boolean isValidFunctionName(@NotNull String text) {
        return PhpLangUtil.isPhpIdentifier(text) && !PhpLangUtil.isPhpReservedKeyword(text);
    }

    public static boolean isValidMethodName(@NotNull String text) {
        return isValidFunctionName(text);
    }

    public static boolean isValidParameterName(@NotNull String text) {
        return isValidVariableName(text);
    }

    public static boolean isValidNamespaceName(@NotNull String text) {
        return PhpLangUtil.isPhpIdentifier(text) && !PhpLangUtil.isPhpReservedKeyword(text);
    }

    public static boolean isValidFileName(@NotNull String fileName) {
        // Rejects empty names and any name containing a forward or back slash, so only a bare file
        // name passes.
        return fileName.length() != 0 && fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0;
    }

    public static boolean isValidHeredocIdentifier(@NotNull String heredocIdentifier) {
        if (PhpLangUtil.isPhpIdentifier(heredocIdentifier)) return true;
        return false;
    }

    public static boolean isValidGotoLabelName(@NotNull String text) {
        return PhpLangUtil.isPhpIdentifier(text) && !PhpLangUtil.isPhpReservedKeyword(text);
    }

    public static boolean isValidHeredocIdentifier(@NotNull String heredocIdentifier, boolean isHereDoc) {
        // The double-quoted form is accepted only when isHereDoc is true; a plain identifier is
        // accepted either way.
        return PhpLangUtil.isPhpIdentifier(heredocIdentifier) || (isPhpIdentifierInDoubleQuotes(heredocIdentifier)  && isHereDoc);
    }

    @NotNull
    public static String trimEnd(@NotNull String text, char... trimChars) {
        final int length = text.length();

        if (length != 0) {
            final char value[] = text.toCharArray();
            int end;

            mainLoop:
            for (end = value.length - 1; end > -1; end--) {
                for (char c : trimChars) {
                    if (value[end] == c) {
                        continue mainLoop;
                    }
                }

                break;
            }

            char newValue[] = new char[end + 1];
            System.arraycopy(value, 0, newValue, 0, end + 1);
            return new String(newValue);
        }

        return text;
    }

    /**
     * Mirrors trimEnd from the front; start ends at the first character not in trimChars, or at
     * the length when all match, which gives an empty string.
     */
    @NotNull
    public static String trimStart(@NotNull String text, char... trimChars) {
        final int length = text.length();
        if (length != 0) {
            final char value[] = text.toCharArray();
            int start;

            mainLoop:
            for (start = 0; start < value.length; start++) {
                for (char c : trimChars) {
                    if (value[start] == c) {
                        continue mainLoop;
                    }
                }

                break;
            }

            char newValue[] = new char[value.length - start];
            System.arraycopy(value, start, newValue, 0, value.length - start);
            return new String(newValue);
        }

        return text;
    }

    @NotNull
    public static String trim(@NotNull String text, char... trimChars) {
        // Trims the end first, then the start, removing any run of the given characters at each
        // side.
        return trimStart(trimEnd(text, trimChars), trimChars);
    }

    /**
     * Strips runs of single and double quotes independently at each end, without requiring them to
     * match, so "'a\"" becomes "a".
     */
    @NotNull
    public static String unquote(@NotNull String text) {
        return trim(text, '\'', '"');
    }

    /**
     * Takes the text after the last dot, so "a.b.php" gives "php", "name." gives "", and a name
     * without a dot gives "".
     */
    @NotNull
    public static String getExtension(@NotNull String fileName) {
        final int i = fileName.lastIndexOf('.');
        if (i > -1) {
            return fileName.substring(i + 1);
        }

        return "";
    }

    /**
     * Cuts at the last dot, so "a.b.php" gives "a.b", and a name without a dot is returned whole.
     */
    @NotNull
    public static String getNameWithoutExtension(@NotNull String fileName) {
        final int i = fileName.lastIndexOf('.');
        if (i > -1) {
            return fileName.substring(0, i);
        }

        return fileName;
    }

  @NotNull
  public static List<String> filterIdentifiers(@NotNull Collection<String> names) {
    return ContainerUtil.filter(names, PhpLangUtil.PHP_IDENTIFIER_CONDITION);
  }

  public static boolean isValidNamespaceFullName(@NotNull String str) {
    return isValidNamespaceFullName(str, false);
  }

  /**
   * A namespace name valid at the language level; the rule for its segments is the same at every level here.
   */
  public static boolean isValidNamespaceFullName(@NotNull String str, @NotNull PhpLanguageLevel languageLevel) {
    return isValidNamespaceFullName(str, false);
  }

  /**
   * Splits on backslashes and requires every segment to pass isValidNamespaceName. When
   * allowFullyQualified is true, empty segments are dropped, so the leading backslash of \Foo\Bar
   * leaves only Foo and Bar. When it is false, empty segments are kept and must pass the check
   * themselves.
   */
  public static boolean isValidNamespaceFullName(@NotNull String str, boolean allowFullyQualified) {
    if (StringUtil.isEmpty(str)) {
      return false;
    }

    for (String s : StringUtil.split(str, "\\", true, allowFullyQualified)) {
      if (!isValidNamespaceName(s)) {
        return false;
      }
    }

    return true;
  }

    /**
     * The name itself when free, otherwise the first free "name + prefix + n + suffix", e.g. "x (1)".
     */
    public static String unique(String name, String prefix, String suffix, com.intellij.openapi.util.Condition<? super String> isOccupied) {
        if (!isOccupied.value(name)) return name;
        // Counts up from 1 with no upper bound, stopping only when isOccupied returns false for a
        // candidate.
        int n = 1;
        while (isOccupied.value(name + prefix + n + suffix)) n++;
        return name + prefix + n + suffix;
    }
}
