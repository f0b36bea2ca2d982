// Stand-in for the database plug-in's SybaseForeignKey: a foreign key of Sybase in a database model.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.BasicForeignKey;

public interface SybaseForeignKey extends BasicForeignKey {
}
