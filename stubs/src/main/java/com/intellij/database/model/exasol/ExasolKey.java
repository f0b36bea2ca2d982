// Stand-in for the database plug-in's ExasolKey: a key of Exasol in a database model.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.BasicKey;

public interface ExasolKey extends BasicKey {
}
