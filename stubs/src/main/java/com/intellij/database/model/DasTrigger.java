// Stand-in for the database plug-in's DasTrigger: a trigger of a table.
package com.intellij.database.model;

public interface DasTrigger extends DasTableChild {
}
