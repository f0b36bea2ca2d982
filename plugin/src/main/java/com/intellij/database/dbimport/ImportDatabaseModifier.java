package com.intellij.database.dbimport;

import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.view.AbstractDatabaseModifier;
import com.intellij.database.vfs.SearchPath;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs one data import as a database modification: after the switch to the search path, the
 * records of the input are read into the import's table through the engine; then the model is
 * synced and the table selected, as for every modifier.
 */
public class ImportDatabaseModifier extends AbstractDatabaseModifier {
  private final ImportInfo myInfo;
  private final ReaderTask.Input myInput;

  public ImportDatabaseModifier(@NotNull DbDataSource dataSource,
                                @NotNull ImportInfo info,
                                @NotNull Project project,
                                @NotNull DatabaseDialectEx dialect,
                                @NotNull ReaderTask.Input input,
                                @Nullable SearchPath searchPath) {
    super(dataSource, searchPath, "Importing data");
    myInfo = info;
    myInput = input;
  }

  @NotNull
  @Override
  protected QueryExecutor getExecutor() {
    return (indicator, owner, engine, errorHandler) -> ReaderTask.run(myInput, myInfo, engine, errorHandler, indicator);
  }
}
