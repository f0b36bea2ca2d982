// Stand-in for the database plug-in's OraSynonym: a synonym of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicSynonym;

public interface OraSynonym extends BasicSynonym {
}
