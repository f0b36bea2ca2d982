// Stand-in for the database plug-in's OraConstraint: a constraint of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicConstraint;

public interface OraConstraint extends BasicConstraint {
}
