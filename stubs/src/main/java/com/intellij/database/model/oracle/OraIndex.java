// Stand-in for the database plug-in's OraIndex: a index of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicIndex;

public interface OraIndex extends BasicIndex {
}
