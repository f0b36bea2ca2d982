// Stand-in for the database plug-in's ExasolView: a view of Exasol in a database model.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.BasicView;

public interface ExasolView extends BasicView {
}
