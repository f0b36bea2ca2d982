// Stand-in for the database plug-in's DdlOperations: the schema editor's statements of one dialect.
package com.intellij.database.schemaEditor.generation;

public interface DdlOperations {
}
