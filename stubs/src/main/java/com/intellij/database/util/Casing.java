// Stand-in for the database plug-in's Casing: how a server stores plain and quoted identifiers, as a two-letter specification.
package com.intellij.database.util;

public final class Casing {
  public final char plain;
  public final char quoted;

  private Casing(char plain, char quoted) {
    this.plain = plain;
    this.quoted = quoted;
  }

  /** Each letter is U (upper), L (lower) or M (mixed): first for plain names, second for quoted ones. */
  public static Casing of(String specification) {
    if (specification == null || specification.length() != 2) return null;
    return new Casing(specification.charAt(0), specification.charAt(1));
  }

  public String specification() {
    return "" + plain + quoted;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Casing && ((Casing)o).plain == plain && ((Casing)o).quoted == quoted;
  }

  @Override
  public int hashCode() {
    return plain * 31 + quoted;
  }
}
