// Stand-in for the database plug-in's DasArgument: an argument of a routine and its direction.
package com.intellij.database.model;

public interface DasArgument {
  enum Direction {
    IN('I'), OUT('O'), INOUT('M'), RETURN('R'), RESULT('T');

    public final char code;

    Direction(char code) {
      this.code = code;
    }

    /** The return value or result set of a routine, not a parameter. */
    public boolean isIn() {
      return this == IN || this == INOUT;
    }

    public boolean isOut() {
      return this == OUT || this == INOUT;
    }

    public boolean isReturnOrResult() {
      return this == RETURN || this == RESULT;
    }

    public static Direction of(char c) {
      for (Direction d : values()) {
        if (d.code == c) return d;
      }
      return null;
    }
  }

  Direction getArgumentDirection();

  default String getName() { return null; }

  default DataType getDataType() { return null; }
}
