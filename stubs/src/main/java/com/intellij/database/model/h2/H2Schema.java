// Stand-in for the database plug-in's H2Schema: a schema of H2 in a database model.
package com.intellij.database.model.h2;

import com.intellij.database.model.basic.BasicSchema;

public interface H2Schema extends BasicSchema {
}
