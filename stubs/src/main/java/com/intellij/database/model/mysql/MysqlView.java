// Stand-in for the database plug-in's MysqlView: a view of MySQL in a database model.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.BasicView;

public interface MysqlView extends BasicView {
}
