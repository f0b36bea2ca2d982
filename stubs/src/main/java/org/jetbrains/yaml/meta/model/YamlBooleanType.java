// Stand-in for the YAML plug-in's YamlBooleanType: true or false.
package org.jetbrains.yaml.meta.model;

public class YamlBooleanType extends YamlEnumType {
  private static final YamlBooleanType INSTANCE = new YamlBooleanType();

  protected YamlBooleanType() {
    super("yaml:boolean");
    withLiterals("true", "false");
  }

  public static YamlBooleanType getSharedInstance() {
    return INSTANCE;
  }
}
