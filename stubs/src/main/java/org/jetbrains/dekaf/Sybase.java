// Stand-in for the database library's Sybase marker: holds the Rdbms of that server kind.
package org.jetbrains.dekaf;

public final class Sybase {
  public static final Rdbms RDBMS = Rdbms.of("SYBASE");
}
