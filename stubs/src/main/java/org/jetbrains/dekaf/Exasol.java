// Stand-in for the database library's Exasol marker: holds the Rdbms of that server kind.
package org.jetbrains.dekaf;

public final class Exasol {
  public static final Rdbms RDBMS = Rdbms.of("EXASOL");
}
