// Stand-in for the YAML plug-in's YamlIntegerType: whole numbers, negative ones allowed or not.
package org.jetbrains.yaml.meta.model;

public class YamlIntegerType extends YamlScalarType {
  private static final YamlIntegerType POSITIVE = new YamlIntegerType(false);
  private static final YamlIntegerType ANY = new YamlIntegerType(true);
  private final boolean myNegativeAllowed;

  protected YamlIntegerType(boolean negativeAllowed) {
    super("yaml:integer");
    myNegativeAllowed = negativeAllowed;
  }

  public static YamlIntegerType getInstance(boolean negativeAllowed) {
    return negativeAllowed ? ANY : POSITIVE;
  }

  public boolean isNegativeAllowed() {
    return myNegativeAllowed;
  }
}
