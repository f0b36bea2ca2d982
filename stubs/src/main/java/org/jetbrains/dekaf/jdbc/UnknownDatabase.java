// Stand-in for the database library's UnknownDatabase: the Rdbms of a server of unknown kind.
package org.jetbrains.dekaf.jdbc;

import org.jetbrains.dekaf.Rdbms;

public final class UnknownDatabase {
  public static final Rdbms RDBMS = Rdbms.of("UNKNOWN");
}
