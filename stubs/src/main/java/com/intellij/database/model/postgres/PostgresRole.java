// Stand-in for the database plug-in's PostgresRole: a role of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicNamedElement;

public interface PostgresRole extends BasicNamedElement {
}
