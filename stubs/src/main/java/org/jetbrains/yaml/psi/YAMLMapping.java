// Stand-in for the YAML plugin's YAMLMapping: a YAML mapping of keys to values.
package org.jetbrains.yaml.psi;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface YAMLMapping extends YAMLValue {
  @NotNull Collection<YAMLKeyValue> getKeyValues();

  /** The pair whose key is keyText, or null. */
  default @Nullable YAMLKeyValue getKeyValueByKey(@NotNull String keyText) {
    for (YAMLKeyValue keyValue : getKeyValues()) {
      if (keyText.equals(keyValue.getKeyText())) {
        return keyValue;
      }
    }
    return null;
  }
}
