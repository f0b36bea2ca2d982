// Stand-in for the database plug-in's HsqlCheck: a check of HSQLDB in a database model.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.BasicCheck;

public interface HsqlCheck extends BasicCheck {
}
