// Stand-in for the database plug-in's BasicView: a view.
package com.intellij.database.model.basic;

public interface BasicView extends BasicTableOrView, BasicSourceAware {
}
