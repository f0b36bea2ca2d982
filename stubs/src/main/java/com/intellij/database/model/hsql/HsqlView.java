// Stand-in for the database plug-in's HsqlView: a view of HSQLDB in a database model.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.BasicView;

public interface HsqlView extends BasicView {
}
