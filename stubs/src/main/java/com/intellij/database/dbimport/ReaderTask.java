// Stand-in for the database plug-in's ReaderTask: reads the records of an import source and writes them through the engine; here nothing is read.
package com.intellij.database.dbimport;

import com.intellij.database.datagrid.DataProducer;
import com.intellij.database.util.ErrorHandler;
import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public final class ReaderTask {
  /** An opened import source. */
  public interface Input {
  }

  /** Reads the input into the import's table through the engine; the stand-in reads nothing and is done at once. */
  public static Promise<Void> run(Input input, ImportInfo info, DataProducer engine, ErrorHandler errorHandler,
                                  ProgressIndicator indicator) {
    return Promises.resolvedPromise(null);
  }
}
