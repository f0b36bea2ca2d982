// Stand-in for the database library's Oracle marker: holds the Rdbms of that server kind.
package org.jetbrains.dekaf;

public final class Oracle {
  public static final Rdbms RDBMS = Rdbms.of("ORACLE");
}
