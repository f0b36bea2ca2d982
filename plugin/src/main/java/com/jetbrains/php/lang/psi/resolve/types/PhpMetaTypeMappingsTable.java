package com.jetbrains.php.lang.psi.resolve.types;

import org.jetbrains.annotations.NotNull;

import java.util.*;

/**
 * What a .phpstorm.meta.php override says of one function: for each argument value (key) and
 * argument position, the types (or type patterns) the call then returns. Keys that are not
 * argument values (patterns and markers) are kept the same way.
 */
public class PhpMetaTypeMappingsTable {
  public static final PhpMetaTypeMappingsTable EMPTY = new PhpMetaTypeMappingsTable(Collections.emptyMap());

  private final Map<String, Map<Integer, Set<String>>> myTable;

  public PhpMetaTypeMappingsTable() {
    this(new LinkedHashMap<>());
  }

  private PhpMetaTypeMappingsTable(Map<String, Map<Integer, Set<String>>> table) {
    myTable = table;
  }

  /**
   * Records that the key at the given argument position maps to the value.
   */
  public void put(@NotNull String key, int argumentIndex, @NotNull String value) {
    myTable.computeIfAbsent(key, k -> new TreeMap<>()).computeIfAbsent(argumentIndex, i -> new LinkedHashSet<>()).add(value);
  }

  public void putAll(@NotNull PhpMetaTypeMappingsTable other) {
    other.myTable.forEach((key, byIndex) -> byIndex.forEach((index, values) -> {
      for (String value : values) put(key, index, value);
    }));
  }

  /**
   * The values of the key at any argument position.
   */
  public @NotNull Collection<String> get(@NotNull String key) {
    Map<Integer, Set<String>> byIndex = myTable.get(key);
    if (byIndex == null) return Collections.emptyList();
    Set<String> result = new LinkedHashSet<>();
    byIndex.values().forEach(result::addAll);
    return result;
  }

  /**
   * The values of the key at the given argument position.
   */
  public @NotNull Collection<String> get(@NotNull String key, int argumentIndex) {
    Map<Integer, Set<String>> byIndex = myTable.get(key);
    Set<String> values = byIndex == null ? null : byIndex.get(argumentIndex);
    return values == null ? Collections.emptyList() : Collections.unmodifiableSet(values);
  }

  /**
   * The values of the key per argument position.
   */
  public @NotNull Map<Integer, Set<String>> getByArgument(@NotNull String key) {
    Map<Integer, Set<String>> byIndex = myTable.get(key);
    return byIndex == null ? Collections.emptyMap() : Collections.unmodifiableMap(byIndex);
  }

  public @NotNull Collection<String> getKeys() {
    return Collections.unmodifiableSet(myTable.keySet());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PhpMetaTypeMappingsTable && myTable.equals(((PhpMetaTypeMappingsTable)o).myTable);
  }

  @Override
  public int hashCode() {
    return myTable.hashCode();
  }

  @Override
  public String toString() {
    return myTable.toString();
  }
}
