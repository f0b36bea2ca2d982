// Stand-in for the database plug-in's DerbyIndex: a index of Derby in a database model.
package com.intellij.database.model.derby;

import com.intellij.database.model.basic.BasicIndex;

public interface DerbyIndex extends BasicIndex {
}
