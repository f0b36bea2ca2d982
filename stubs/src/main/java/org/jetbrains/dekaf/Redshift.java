// Stand-in for the database library's Redshift marker: holds the Rdbms of that server kind.
package org.jetbrains.dekaf;

public final class Redshift {
  public static final Rdbms RDBMS = Rdbms.of("REDSHIFT");
}
