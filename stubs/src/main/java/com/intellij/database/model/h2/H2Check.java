// Stand-in for the database plug-in's H2Check: a check of H2 in a database model.
package com.intellij.database.model.h2;

import com.intellij.database.model.basic.BasicCheck;

public interface H2Check extends BasicCheck, H2Constraint {
}
