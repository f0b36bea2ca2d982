// Stand-in for the database plug-in's OraCheck: a check of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicCheck;

public interface OraCheck extends BasicCheck, OraConstraint {
}
