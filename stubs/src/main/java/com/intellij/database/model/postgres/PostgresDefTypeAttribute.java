// Stand-in for the database plug-in's PostgresDefTypeAttribute: a def type attribute of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicNamedElement;

public interface PostgresDefTypeAttribute extends BasicNamedElement {
}
