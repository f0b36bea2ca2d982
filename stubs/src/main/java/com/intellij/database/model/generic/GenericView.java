// Stand-in for the database plug-in's GenericView: a view of a generic (unknown-server) database in a database model.
package com.intellij.database.model.generic;

import com.intellij.database.model.basic.BasicView;

public interface GenericView extends BasicView {
}
