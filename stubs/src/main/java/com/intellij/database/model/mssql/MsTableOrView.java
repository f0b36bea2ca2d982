// Stand-in for the database plug-in's MsTableOrView: a table or view of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicTableOrView;

public interface MsTableOrView extends BasicTableOrView {
}
