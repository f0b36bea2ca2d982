/*
 * Converts model property values to and from the text form they are stored in. Export methods turn
 * primitives, enums, collections and model objects into strings. Import methods parse those
 * strings back, and most of them give zero, null or an empty collection for null or empty text.
 * Collections use fixed separators: commas between numbers, newlines between strings and
 * name/value pairs, and trigger events written as their codes run together. Enums are imported
 * either by matching constant names (importEnum, importEnumLC) or by calling a static "of" factory
 * found by reflection (importEnumByCode with getStaticMethod).
 */
package com.intellij.database.model.properties;

import com.intellij.database.model.ClusterType;
import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DasRoutine;
import com.intellij.database.model.DataType;
import com.intellij.database.model.NameValue;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.SequenceIdentity;
import com.intellij.database.model.TrigEvent;
import com.intellij.database.model.TrigTurn;
import com.intellij.database.util.CalendarFun;
import com.intellij.database.util.Casing;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PropertyConverter {

  /**
   * Only importEnumByCode uses this logger, to report values it could not convert.
   */
  Logger ourLog = Logger.getInstance(PropertyConverter.class);

  /**
   * importBoolean reads "1" back as true and "0" as false, because '0' lies outside the 1-9 range
   * it accepts.
   */
  public static String export(boolean value) {
    return value ? "1" : "0";
  }

  public static String export(byte value) {
    return Byte.toString(value);
  }

  public static String export(short value) {
    return Short.toString(value);
  }

  public static String export(int value) {
    return Integer.toString(value);
  }

  public static String export(long value) {
    return Long.toString(value);
  }

  public static String export(float value) {
    return Float.toString(value);
  }

  public static String export(double value) {
    return Double.toString(value);
  }

  @Nullable
  public static String export(@NotNull String string) {
    // An empty string is written as null, so an empty value and a missing value are stored the
    // same way.
    return StringUtil.nullize(string);
  }

  public static String export(@NotNull Date timestamp) {
    return CalendarFun.export(timestamp);
  }

  public static String export(@NotNull ObjectKind kind) {
    return kind.code();
  }

  public static String export(@NotNull DataType dt) {
    return DataTypeFactory.serialize(dt);
  }

  public static String export(@NotNull SequenceIdentity si) {
    return si.getSpecification();
  }

  /**
   * For example, the constant NOT_NULL becomes "not-null". importEnum reverses this by trimming,
   * turning '-' back into '_' and upper-casing.
   */
  public static String export(@NotNull Enum item) {
    return item.name().toLowerCase(Locale.ENGLISH).replace('_', '-');
  }

  public static String export(@NotNull DasArgument.Direction dir) {
    return Character.toString(dir.code);
  }

  public static String export(@NotNull Casing casing) {
    return casing.specification();
  }

  public static String export(@NotNull TableOrganization org) {
    return org.code;
  }

  public static String exportEnumCode(@NotNull Enum item) {
    final Class<? extends Enum> clazz = item.getClass();
    final Object value;
    try {
      // getField finds only public fields. If the enum has no public "code" field, the reflective
      // exception is wrapped in a RuntimeException. A null code gives null.
      final Field field = clazz.getField("code");
      value = field.get(item);
    }
    catch (NoSuchFieldException | IllegalAccessException e) {
      throw new RuntimeException("Failed to serialize an item " + item.name() + " of class " + clazz.getName(), e);
    }
    return value != null ? value.toString() : null;
  }

  // implemented through exportCollectionOfNumber
  @Nullable
  public static String exportListOfShort(@NotNull List<Short> numbers) {
    return exportCollectionOfNumber(numbers);
  }

  // implemented through exportCollectionOfNumber
  @Nullable
  public static String exportListOfLong(@NotNull List<Long> numbers) {
    return exportCollectionOfNumber(numbers);
  }

  // implemented through exportCollectionOfNumber
  @Nullable
  public static String exportSetOfLong(@NotNull Set<Long> numbers) {
    return exportCollectionOfNumber(numbers);
  }

  @Nullable
  public static String exportCollectionOfNumber(@NotNull Collection<? extends Number> numbers) {
    // An empty collection gives null rather than "", which matches importListOfLong returning an
    // empty list for null.
    final int n = numbers.size();
    switch (n) {
      case 0:
        return null;
      case 1:
        return numbers.iterator().next().toString();
      default:
        // For example, [3, 5, 7] becomes "3,5,7", the comma-separated form that importListOfLong
        // splits.
        return StringUtil.join(numbers, ",");
    }
  }

  // implemented through exportCollectionOfString
  @Nullable
  public static String exportListOfString(@NotNull List<String> strings) {
    return exportCollectionOfString(strings);
  }

  // each pair is written as name and value on separate lines
  @Nullable
  public static String exportListOfNameValue(@NotNull List<NameValue> strings) {
    if (strings.isEmpty()) return null;

    // For example, the pairs (a, 1) and (b, 2) become "a\n1\nb\n2". importListOfNameValue reads
    // the lines back two at a time.
    return StringUtil.join(strings, nv -> nv.getName() + "\n" + nv.getValue(), "\n");
  }

  // implemented through exportCollectionOfString
  @Nullable
  public static String exportSetOfString(@NotNull Set<String> strings) {
    return exportCollectionOfString(strings);
  }

  @Nullable
  public static String exportCollectionOfString(@NotNull Collection<String> strings) {
    final int n = strings.size();
    switch (n) {
      case 0:
        return null;
      case 1:
        return strings.iterator().next();
      default:
        // The items are joined with newlines, the separator that importListOfString and
        // importSetOfString split on.
        return StringUtil.join(strings, "\n");
    }
  }

  public static String exportSetOfTrigEvent(@NotNull Set<TrigEvent> events) {
    // Each event's code is appended with no separator, and importSetOfTrigEvent finds each code
    // again with indexOf. An empty set gives "" rather than null.
    final StringBuilder b = new StringBuilder(events.size());
    for (TrigEvent event : events) {
      b.append(event.code);
    }
    return b.toString();
  }

  // true when the first character is a digit 1-9, 'Y', 'T' or '+' (case-insensitive)
  public static boolean importBoolean(final String text) {
    // Null or empty text becomes '\0', which passes none of the tests, so it reads as false. For
    // example, "yes" and "True" give true, while "0", "no" and "false" give false.
    char c = (text == null || text.isEmpty()) ? '\0' : text.charAt(0);
    c = Character.toUpperCase(c);
    return c >= '1' && c <= '9' || c == 'Y' || c == 'T' || c == '+';
  }

  public static byte importByte(final String text) {
    // This method and the five numeric parsers after it share one rule: null, empty or unparsable
    // text gives 0, and surrounding whitespace is trimmed first. For example, " 42 " gives 42,
    // while "300" overflows a byte, so the parse fails and the result is 0.
    if (text == null || text.isEmpty()) {
      return 0;
    }
    try {
      return Byte.parseByte(text.trim());
    }
    catch(NumberFormatException e) {
      return 0;
    }
  }

  public static short importShort(final String text) {
    if (text == null || text.isEmpty()) {
      return 0;
    }
    try {
      return Short.parseShort(text.trim());
    }
    catch(NumberFormatException e) {
      return 0;
    }
  }

  public static int importInt(final String text) {
    if (text == null || text.isEmpty()) {
      return 0;
    }
    try {
      return Integer.parseInt(text.trim());
    }
    catch(NumberFormatException e) {
      return 0;
    }
  }

  public static long importLong(final String text) {
    if (text == null || text.isEmpty()) {
      return 0;
    }
    try {
      return Long.parseLong(text.trim());
    }
    catch(NumberFormatException e) {
      return 0;
    }
  }

  public static float importFloat(final String text) {
    if (text == null || text.isEmpty()) {
      return 0;
    }
    try {
      return Float.parseFloat(text.trim());
    }
    catch(NumberFormatException e) {
      return 0;
    }
  }

  public static double importDouble(final String text) {
    if (text == null || text.isEmpty()) {
      return 0;
    }
    try {
      return Double.parseDouble(text.trim());
    }
    catch(NumberFormatException e) {
      return 0;
    }
  }

  public static String importString(final String text) {
    // The text is returned as is, so a null stored for an empty string stays null.
    return text;
  }

  public static ObjectKind importObjectKind(final String text) {
    if (text == null || text.length() == 0) {
      return null;
    }
    // The text is trimmed and lower-cased before it is looked up in ObjectKind.ourKinds.
    return ObjectKind.ourKinds.get(text.trim().toLowerCase(Locale.ENGLISH));
  }

  public static DataType importDataType(final String text) {
    if (text == null || text.length() == 0) {
      return null;
    }
    return DataTypeFactory.deserialize(text);
  }

  /**
   * This works for enums that expose a static "of" taking a char or a String. One-character text
   * prefers the char overload, and longer text prefers the String overload. If the preferred
   * overload is absent, the other one is used, and it gets only the first character when it takes
   * a char. Any failure is logged and gives null instead of propagating.
   */
  public static <E extends Enum> E importEnumByCode(final Class<E> enumClass, final String text) {
    if (text == null) {
      return null;
    }
    final int length = text.length();

    E enumItem = null;
    try {
      // getStaticMethod returns null for a missing overload. It throws IllegalStateException for a
      // non-static one, which the catch below turns into a logged null.
      final Method methodWithChar = getStaticMethod(enumClass, "of", char.class);
      final Method methodWithString = getStaticMethod(enumClass, "of", String.class);
      if (methodWithChar == null && methodWithString == null) {
        // This exception is thrown inside the try, so it is also only logged, and the method
        // returns null.
        throw new IllegalArgumentException(String.format("Cannot import property of type %s: no static method of.", enumClass));
      }

      final Object o;
      // Empty text has length 0 and takes the multi-character branch. It reaches the String
      // overload if one exists; otherwise charAt(0) throws, and that is caught and logged.
      if (length == 1) {
        if (methodWithChar != null) {
          final Character c = text.charAt(0);
          // The boxed Character is unboxed by Method.invoke to match the char parameter.
          o = methodWithChar.invoke(null, c);
        }
        else {
          o = methodWithString.invoke(null, text);
        }
      }
      else {
        if (methodWithString != null) {
          o = methodWithString.invoke(null, text);
        }
        else {
          final Character c = text.charAt(0);
          o = methodWithChar.invoke(null, c);
        }
      }
      //noinspection unchecked
      enumItem = (E)o;
    }
    catch (Exception e) {
      final String message = String.format("Failed to import property value \"%s\" as enum %s: exception %s: %s",
                                           text, enumClass.getSimpleName(), e.getClass().getSimpleName(), e.getMessage());
      // The stack trace is attached only when debug logging is on. Otherwise only the one-line
      // message is written at warn level.
      if (ourLog.isDebugEnabled()) {
        ourLog.warn(message, e);
      }
      else {
        ourLog.warn(message);
      }
    }

    return enumItem;
  }

  public static DasRoutine.Kind importDasRoutineKind(final String text) {
    if (text == null || text.length() == 0) {
      return null;
    }
    // Only the first character is used to choose the kind.
    return DasRoutine.Kind.byChar(text.charAt(0));
  }

  public static DasArgument.Direction importDasArgumentDirection(final String text) {
    if (text == null || text.length() == 0) {
      return null;
    }
    return DasArgument.Direction.of(text.charAt(0));
  }

  @Contract("null -> null")
  public static Date importDate(final String text) {
    // This check keeps the null -> null contract declared above.
    if(text == null) {
      return null;
    }
    return CalendarFun.importSqlDateTime(text);
  }

  @NotNull
  public static List<Short> importListOfShort(final String text) {
    // Values are parsed as longs, and any outside the short range are dropped, not truncated. For
    // example, "1,40000,-2" gives [1, -2].
    final List<Long> listOfLong = importListOfLong(text);
    final List<Short> listOfShort = new ArrayList<>(listOfLong.size());
    for(final long value : listOfLong) {
      if(value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
        continue;
      }
      listOfShort.add(new Short((short)value));
    }
    return listOfShort;
  }

  @NotNull
  public static Set<Long> importSetOfLong(final String text) {
    // The parsed longs are turned into a set, so duplicates collapse. With two or more values the
    // result is sorted.
    return convertListToSet(importListOfLong(text));
  }

  @NotNull
  public static List<Long> importListOfLong(final String text) {
    if (text == null || text.length() == 0) {
      return Collections.emptyList();
    }
    final List<String> strings = StringUtil.split(text, ",");
    final int n = strings.size();

    if (n == 0) {
      return Collections.emptyList();
    }

    final ArrayList<Long> numbers = new ArrayList<>(n);

    // Long.parseLong does not trim, so a piece is kept only if it is exactly a valid long.
    for(final String string : strings) {
      try {
        final Long value = Long.parseLong(string);
        numbers.add(value);
      }
      catch(NumberFormatException e) {
        // unparsable items are skipped
      }
    }

    // Zero or one number gives an immutable empty or singleton list. Two or more give the mutable
    // ArrayList built above.
    switch (numbers.size()) {
      case 0:
        return Collections.emptyList();
      case 1:
        return Collections.singletonList(numbers.get(0));
      default:
        return numbers;
    }
  }

  @NotNull
  public static Set<String> importSetOfString(final String text) {
    if (text == null || text.length() == 0) {
      return Collections.emptySet();
    }

    // The text is split on newlines, mirroring exportCollectionOfString, and the pieces are then
    // deduplicated through convertListToSet.
    final List<String> items = StringUtil.split(text, "\n");

    return convertListToSet(items);
  }

  @NotNull
  public static <T> Set<T> convertListToSet(@NotNull List<T> items) {
    final int n = items.size();
    // With two or more items the result is a TreeSet, so the items must be mutually comparable.
    // Duplicates collapse and iteration order is sorted. The zero- and one-item cases return
    // immutable sets.
    switch (n) {
      case 0:
        return Collections.emptySet();
      case 1:
        return Collections.singleton(items.get(0));
      default:
        return new TreeSet<>(items);
    }
  }

  @NotNull
  public static List<String> importListOfString(final String text) {
    if (text == null || text.length() == 0) {
      return Collections.emptyList();
    }

    return StringUtil.split(text, "\n");
  }

  @NotNull
  public static List<NameValue> importListOfNameValue(final String text) {
    if (text == null || text.length() == 0) {
      return Collections.emptyList();
    }

    final List<NameValue> res = ContainerUtil.newArrayList();
    // The newline delimiters are not returned as tokens, so tokens alternate between names and
    // values.
    final StringTokenizer tok = new StringTokenizer(text, "\n", false);
    while (tok.hasMoreTokens()) {
      final String name = tok.nextToken();
      // If the token count is odd, the last name gets an empty value.
      final String value = tok.hasMoreTokens() ? tok.nextToken() : "";
      res.add(new NameValue(name, value));
    }
    return res;
  }

  public static SequenceIdentity importSequenceIdentity(final String text) {
    if (text == null || text.length() == 0) {
      return null;
    }

    return SequenceIdentity.of(text);
  }

  @NotNull
  public static Set<TrigEvent> importSetOfTrigEvent(final String text) {

    // text must not be null, since indexOf is called on it directly.
    final EnumSet<TrigEvent> events = EnumSet.noneOf(TrigEvent.class);

    // Each event is included if its code appears anywhere in the text, so order and repetition do
    // not matter.
    for (TrigEvent e : TrigEvent.values()) {
      if (text.indexOf(e.code) >= 0) {
        events.add(e);
      }
    }

    return events;
  }

  public static TrigEvent importTrigEvent(final String text) {
    // Unlike importSetOfTrigEvent, this matches constant names, not codes.
    return importEnum(TrigEvent.class, text);
  }

  public static TrigTurn importTrigTurn(final String text) {
    return importEnum(TrigTurn.class, text);
  }

  public static CascadeRule importCascadeRule(final String text) {
    // importEnumLC does not upper-case, so the text must match the constant name's case exactly
    // once '-' becomes '_'.
    return importEnumLC(CascadeRule.class, text);
  }

  public static Casing importCasing(final String text) {
    return Casing.of(text);
  }

  public static TableOrganization importTableOrganization(final String text) {
    return TableOrganization.byCode(text);
  }

  public static ClusterType importClusterType(final String text) {
    return ClusterType.of(text);
  }

  public static PostgresDataTypeSubKind importPostgresDataTypeSubKind(final String text) {
    return importEnum(PostgresDataTypeSubKind.class, text);
  }

  public static PostgresDataTypeSubCategory importPostgresDataTypeSubCategory(final String text) {
    return importEnum(PostgresDataTypeSubCategory.class, text);
  }

  public static PostgresCheckOption importPostgresCheckOption(final String text) {
    return importEnum(PostgresCheckOption.class, text);
  }

  public static PostgresOperatorKind importPostgresOperatorKind(final String text) {
    return importEnum(PostgresOperatorKind.class, text);
  }

  public static PostgresFireMode importPostgresFireMode(final String text) {
    return importEnum(PostgresFireMode.class, text);
  }

  public static MysqlEventStatus importMysqlEventStatus(final String text) {
    return importEnum(MysqlEventStatus.class, text);
  }

  public static MsServerType importMsServerType(final String text) {
    return importEnum(MsServerType.class, text);
  }

  public static MsRoutineType importMsRoutineType(final String text) {
    return importEnum(MsRoutineType.class, text);
  }

  public static OraTableType importOraTableType(final String text) {
    return importEnum(OraTableType.class, text);
  }

  public static OraMatViewRefreshMode importOraMatViewRefreshMode(final String text) {
    return importEnum(OraMatViewRefreshMode.class, text);
  }

  public static OraMatViewRefreshMethod importOraMatViewRefreshMethod(final String text) {
    return importEnum(OraMatViewRefreshMethod.class, text);
  }

  public static <E extends Enum<E>> E importEnum(Class<E> enumClass, final String text) {
    if (text == null || text.length() == 0) {
      return null;
    }
    // For example, " not-null " becomes "NOT_NULL". Enum.valueOf throws IllegalArgumentException
    // for an unknown name, and that exception is not caught here.
    final String big = text.trim().replace('-', '_').toUpperCase(Locale.ENGLISH);
    return Enum.valueOf(enumClass, big);
  }

  public static <E extends Enum<E>> E importEnumLC(final Class<E> enumClass, final String text) {
    if (text == null || text.length() == 0) {
      return null;
    }
    // Only trimming and the '-' to '_' replacement are applied before the exact-name lookup.
    final String big = text.trim().replace('-', '_');
    return Enum.valueOf(enumClass, big);
  }

  @Nullable
  public static RedshiftTableDistStyle importRedshiftTableDistStyle(final String style) {
    return importEnum(RedshiftTableDistStyle.class, style);
  }

  @Nullable
  public static PostgresVolatilityKind importPostgresVolatilityKind(final String kind) {
    return importEnum(PostgresVolatilityKind.class, kind);
  }

  @Nullable
  public static PostgresRoutineConcurrencyKind importPostgresRoutineConcurrencyKind(final String kind) {
    return importEnum(PostgresRoutineConcurrencyKind.class, kind);
  }

  @Nullable
  public static RedshiftTableBackupMode importRedshiftTableBackupMode(final String kind) {
    return importEnum(RedshiftTableBackupMode.class, kind);
  }

  @Nullable
  public static RedshiftExternalTableStorageType importRedshiftExternalTableStorageType(final String type) {
    return importEnum(RedshiftExternalTableStorageType.class, type);
  }

  @Nullable
  public static SqliteOnConflictAlgorithm importSqliteOnConflictAlgorithm(final String kind) {
    return importEnum(SqliteOnConflictAlgorithm.class, kind);
  }

  @Nullable
  public static MysqlColumnKind importMysqlColumnKind(final String kind) {
    return importEnum(MysqlColumnKind.class, kind);
  }

  @Nullable
  public static ExasolScriptType importExasolScriptType(final String kind) {
    return importEnum(ExasolScriptType.class, kind);
  }

  /**
   * getMethod sees only public methods, including inherited ones. A missing method gives null so
   * the caller can try another overload. A found method that is not static raises
   * IllegalStateException, naming the method and its parameter types.
   */
  public static <E extends Enum> Method getStaticMethod(@NotNull Class<E> clazz, @NotNull String name, Class<?>... parameterTypes) {
    final Method method;
    try {
      method = clazz.getMethod(name, parameterTypes);
    }
    catch (NoSuchMethodException e) {
      return null;
    }

    if (!Modifier.isStatic(method.getModifiers())) {
      throw new IllegalStateException(String.format("Method %s.%s(%s) must be static",
                                                    clazz.getSimpleName(), name, StringUtil.join(parameterTypes, type -> type.getSimpleName(), ", ")));
    }

    // The method is made accessible so that Method.invoke can call it even when the enum class
    // itself is not public.
    method.setAccessible(true);
    return method;
  }
}
