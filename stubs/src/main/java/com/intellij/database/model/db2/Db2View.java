// Stand-in for the database plug-in's Db2View: a view of DB2 in a database model.
package com.intellij.database.model.db2;

import com.intellij.database.model.basic.BasicView;

public interface Db2View extends BasicView {
}
