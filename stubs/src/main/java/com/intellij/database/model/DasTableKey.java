// Stand-in for the database plug-in's DasTableKey: a key of a table.
package com.intellij.database.model;

public interface DasTableKey extends DasTableChild {
}
