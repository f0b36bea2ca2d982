// Stand-in for the database plug-in's PostgresForeignKey: a foreign key of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicForeignKey;

public interface PostgresForeignKey extends BasicForeignKey {
}
