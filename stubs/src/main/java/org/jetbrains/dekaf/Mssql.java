// Stand-in for the database library's Mssql marker: holds the Rdbms of that server kind.
package org.jetbrains.dekaf;

public final class Mssql {
  public static final Rdbms RDBMS = Rdbms.of("MSSQL");
}
