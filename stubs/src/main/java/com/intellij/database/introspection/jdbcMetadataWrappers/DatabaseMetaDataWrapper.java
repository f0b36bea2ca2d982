// Stand-in for the database plug-in's DatabaseMetaDataWrapper: identifier casing as the JDBC metadata reports it.
package com.intellij.database.introspection.jdbcMetadataWrappers;

import com.intellij.database.DatabaseFamilyId;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public final class DatabaseMetaDataWrapper {
  private DatabaseMetaDataWrapper() {
  }

  public static Casing getCasing(DatabaseFamilyId family, DatabaseMetaData metaData) throws SQLException {
    Case plain = metaData.storesUpperCaseIdentifiers() ? Case.UPPER : metaData.storesLowerCaseIdentifiers() ? Case.LOWER : Case.MIXED;
    Case quoted = metaData.storesUpperCaseQuotedIdentifiers() ? Case.UPPER
                  : metaData.storesLowerCaseQuotedIdentifiers() ? Case.LOWER : Case.MIXED;
    return Casing.create(plain, quoted);
  }
}
