// Stand-in for the database plug-in's PostgresBaseView: a view of PostgreSQL-like servers in a database model.
package com.intellij.database.model.postgresbase;

import com.intellij.database.model.basic.BasicView;

public interface PostgresBaseView extends BasicView {
}
