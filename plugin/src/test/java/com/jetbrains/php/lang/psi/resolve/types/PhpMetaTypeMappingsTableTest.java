/*
 * Checks that PhpMetaTypeMappingsTable keeps types per key and argument position. put stores one
 * type under a key and an index, putAll merges in another table, get(key, index) reads one
 * position and get(key) reads every position. The shared EMPTY table rejects putAll and has no
 * keys.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class PhpMetaTypeMappingsTableTest {
  @Test
  void mergedMetaTablesKeepArgumentPositionsApartAndLeaveEmptyUnchanged() {
    PhpMetaTypeMappingsTable first = new PhpMetaTypeMappingsTable();
    first.put("'user'", 0, "\\App\\User");
    PhpMetaTypeMappingsTable second = new PhpMetaTypeMappingsTable();
    second.put("'user'", 1, "\\App\\Admin");
    // After the merge, 'user' maps to \App\User at position 0 and to \App\Admin at position 1.
    // Position 2 stays empty.
    first.putAll(second);

    assertEquals(List.of("\\App\\User"), List.copyOf(first.get("'user'", 0)));
    assertEquals(Set.of("\\App\\User", "\\App\\Admin"), Set.copyOf(first.get("'user'")));
    assertTrue(first.get("'user'", 2).isEmpty());
    // EMPTY throws on putAll, so it cannot be filled, and its key set is still empty afterward.
    assertThrows(UnsupportedOperationException.class, () -> PhpMetaTypeMappingsTable.EMPTY.putAll(first));
    assertTrue(PhpMetaTypeMappingsTable.EMPTY.getKeys().isEmpty());
  }
}
