// Stand-in for the database plug-in's DbImplUtil: the server kind behind a dialect.
package com.intellij.database.util;

import com.intellij.database.dialects.DatabaseDialectEx;
import org.jetbrains.dekaf.Rdbms;

import java.util.Locale;

public final class DbImplUtil {
  private DbImplUtil() {
  }

  public static Rdbms getRdbms(DatabaseDialectEx dialect) {
    return Rdbms.of(dialect.getDisplayName().replace(" ", "").toUpperCase(Locale.ENGLISH));
  }

  /** Elements whose data source has a connection to go to. */
  public static final com.intellij.openapi.util.Condition<com.intellij.database.psi.DbElement> CAN_CONNECT_TO =
    e -> e != null && e.getDataSource() != null;

  /** The stand-in keeps no data sources per file. */
  public static com.intellij.database.psi.DbDataSource findDataSource(com.intellij.openapi.project.Project project,
                                                                       com.intellij.openapi.vfs.VirtualFile file) {
    return null;
  }

  public static DatabaseDialectEx getDatabaseDialect(com.intellij.database.model.RawConnectionConfig config) {
    return guessDatabaseDialect(config);
  }

  /** The stand-in knows no dialects of its own, so every server gets the generic one. */
  public static DatabaseDialectEx guessDatabaseDialect(com.intellij.database.model.RawConnectionConfig config) {
    return com.intellij.database.dialects.GenericDialect.INSTANCE;
  }

  /** A driver definition whose class matches the configured one. */
  public static com.intellij.database.dataSource.DatabaseDriver guessDatabaseDriver(com.intellij.database.model.RawConnectionConfig config) {
    for (com.intellij.database.dataSource.DatabaseDriver d : com.intellij.database.dataSource.DatabaseDriverManager.getInstance().getDrivers()) {
      if (d.getDriverClass() != null && d.getDriverClass().equals(config.getDriverClass())) return d;
    }
    return null;
  }

  public static void performSrcOperation(com.intellij.database.model.basic.BasicModModel model, Object transaction, boolean modal,
                                         Runnable operation) {
    operation.run();
  }

  public static Rdbms getRdbms(com.intellij.database.DatabaseFamilyId family) {
    return Rdbms.of(family.name());
  }

  /** The stand-in keeps no PSI for model objects. */
  public static com.intellij.database.psi.DbElement findElement(com.intellij.database.psi.DbDataSource dataSource,
                                                                com.intellij.database.model.DasObject object) {
    return null;
  }

  public static DatabaseDialectEx getDatabaseDialect(com.intellij.database.psi.DbElement element) {
    return com.intellij.database.dialects.GenericDialect.INSTANCE;
  }

  /** The local data source behind a data source element, or null when it has none. */
  @SuppressWarnings("unchecked")
  public static <T extends com.intellij.database.dataSource.AbstractDataSource> T getMaybeLocalDataSource(com.intellij.database.psi.DbDataSource dataSource) {
    Object delegate = dataSource == null ? null : dataSource.getDelegate();
    return delegate instanceof com.intellij.database.model.RawConnectionConfig ? (T)delegate : null;
  }

  /** How the parts of a definition text are joined. */
  public static final class ConcatenationProps {
    public static final ConcatenationProps NO_CONCAT = new ConcatenationProps();
    public static final ConcatenationProps LINES = new ConcatenationProps();
  }

  /** The schema or database to switch to before working on the element; the stand-in model has none. */
  public static com.intellij.database.model.DasNamespace getSearchPathObjectForSwitch(com.intellij.database.psi.DbElement element) {
    return null;
  }

  /** The model object behind a database element; any other object is its own. */
  public static Object unwrap(Object element) {
    return element instanceof com.intellij.database.psi.DbElement ? ((com.intellij.database.psi.DbElement)element).getDelegate() : element;
  }
}
