// Stand-in for the database plug-in's SybaseKey: a key of Sybase in a database model.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.BasicKey;

public interface SybaseKey extends BasicKey {
}
