// Stand-in for the database plug-in's DatabaseSystem: a server a data source connects to, with its version.
package com.intellij.database.model;

public interface DatabaseSystem {
}
