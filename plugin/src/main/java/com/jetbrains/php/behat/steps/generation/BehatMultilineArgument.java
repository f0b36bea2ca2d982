package com.jetbrains.php.behat.steps.generation;

import org.jetbrains.annotations.NotNull;

/**
 * The doc string or table that follows a step; the generated step method takes it as its last
 * parameter, typed with Behat's node class.
 */
public class BehatMultilineArgument {
  public enum Type {
    PY_STRING_NODE("PyStringNode $string"),
    TABLE_NODE("TableNode $table");

    private final String myParameter;

    Type(@NotNull String parameter) {
      myParameter = parameter;
    }
  }

  private final Type myType;
  private final String myText;

  public BehatMultilineArgument(@NotNull Type type, @NotNull String text) {
    myType = type;
    myText = text;
  }

  /**
   * The parameter as written into the generated method, e.g. "TableNode $table".
   */
  @NotNull
  public String getPresentableName() {
    return myType.myParameter;
  }

  @Override
  public String toString() {
    return myType + ": " + myText;
  }
}
