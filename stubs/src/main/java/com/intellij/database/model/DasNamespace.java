// Stand-in for the database plug-in's DasNamespace: a database or schema, which holds other objects.
package com.intellij.database.model;

public interface DasNamespace extends DasObject {
}
