// Stand-in for the database plug-in's SybaseView: a view of Sybase in a database model.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.BasicView;

public interface SybaseView extends BasicView {
}
