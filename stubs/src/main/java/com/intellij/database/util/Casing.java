// Stand-in for the database plug-in's Casing: the case a server stores plain and quoted identifiers in; its specification is the two first letters.
package com.intellij.database.util;

public final class Casing {
  public final Case plain;
  public final Case quoted;

  private Casing(Case plain, Case quoted) {
    this.plain = plain;
    this.quoted = quoted;
  }

  public static Casing create(Case plain, Case quoted) {
    return new Casing(plain, quoted);
  }

  /** Each letter is U (upper), L (lower) or M (mixed): first for plain names, second for quoted ones. */
  public static Casing of(String specification) {
    if (specification == null || specification.length() != 2) return null;
    Case p = byLetter(specification.charAt(0));
    Case q = byLetter(specification.charAt(1));
    return p == null || q == null ? null : new Casing(p, q);
  }

  private static Case byLetter(char c) {
    for (Case value : Case.values()) {
      if (value.name().charAt(0) == Character.toUpperCase(c)) return value;
    }
    return null;
  }

  public Case choose(boolean quotedName) {
    return quotedName ? quoted : plain;
  }

  public String specification() {
    return "" + plain.name().charAt(0) + quoted.name().charAt(0);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Casing && ((Casing)o).plain == plain && ((Casing)o).quoted == quoted;
  }

  @Override
  public int hashCode() {
    return plain.hashCode() * 31 + quoted.hashCode();
  }
}
