// Stand-in for the IDE platform's ResolveState: values passed along while declarations are processed.
package com.intellij.psi;

import com.intellij.openapi.util.Key;

import java.util.HashMap;
import java.util.Map;

/**
 * Immutable key values: put copies the map into a new state.
 */
public final class ResolveState {
  private static final ResolveState INITIAL = new ResolveState(Map.of());
  private final Map<Key<?>, Object> myValues;

  private ResolveState(Map<Key<?>, Object> values) {
    myValues = values;
  }

  public static ResolveState initial() {
    return INITIAL;
  }

  public <T> ResolveState put(Key<T> key, T value) {
    Map<Key<?>, Object> values = new HashMap<>(myValues);
    values.put(key, value);
    return new ResolveState(values);
  }

  @SuppressWarnings("unchecked")
  public <T> T get(Key<T> key) {
    return (T)myValues.get(key);
  }
}
