// Stand-in for the database plug-in's GenericTrigger: a trigger of a generic (unknown-server) database in a database model.
package com.intellij.database.model.generic;

import com.intellij.database.model.basic.BasicTrigger;

public interface GenericTrigger extends BasicTrigger {
}
