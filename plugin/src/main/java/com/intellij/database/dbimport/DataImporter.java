/*
 * Starts a data import into a database element. It stores the import settings, marks the target
 * table as busy, builds a modifier that runs the import statements, and clears the busy mark once
 * they finish. The busy set is a static concurrent set shared by all importers, and isBusy lets
 * other code ask whether a table, or a child of one, is being imported into. A table is marked
 * only when the import info asks for table locking and the element is itself a table.
 */
package com.intellij.database.dbimport;

import com.intellij.database.actions.ImportAction;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.model.DasNamespace;
import com.intellij.database.model.DasTable;
import com.intellij.database.model.DasTableChild;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbElement;
import com.intellij.database.psi.DbTable;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.ObjectPaths;
import com.intellij.openapi.project.Project;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataImporter {
  /**
   * A table stays here from lockTable until the asynchronous statement run completes or a setup
   * step throws.
   */
  private final static Set<DasTable> ourBusyTables = ContainerUtil.newConcurrentSet();

  private final Project myProject;
  private final DbElement myElement;
  private final ImportAction.InputType myInputType;
  private final ImportInfo myInfo;

  public DataImporter(@NotNull Project project, @NotNull DbElement element, @NotNull ImportAction.InputType inputType, @Nullable ImportInfo info) {
    myProject = project;
    myElement = element;
    myInputType = inputType;
    myInfo = info;
  }

  /**
   * With no import info nothing happens, not even settings storage. This is also why the later
   * assertNotNull calls on myInfo hold.
   */
  public void importData() throws IOException {
    if (myInfo == null) {
      return;
    }

    final DatabaseDialectEx dialect = DbImplUtil.getDatabaseDialect(myElement);
    final DbDataSource dataSource = myElement.getDataSource();
    ImportSettings.store(myInfo, dialect, dataSource.getDatabaseProductVersion());

    lockTable();
    // True while this method still owns the unlock. If any setup step throws, finally releases the
    // table.
    boolean unlock = true;
    try {
      final DasNamespace namespace = DbImplUtil.getSearchPathObjectForSwitch(myElement);
      final ReaderTask.Input input = myInputType.createInput(myInfo);
      final ImportDatabaseModifier modifier = new ImportDatabaseModifier(
        dataSource, myInfo, myProject, dialect, input, ObjectPaths.searchPathOf(namespace)
      );
      modifier.getContext().include(myElement);
      // When the imported element is itself a table, no other element is focused; otherwise the
      // table from the import info is focused.
      modifier.getContext().setElementToFocus(myElement instanceof DbTable ? null : myInfo.getTable());

      modifier.runStatements(false).whenComplete((r, e) -> unlockTable());
      // Cleared only after the completion callback is registered, so the table is released once,
      // either by that callback or by the finally block.
      unlock = false;
    }
    finally {
      if (unlock) {
        unlockTable();
      }
    }
  }

  private void lockTable() {
    if (!ObjectUtils.assertNotNull(myInfo).shouldLockTable()) {
      return;
    }
    if (myElement instanceof DasTable) {
      ourBusyTables.add((DasTable)myElement);
    }
  }

  private void unlockTable() {
    if (!ObjectUtils.assertNotNull(myInfo).shouldLockTable()) {
      return;
    }
    if (myElement instanceof DasTable) {
      ourBusyTables.remove((DasTable)myElement);
    }
  }

  /**
   * Accepts any object. A table child maps to its owning table; anything that is neither a table
   * nor a table child yields false.
   */
  public static boolean isBusy(@Nullable Object element) {
    final DasTable table = getElement(element);
    return table != null && ourBusyTables.contains(table);
  }

  private static DasTable getElement(@Nullable Object element) {
    return element instanceof DasTableChild ? ((DasTableChild)element).getTable() : element instanceof DasTable ? ((DasTable)element) : null;
  }
}
