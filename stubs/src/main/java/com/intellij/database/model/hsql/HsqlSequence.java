// Stand-in for the database plug-in's HsqlSequence: a sequence of HSQLDB in a database model.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.BasicSequence;

public interface HsqlSequence extends BasicSequence {
}
