// Stand-in for the database library's Sqlite marker: holds the Rdbms of that server kind.
package org.jetbrains.dekaf;

public final class Sqlite {
  public static final Rdbms RDBMS = Rdbms.of("SQLITE");
}
