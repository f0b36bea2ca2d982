// Stand-in for the database plug-in's DasModel: a database model.
package com.intellij.database.model;

public interface DasModel extends CasingProvider {
}
