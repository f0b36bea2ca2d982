/*
 * Parses textual type specifications into shared DataType instances and turns them back into
 * strings. The main parser splits the text with smartSplit into a name part, the first top-level
 * parenthesized part and a trailing suffix. It then builds one of three kinds of type: an enum/set
 * value list, a sized type, or a type with a raw argument string. Every constructed type passes
 * through intern, so equal types resolve to one cached instance. serialize appends the jdbc type
 * and flag letters after a '|', and deserialize peels them off and feeds them back to the full
 * parser.
 */
package com.intellij.database.model.properties;

import com.intellij.database.model.DataType;
import com.intellij.database.model.LengthUnit;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"MagicConstant"})
public abstract class DataTypeFactory {
  @NotNull
  public static DataType of(@NotNull String specification) {
    // With no forced variant, the kind of type is chosen from the text alone, and the jdbc type
    // defaults to 0.
    DataType result = of(specification, 0, false, null, false);
    assert result != null;
    return result;
  }

  @SuppressWarnings("Duplicates")
  @NotNull
  public static DataType of(@NotNull String specification, int jdbcType, boolean forceCustom, @Nullable Variant forceVariant, boolean sizeUnitExplicit) {
    Trio trio = smartSplit(specification);

    if (trio.inner != null) {
      // A forced ENUM variant takes this branch even when the name is neither enum nor set.
      if ((forceVariant == null && (trio.primary.equalsIgnoreCase("enum") || trio.primary.equalsIgnoreCase("set"))) || forceVariant == Variant.ENUM) {
        DataType enumOrRet = createEnumOrRet(specification, forceCustom, jdbcType);
        assert enumOrRet != null;
        return enumOrRet;
      }

      Couple<String> packAndName = splitPackAndName(trio.primary);
      // A forced VAGUE variant skips size matching, so the parenthesized text is kept as raw
      // arguments.
      Matcher m = forceVariant == Variant.VAGUE ? null : INNER_PATTERN.matcher(trio.inner);
      boolean ok = m != null && m.matches();
      // Unless a variant is forced, a type counts as custom exactly when its name carries a dotted
      // package prefix.
      boolean custom = forceVariant == null ? packAndName.first != null : forceCustom;
      if (ok) {
        String s = m.group(1);
        // '*' and 'max' map to two distinct top values so they stay distinguishable. For example,
        // "varchar(max)" gives size Integer.MAX_VALUE. A digit run beyond int range makes parseInt
        // throw NumberFormatException.
        int size = s.equals("*") ? Integer.MAX_VALUE - 1 : s.equalsIgnoreCase("max") ? Integer.MAX_VALUE : Integer.parseInt(s);
        int scale = m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
        LengthUnit unit = m.group(4) != null ? LengthUnit.of(m.group(4)) : null;
        // For "numeric(10,2)" there is no unit word but the scale is 2, so the unit becomes DIGIT
        // with size 10 and scale 2.
        if (forceVariant == null && unit == null && scale != 0) {
          unit = LengthUnit.DIGIT;
        }
        // The explicit-unit flag is recomputed only for text-chosen variants; a forced variant
        // keeps the caller's flag.
        if (forceVariant == null) sizeUnitExplicit = m.group(4) != null;
        DataType dataType = of(packAndName.first, packAndName.second, size, scale, unit, trio.suffix, sizeUnitExplicit, custom, jdbcType);
        assert dataType != null;
        return dataType;
      }

      // Text that does not fit the size pattern, such as "geometry(Point, 4326)", is stored as an
      // argument string.
      if (!trio.inner.isEmpty()) {
        DataType dataType = ofArgs(packAndName.first, packAndName.second, trio.inner, custom, jdbcType);
        assert dataType != null;
        return dataType;
      }
      else {
        // Empty parentheses give size -1 with a null unit, unlike the no-parentheses path below,
        // which uses LengthUnit.NONE.
        DataType dataType = of(packAndName.first, packAndName.second, -1, 0, null, trio.suffix, false, custom, jdbcType);
        assert dataType != null;
        return dataType;
      }
    }
    else {
      Couple<String> packAndName = splitPackAndName(trio.primary);
      DataType dataType = of(packAndName.first,
                             packAndName.second,
                             -1, 0, LengthUnit.NONE,
                             trio.suffix,
                             sizeUnitExplicit,
                             forceVariant == null ? packAndName.first != null : forceCustom,
                             jdbcType);
      assert dataType != null;
      return dataType;
    }
  }

  @NotNull
  private static DataType createEnumOrRet(@NotNull String specification, boolean forceCustom, int jdbcType) {
    List<String> res = ContainerUtil.newArrayList();
    int start = specification.indexOf("(");
    int end = StringUtil.lastIndexOf(specification, ')', start, specification.length());
    // At least two characters must precede '('. For "set('a','b')", start is 3 and the values are
    // "'a'" and "'b'", split on commas with their quotes kept.
    if (end > start && start > 1) {
      String meat = specification.substring(start + 1, end);
      for (String s : StringUtil.split(meat, ",")) {
        res.add(StringUtil.trim(s));
      }
      Couple<String> packAndName = splitPackAndName(specification.substring(0, start));
      DataType dataType = ofValues(packAndName.first, packAndName.second, ContainerUtil.immutableList(res), forceCustom, jdbcType);
      assert dataType != null;
      return dataType;
    }
    else {
      return DataType.UNKNOWN;
    }
  }

  @NotNull
  public static DataType ofArgs(@Nullable String pack, @NotNull String typeName, @Nullable String arguments, boolean custom, int jdbcType) {
    DataType result = new DataType(pack, typeName, arguments, custom, jdbcType);
    return intern(result);
  }

  @NotNull
  public static DataType ofArgs(@Nullable String pack, @NotNull String typeName, @Nullable String arguments, boolean custom) {
    DataType dataType = ofArgs(pack, typeName, arguments, custom, 0);
    assert dataType != null;
    return dataType;
  }

  @NotNull
  public static DataType of(@Nullable String pack, @NotNull String typeName, int size, int precision, @Nullable LengthUnit units, @Nullable String rest, boolean unitsExplicit, boolean custom, int jdbcType) {
    DataType result = new DataType(pack, typeName, size, precision, units, unitsExplicit, rest, custom, jdbcType);
    return intern(result);
  }

  @NotNull
  public static DataType of(@Nullable String pack, @NotNull String typeName, int size, int precision, @Nullable LengthUnit units, @Nullable String rest, boolean unitsExplicit, boolean custom) {
    DataType dataType = of(pack, typeName, size, precision, units, rest, unitsExplicit, custom, 0);
    assert dataType != null;
    return dataType;
  }

  @NotNull
  public static DataType ofValues(@Nullable String pack, @NotNull String typeName, @NotNull List<String> values, boolean custom, int jdbcType) {
    DataType result = new DataType(pack, typeName, custom, values, jdbcType);
    return intern(result);
  }

  private static Couple<String> splitPackAndName(@NotNull String string) {
    // The split is at the last dot, so "a.b.c" yields package "a.b" and name "c".
    int i = string.lastIndexOf('.');
    return i < 0 ? Couple.of(null, string.trim()) : Couple.of(string.substring(0, i).trim(), string.substring(i + 1).trim());
  }

  @SuppressWarnings("ConstantConditions")
  @NotNull
  private static DataType intern(@NotNull DataType dataType) {
    // cacheOrGet returns an already stored equal instance if one exists, otherwise it stores this
    // one. Weak keys and values let types no longer referenced elsewhere be dropped from the map.
    return ConcurrencyUtil.cacheOrGet(ourInterner, dataType, dataType);
  }

  // Group 1 is the size, group 3 an optionally negative scale, and group 4 the unit word; matching
  // ignores case.
  private static final Pattern INNER_PATTERN = Pattern.compile("^\\s*(\\d+|\\*|max)\\s*(,\\s*(-?\\d+))?\\s*(chars?|bytes?|digits?)?\\s*$", Pattern.CASE_INSENSITIVE);

  private static final ConcurrentMap<DataType, DataType> ourInterner = ContainerUtil.createConcurrentWeakKeyWeakValueMap();

  @Contract(pure = true)
  private static Trio smartSplit(@NotNull String specification) {
    // "setof X" gets no inner part, so the caller treats everything after the keyword as a suffix.
    if (StringUtil.startsWithIgnoreCase(specification, "setof ")) {
      Trio res = new Trio();
      res.primary = "setof";
      res.suffix = StringUtil.trim(specification.substring("setof ".length()));
      return res;
    }
    int i = 0, n = specification.length();
    int p1 = Integer.MIN_VALUE, p2 = Integer.MIN_VALUE;
    // The stack holds the closing character expected for each open bracket or quote. p1 is the
    // first top-level '(' and p2 is its matching ')'.
    Stack<Character> stack = new Stack<Character>();
    while (i < n) {
      char c = specification.charAt(i++);
      char x = stack.isEmpty() ? 0 : stack.peek();
      if (c == '(' && p1 < 0 && stack.isEmpty()) {
        p1 = i - 1;
      }
      // Stack size 1 with ')' on top means this ')' closes the group opened at p1, not a nested
      // one.
      if (c == ')' && p1 >= 0 && p2 < 0 && stack.size() == 1 && x == ')') {
        p2 = i - 1;
      }
      // A character equal to the top of the stack closes that bracket or quote. Scanning stops
      // once the first top-level group is fully closed.
      if (c == x) {
        stack.pop();
        if (stack.isEmpty() && p2 > 0) break;
        continue;
      }
      // Inside a quote, brackets and the other quote character open nothing.
      if (x == '"' || x == '\'') continue;
      switch (c) {
        case '(':
          stack.push(')');
          break;
        case '[':
          stack.push(']');
          break;
        case '"':
        case '\'':
          stack.push(c);
          break;
      }
    }
    Trio trio = new Trio();
    // For "varchar(10) array", p1 is 7 and p2 is 10, giving primary "varchar", inner "10" and
    // suffix "array". Unbalanced text leaves inner null and the whole trimmed string as primary.
    if (p2 > 0) {
      assert p1 >= 0;
      trio.primary = specification.substring(0, p1).trim();
      trio.inner = specification.substring(p1 + 1, p2).trim();
      trio.suffix = specification.substring(p2 + 1).trim();
      if (trio.suffix.length() == 0) trio.suffix = null;
    }
    else {
      trio.primary = specification.trim();
    }
    return trio;
  }

  private static class Trio {
    String primary, inner, suffix;
  }

  @NotNull
  public static String serialize(@NotNull DataType value) {
    StringBuilder res = new StringBuilder();
    // The layout is spec, '|', jdbc type, optional 'u', optional 'c', then the variant code, for
    // example "...|12us".
    res.append(value.getSpecification(true)).append("|").append(value.jdbcType);
    if (value.sizeUnitExplicit) res.append("u");
    if (value.custom) res.append("c");
    res.append(Variant.of(value).code);
    return res.toString();
  }

  @NotNull
  public static DataType deserialize(@NotNull String value) {
    // The last '|' is used, so a '|' inside the specification is left intact.
    int idx = value.lastIndexOf("|");
    if (idx != -1) {
      try {
        int e = value.length();
        // Flags are removed from the end in the reverse of serialize's order: variant, then 'c',
        // then 'u'. For "...|12us", this yields SIZED, u true, c false and jdbc type 12.
        Variant v = Variant.of(value.charAt(e - 1));
        if (v != null) e--;
        boolean c = value.charAt(e - 1) == 'c';
        if (c) e--;
        boolean u = value.charAt(e - 1) == 'u';
        if (u) e--;
        return of(value.substring(0, idx),
                  Integer.parseInt(value.substring(idx + 1, e)),
                  c, v, u);
      }
      catch (NumberFormatException ignore) {
      }
    }
    // A string with no '|', or with a non-numeric jdbc part, is parsed as a plain specification.
    return of(value);
  }

  private enum Variant {
    /**
     * These codes are written into serialized strings, so changing them changes how existing
     * strings deserialize.
     */
    SIZED('s'), VAGUE('v'), ENUM('e');

    private final char code;

    Variant(char c) {
      code = c;
    }

    @Nullable
    static Variant of(char c) {
      for (Variant v : values()) {
        if (v.code == c) return v;
      }
      return null;
    }

    @NotNull
    static Variant of(@NotNull DataType dt) {
      // A vague argument takes precedence over enum values, and SIZED is the fallback.
      return dt.vagueArg != null ? VAGUE : dt.enumValues != null ? ENUM : SIZED;
    }
  }
}
