package com.jetbrains.php.framework.parsing;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A positional parameter from user input with its number, counted from 0.
 */
public class ParamPart extends UserInputPart {
  private final int myNumber;

  public ParamPart(String text, int number) {
    super(text);
    myNumber = number;
  }

  public int getNumber() {
    return myNumber;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && myNumber == ((ParamPart)o).myNumber;
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + myNumber;
  }

  /**
   * Return the first of parts as parameter number and remove it from parts, or return null when
   * parts is empty.
   */
  @Nullable
  public static ParamPart cutParam(List<String> parts, int number) {
    if (parts.isEmpty()) {
      return null;
    }
    return new ParamPart(parts.remove(0), number);
  }
}
