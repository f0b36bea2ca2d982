// Stand-in for the database plug-in's BatchRecords: a batch of imported lines.
package com.intellij.database.remote.dbimport;

public interface BatchRecords {
  boolean isEmpty();

  int getLinesCount();
}
