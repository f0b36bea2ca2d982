// Stand-in for the database plug-in's SybaseCheck: a check of Sybase in a database model.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.BasicCheck;

public interface SybaseCheck extends BasicCheck {
}
