// Stand-in for the database plug-in's PostgresView: a view of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.postgresbase.PostgresBaseView;
import com.intellij.database.model.properties.PostgresCheckOption;

public interface PostgresView extends PostgresBaseView {
  default PostgresCheckOption getCheckOption() { return null; }
}
