// Stand-in for the database plug-in's MsSequence: a sequence of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicSequence;

public interface MsSequence extends BasicSequence {
}
