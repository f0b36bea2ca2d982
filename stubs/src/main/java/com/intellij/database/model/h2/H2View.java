// Stand-in for the database plug-in's H2View: a view of H2 in a database model.
package com.intellij.database.model.h2;

import com.intellij.database.model.basic.BasicView;

public interface H2View extends BasicView {
}
