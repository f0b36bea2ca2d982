// Stand-in for the database plug-in's H2Constraint: a constraint of H2 in a database model.
package com.intellij.database.model.h2;

import com.intellij.database.model.basic.BasicConstraint;

public interface H2Constraint extends BasicConstraint {
}
