// Stand-in for the database plug-in's DasColumn: a column of a table.
package com.intellij.database.model;

public interface DasColumn extends DasTableChild {
}
