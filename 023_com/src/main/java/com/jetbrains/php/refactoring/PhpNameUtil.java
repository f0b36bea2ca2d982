/*
 * Static helpers for PHP refactoring names: checking identifiers of each kind through PhpLangUtil,
 * splitting and joining name words, making names unique with numeric suffixes, trimming
 * characters, and splitting file names at the last dot. The helpers keep no state.
 * NameSuggestionsManager is the one stateful part: callers add candidate names with priorities,
 * repeats are dropped, and getSuggestions returns them ordered by ascending priority number.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.PhpLangUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpNameUtil {

  /**
   * getSuggestions sorts priorities in ascending order, so HIGH_PRIORITY (1) names come before
   * LOW_PRIORITY (3) names.
   */
  public static final int HIGH_PRIORITY = 1;
  public static final int MEDIUM_PRIORITY = 2;
  public static final int LOW_PRIORITY = 3;

  private PhpNameUtil() {
  }

  @NotNull
  public static List<String> filterIdentifiers(@NotNull Collection<String> names) {
    return ContainerUtil.filter(names, PhpLangUtil.PHP_IDENTIFIER_CONDITION);
  }

  /**
   * Compares pairs in step and returns false at the first mismatch. It returns true only if both
   * lists run out together, so a list that is a strict prefix of the other is unequal. For
   * example, ["get","Name"] and ["get","name"] match only when ignoreCase is set.
   */
  public static boolean equals(@NotNull List<String> list1, @NotNull List<String> list2, boolean ignoreCase) {
    int cur1 = 0;
    int cur2 = 0;
    final boolean _ignoreCase = ignoreCase;
    for (; cur1 < list1.size() && cur2 < list2.size(); cur1++, cur2++) {
      //noinspection RedundantIfStatement
      if ((_ignoreCase && !list1.get(cur1).equalsIgnoreCase(list2.get(cur2))) || (!_ignoreCase && !list1.get(cur1).equals(list2.get(cur2)))) {
        return false;
      }
    }
    return cur1 == list1.size() && cur2 == list2.size();
  }

  @NotNull
  public static List<String> splitName(@NotNull String name) {
    return Arrays.asList(NameUtil.nameToWords(name));
  }

  @NotNull
  public static String concatenateNames(@NotNull String name1, @NotNull String name2) {
    if (name1.length() == 0) {
      return name2;
    }
    if (name2.length() == 0) {
      return name1;
    }
    char lastCharInName1 = name1.charAt(name1.length() - 1);
    char firstCharInName2 = name2.charAt(0);

    // Two touching digits would fuse into one number, so an underscore separates them: "v1" and
    // "2" give "v1_2".
    if (Character.isDigit(lastCharInName1) && Character.isDigit(firstCharInName2)) {
      return name1 + "_" + name2;
    }
    // "URL" and "ID" give "URL_ID" because name2 is all capitals, while "A" and "Name" give
    // "AName".
    if (Character.isUpperCase(lastCharInName1) && Character.isUpperCase(firstCharInName2)) {
      if (isUppedCased(name2)) {
        return name1 + "_" + name2;
      } else {
        return name1 + name2;
      }
    }
    // Lower-case edges produce camel case: "get" and "name" give "getName". Any other pair of edge
    // characters is joined as is.
    if (Character.isLowerCase(lastCharInName1) && Character.isLowerCase(firstCharInName2)) {
      return name1 + StringUtil.capitalize(name2);
    }
    return name1 + name2;
  }

  /**
   * Returns true for an empty string. A digit or underscore anywhere makes the result false.
   */
  public static boolean isUppedCased(@NotNull String str) {
    for (int i = 0; i < str.length(); i++) {
      if (!Character.isUpperCase(str.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Rewrites the list in place, so it must support set. Each entry found in occupiedNames becomes
   * the entry plus the first number from 1 up that is not occupied. With occupied {"a","a1"},
   * ["a","b"] becomes ["a2","b"]. occupiedNames is never updated. If two entries resolve to the
   * same suffixed name, only the first is replaced and the later one keeps its original value.
   */
  public static void unique(List<String> names, Set<String> occupiedNames) {
    Set<String> alreadyAddedNames = new THashSet<>();
    for (int i = 0, namesSize = names.size(); i < namesSize; i++) {
      String suggestedName = names.get(i);
      if (occupiedNames.contains(suggestedName)) {
        int numericSuffix = 1;
        String nameBase = suggestedName + numericSuffix;
        while (occupiedNames.contains(nameBase)) {
          nameBase = suggestedName + (++numericSuffix);
        }
        if (!alreadyAddedNames.contains(nameBase)) {
          alreadyAddedNames.add(nameBase);
          names.set(i, nameBase);
        }
      }
    }
  }

  @NotNull
  public static String unique(@NotNull String suggestedName, @NotNull String prefix, @NotNull String suffix, Condition<String> isOccupied) {
    if (isOccupied.value(suggestedName)) {
      int numericSuffix = 1;
      String nameBase = suggestedName + prefix + numericSuffix + suffix;
      while (isOccupied.value(nameBase)) {
        nameBase = suggestedName + prefix + (++numericSuffix) + suffix;
      }
      return nameBase;
    } else {
      return suggestedName;
    }
  }

  @NotNull
  public static String getFullFileName(@NotNull String fileName, @NotNull String extension) {
    return fileName + "." + extension;
  }

  /**
   * Used for constants, functions, namespace parts and goto labels, which must also not be
   * reserved keywords. Variables, class constants and methods need only identifier syntax.
   */
  private static boolean isValidNameIdentifier(@NotNull String str) {
    return PhpLangUtil.isPhpIdentifier(str) && !PhpLangUtil.isPhpReservedKeyword(str);
  }

  public static boolean isValidVariableName(@NotNull String str) {
    return PhpLangUtil.isPhpIdentifier(str);
  }

  public static boolean isValidClassName(@NotNull String str) {
    return isValidNameIdentifier(str) && !PhpLangUtil.isPhpReservedClassName(str);
  }

  public static boolean isValidClassConstantName(@NotNull String str) {
    return PhpLangUtil.isPhpIdentifier(str);
  }

  public static boolean isValidConstantName(@NotNull String str) {
    return isValidNameIdentifier(str);
  }

  public static boolean isValidFieldName(@NotNull String str) {
    return PhpLangUtil.isPhpIdentifier(str) && !PhpLangUtil.isPhpReservedFieldName(str);
  }

  public static boolean isValidFunctionName(@NotNull String str) {
    return isValidNameIdentifier(str);
  }

  public static boolean isValidMethodName(@NotNull String str) {
    return PhpLangUtil.isPhpIdentifier(str);
  }

  public static boolean isValidParameterName(@NotNull String str) {
    return isValidVariableName(str);
  }

  public static boolean isValidNamespaceName(@NotNull String str) {
    return isValidNameIdentifier(str);
  }

  public static boolean isValidGotoLabelName(@NotNull String str) {
    return isValidNameIdentifier(str);
  }

  public static boolean isValidNamespaceFullName(@NotNull String str) {
    return isValidNamespaceFullName(str, false);
  }

  /**
   * The name is split at backslashes. Empty parts are dropped only when allowFullyQualified is
   * true, which lets "\Foo\Bar" pass. Otherwise the empty leading part is kept and checked like
   * any other part.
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
   * Rejects an empty name and any name that holds a forward or back slash.
   */
  public static boolean isValidFileName(@NotNull String fileName) {
    return fileName.length() != 0 && fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0;
  }

  public static boolean isPhpIdentifierInDoubleQuotes(@NotNull String identifier) {
    // The length check stops a lone quote from counting as both the opening and the closing quote.
    // Only the text between the quotes is checked.
    return identifier.length() > 1 && identifier.startsWith("\"") && identifier.endsWith("\"") &&
        PhpLangUtil.isPhpIdentifier(identifier.substring(1, identifier.length()-1));
  }

  public static boolean isValidHeredocIdentifier(@NotNull String heredocIdentifier, boolean isHereDoc) {
    // The quoted form is accepted only when isHereDoc is true.
    return PhpLangUtil.isPhpIdentifier(heredocIdentifier) || (isPhpIdentifierInDoubleQuotes(heredocIdentifier)  && isHereDoc);
  }

  @NotNull
  public static String trimEnd(@NotNull String str, char... chars) {
    final int length = str.length();
    if (length == 0) {
      return str;
    }
    final char[] value = str.toCharArray();

    // Scans back from the end while each character is in chars. i stops at the last kept index, or
    // at -1 when every character is trimmed, which gives an empty result. trimEnd("ab__", '_')
    // gives "ab". With no chars, nothing is trimmed.
    int i = value.length - 1;
    outer:
    for (; i > -1; i--) {
      for (char curChar : chars) {
        if (value[i] == curChar) {
          continue outer;
        }
      }
      break;
    }
    char[] newValue = new char[i + 1];
    System.arraycopy(value, 0, newValue, 0, i + 1);

    return new String(newValue);
  }

  @NotNull
  public static String trimStart(@NotNull String str, char... chars) {
    final int length = str.length();
    if (length == 0) {
      return str;
    }
    final char[] value = str.toCharArray();

    // When the loop ends, i is the number of leading characters removed, so the copy starts there.
    int i = 0;
    outer:
    for (; i < value.length; i++) {
      for (char curChar : chars) {
        if (value[i] == curChar) {
          continue outer;
        }
      }
      break;
    }

    char[] newValue = new char[value.length - i];
    System.arraycopy(value, i, newValue, 0, value.length - i);
    return new String(newValue);
  }

  @NotNull
  public static String trim(@NotNull String str, char... chars) {
    return trimStart(trimEnd(str, chars), chars);
  }

  @Deprecated
  public static @NotNull String unquote(@NotNull String str) {
    return StringUtil.unquoteString(str);
  }

  @NotNull
  public static String getExtension(@NotNull String fileName) {
    // Uses the last dot, so "a.tar.gz" gives "gz" and ".htaccess" gives "htaccess". A name with no
    // dot gives an empty extension.
    int lastIndex = fileName.lastIndexOf('.');
    if (lastIndex > -1) {
      return fileName.substring(lastIndex + 1);
    }
    return "";
  }

  @NotNull
  public static String getNameWithoutExtension(@NotNull String fileName) {
    // Also splits at the last dot, so "a.tar.gz" gives "a.tar".
    int lastIndex = fileName.lastIndexOf('.');
    if (lastIndex > -1) {
      return fileName.substring(0, lastIndex);
    }
    return fileName;
  }

  public static class NameSuggestionsManager {

    /**
     * myNamesMap groups names by priority. myNamesSet records every name added so far, so a name
     * keeps the priority it was first added with.
     */
    private final MultiMap<Integer, String> myNamesMap = new MultiMap<Integer, String>();
    private final Set<String> myNamesSet = new THashSet<String>();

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

    public List<String> getSuggestions() {
      Collection<Integer> prioritySet = myNamesMap.keySet();
      // The keys are copied into an array and sorted so that names are emitted group by group in
      // ascending priority order.
      Integer[] priorities = prioritySet.toArray(new Integer[0]);
      Arrays.sort(priorities);

      List<String> suggestedNames = new ArrayList<String>();
      for (int priority : priorities) {
        suggestedNames.addAll(myNamesMap.get(priority));
      }

      return suggestedNames;
    }
  }
}
