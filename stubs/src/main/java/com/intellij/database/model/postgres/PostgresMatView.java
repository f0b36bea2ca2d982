// Stand-in for the database plug-in's PostgresMatView: a mat view of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.postgresbase.PostgresBaseView;

public interface PostgresMatView extends PostgresBaseView {
}
