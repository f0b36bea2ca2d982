// Stand-in for the database plug-in's DasOperator: an operator of a schema.
package com.intellij.database.model;

public interface DasOperator extends DasObject {
}
