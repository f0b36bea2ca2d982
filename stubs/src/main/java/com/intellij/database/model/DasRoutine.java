// Stand-in for the database plug-in's DasRoutine: a stored routine and its kind.
package com.intellij.database.model;

public interface DasRoutine extends DasObject {
  enum Kind {
    FUNCTION('F'), PROCEDURE('P'), AGGREGATE('A');

    public final char code;

    Kind(char code) {
      this.code = code;
    }

    public static Kind byChar(char c) {
      for (Kind k : values()) {
        if (k.code == Character.toUpperCase(c)) return k;
      }
      return null;
    }
  }

  Kind getRoutineKind();

  /** The routine's return value, if it has one. */
  default DasArgument getReturnArgument() { return null; }

  default Iterable<? extends DasArgument> getArguments() { return java.util.List.of(); }
}
