// Stand-in for the database plug-in's PostgresView: a view of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicView;

public interface PostgresView extends BasicView {
}
