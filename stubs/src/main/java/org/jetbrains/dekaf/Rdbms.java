// Stand-in for the database library's Rdbms: a named kind of database server, one instance per kind.
package org.jetbrains.dekaf;

import java.util.concurrent.ConcurrentHashMap;

public final class Rdbms {
  private static final ConcurrentHashMap<String, Rdbms> ourAll = new ConcurrentHashMap<>();
  private final String myCode;

  private Rdbms(String code) {
    myCode = code;
  }

  public static Rdbms of(String code) {
    return ourAll.computeIfAbsent(code, Rdbms::new);
  }

  public String getCode() {
    return myCode;
  }

  @Override
  public String toString() {
    return myCode;
  }
}
