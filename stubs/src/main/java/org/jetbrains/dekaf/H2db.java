// Stand-in for the database library's H2db marker: holds the Rdbms of that server kind.
package org.jetbrains.dekaf;

public final class H2db {
  public static final Rdbms RDBMS = Rdbms.of("H2DB");
}
