// Stand-in for the database plug-in's DatabaseForeignKeyInfo: a foreign key and the table it references.
package com.intellij.persistence.database;

import java.util.List;

public interface DatabaseForeignKeyInfo extends DatabaseTableKeyInfo {
  DatabaseTableInfo getRefTable();

  List<String> getRefColumnNames();
}
