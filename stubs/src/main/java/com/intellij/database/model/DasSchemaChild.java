// Stand-in for the database plug-in's DasSchemaChild: an object that lives directly in a schema.
package com.intellij.database.model;

public interface DasSchemaChild extends DasObject {
}
