// Stand-in for the database library's Mysql marker: holds the Rdbms of that server kind.
package org.jetbrains.dekaf;

public final class Mysql {
  public static final Rdbms RDBMS = Rdbms.of("MYSQL");
}
