// Stand-in for the database plug-in's ImportAction: imports a file or clipboard text into a table.
package com.intellij.database.actions;

import com.intellij.database.dbimport.ImportInfo;
import com.intellij.database.dbimport.ReaderTask;

import java.io.IOException;

public class ImportAction {
  /** Where the imported text comes from; it opens that source for reading. */
  public interface InputType {
    ReaderTask.Input createInput(ImportInfo info) throws IOException;
  }
}
