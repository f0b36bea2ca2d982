// Stand-in for the database library's Postgres marker: holds the Rdbms of that server kind.
package org.jetbrains.dekaf;

public final class Postgres {
  public static final Rdbms RDBMS = Rdbms.of("POSTGRES");
}
