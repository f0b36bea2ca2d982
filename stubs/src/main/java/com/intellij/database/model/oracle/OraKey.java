// Stand-in for the database plug-in's OraKey: a key of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicKey;

public interface OraKey extends BasicKey, OraConstraint {
}
