// Stand-in for the database plug-in's DbForeignKey: a foreign key as a PSI element.
package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DatabaseForeignKeyInfo;

public interface DbForeignKey extends DbTableKey, DatabaseForeignKeyInfo {
}
