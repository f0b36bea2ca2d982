// Stand-in for the database plug-in's DasForeignKey: a foreign key of a table.
package com.intellij.database.model;

public interface DasForeignKey extends DasTableChild {
}
