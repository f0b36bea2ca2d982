// Stand-in for the database plug-in's BasicDatabase: a database in a model.
package com.intellij.database.model.basic;

public interface BasicDatabase extends BasicNamedElement {
}
