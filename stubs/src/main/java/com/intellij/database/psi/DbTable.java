// Stand-in for the database plug-in's DbTable: a table as a PSI element of the database view.
package com.intellij.database.psi;

public interface DbTable extends DbElement {
}
