// Stand-in for the database plug-in's GenericSequence: a sequence of a generic (unknown-server) database in a database model.
package com.intellij.database.model.generic;

import com.intellij.database.model.basic.BasicSequence;

public interface GenericSequence extends BasicSequence {
}
