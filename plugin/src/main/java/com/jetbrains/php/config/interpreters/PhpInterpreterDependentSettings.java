/*
 * Settings that refer to an interpreter by id and can remap it through an old-to-new map.
 */
package com.jetbrains.php.config.interpreters;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface PhpInterpreterDependentSettings {
  @Nullable String getInterpreterId();

  void updateInterpreterId(Map<String, String> oldToNewIds);
}
