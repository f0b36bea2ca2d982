// Stand-in for the database plug-in's MsView: a view of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicView;

public interface MsView extends BasicView {
}
