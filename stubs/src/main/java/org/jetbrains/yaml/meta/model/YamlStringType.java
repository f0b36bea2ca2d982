// Stand-in for the YAML plug-in's YamlStringType: any string value.
package org.jetbrains.yaml.meta.model;

public class YamlStringType extends YamlScalarType {
  private static final YamlStringType INSTANCE = new YamlStringType();

  protected YamlStringType() {
    super("yaml:string");
  }

  public static YamlStringType getInstance() {
    return INSTANCE;
  }
}
