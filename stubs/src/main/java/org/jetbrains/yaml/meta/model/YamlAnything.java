// Stand-in for the YAML plug-in's YamlAnything: a schema type that takes any value.
package org.jetbrains.yaml.meta.model;

import org.jetbrains.annotations.NotNull;

public final class YamlAnything extends YamlMetaType {
  private static final YamlAnything INSTANCE = new YamlAnything();

  private YamlAnything() {
    super("any");
  }

  public static @NotNull YamlAnything getInstance() {
    return INSTANCE;
  }
}
