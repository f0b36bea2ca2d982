// Stand-in for the database plug-in's H2Key: a key of H2 in a database model.
package com.intellij.database.model.h2;

import com.intellij.database.model.basic.BasicKey;

public interface H2Key extends BasicKey, H2Constraint {
}
