// Stand-in for the YAML plug-in's YAMLSequence: a list of items.
package org.jetbrains.yaml.psi;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface YAMLSequence extends YAMLValue {
  @NotNull List<YAMLSequenceItem> getItems();
}
