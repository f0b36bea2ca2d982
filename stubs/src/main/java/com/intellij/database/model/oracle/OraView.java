// Stand-in for the database plug-in's OraView: a view of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicView;

public interface OraView extends BasicView {
}
