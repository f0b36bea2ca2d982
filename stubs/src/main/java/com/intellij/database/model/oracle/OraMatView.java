// Stand-in for the database plug-in's OraMatView: a mat view of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicView;

public interface OraMatView extends BasicView {
}
