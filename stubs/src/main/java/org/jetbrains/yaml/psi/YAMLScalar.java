// Stand-in for the YAML plug-in's YAMLScalar: a plain or quoted value.
package org.jetbrains.yaml.psi;

import org.jetbrains.annotations.NotNull;

public interface YAMLScalar extends YAMLValue {
  /** The value's text without quotes. */
  @NotNull String getTextValue();
}
