/*
 * Serves database objects as virtual files under the "das" protocol, with an optional ".sql" form
 * for an object's source. Path lookup yields DatabaseElementVirtualFileImpl instances. A path
 * containing ":/" is in an old format: it is resolved to a data source and object path, rebuilt
 * with getPath and looked up again. Any other path is parsed segment by segment. When a project
 * opens, a listener on data source storage reacts on the event thread. A removed data source
 * triggers clearing of invalid cached files. A changed one, unless null or in batch, has its
 * writable flag copied onto each matching cached file.
 */
package com.intellij.database.vfs;

import com.intellij.database.dataSource.DataSourceStorage;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.dataSource.srcStorage.DbSrcUtils;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.editor.DatabaseEditorHelper;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbPsiFacade;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.ObjectPaths;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFilePathWrapper;
import com.intellij.openapi.vfs.ex.dummy.DummyCachingFileSystem;
import com.intellij.util.containers.JBIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseVirtualFileSystem extends DummyCachingFileSystem<VirtualFile> {

  private static final String PROTOCOL = "das";
  private static final String SRC_PREFIX = "src:";
  private static final String PROTOCOL_SEPARATOR = ":/";

  public static DatabaseVirtualFileSystem getDatabaseFileSystem() {
    return (DatabaseVirtualFileSystem)VirtualFileManager.getInstance().getFileSystem(PROTOCOL);
  }

  public DatabaseVirtualFileSystem() {
    super(PROTOCOL);
  }

  @Override
  public void onProjectOpened(final Project project) {
    super.onProjectOpened(project);
    // The editor listener is installed only after project initialization, and the invokeLater is
    // bound to project disposal so it is dropped for a closed project.
    StartupManager.getInstance(project).runWhenProjectIsInitialized(() -> ApplicationManager.getApplication().invokeLater(() -> {
      DatabaseEditorHelper.installEditorFactoryListener(project);
    }, project.getDisposed()));
    project.getMessageBus().connect(project).subscribe(DataSourceStorage.TOPIC, new DataSourceStorage.Listener() {
      @Override
      public void dataSourceRemoved(@NotNull LocalDataSource dataSource) {
        Application app = ApplicationManager.getApplication();
        app.invokeLater(() -> clearInvalidFiles(), app.getDisposed());
      }

      @Override
      public void dataSourceChanged(@Nullable LocalDataSource dataSource) {
        // Batch changes are skipped here, so the writable flags are updated only for changes made
        // outside a batch.
        if (dataSource == null || dataSource.isInBatch()) return;
        Application app = ApplicationManager.getApplication();
        app.invokeLater(() -> updateReadonlyFlag(dataSource), app.getDisposed());
      }
    });
  }

  @Override
  protected String getPresentableUrl(@NotNull VirtualFile file) {
    // Wrapper files supply their own readable path; the others fall back to the URL built by the
    // base class.
    return file instanceof VirtualFilePathWrapper ? ((VirtualFilePathWrapper)file).getPresentablePath() : super.getPresentableUrl(file);
  }

  @Override
  protected VirtualFile findFileByPathInner(@NotNull String path) {
    // paths in the old format contain the kind followed by ":/"
    int separatorIdx = path.indexOf(PROTOCOL_SEPARATOR);
    if (separatorIdx != -1) {
      return migrateOldPath(path, separatorIdx);
    }
    else {
      return findFileByNewPath(path);
    }
  }

  /**
   * Old paths look like "[src:]kind:/projectId/dataSourceId/name". For "src:table:/p1/ds1/t1",
   * separatorIdx is 9, the kind is "table", the project id is "p1", the data source id is "ds1"
   * and the name is "t1".
   */
  private VirtualFile migrateOldPath(@NotNull String path, int separatorIdx) {
    int separatorEnd = separatorIdx + PROTOCOL_SEPARATOR.length();
    boolean source = path.startsWith(SRC_PREFIX);
    int elementTypeStart = source ? SRC_PREFIX.length() : 0;
    int projectIdEnd = path.indexOf('/', separatorEnd);
    String projectId = path.substring(separatorEnd, projectIdEnd);

    int dataSourceEnd = path.indexOf('/', projectIdEnd + 1);
    // At least one more slash after the project id is required, otherwise there is no name
    // segment.
    if (dataSourceEnd == -1) return null;

    int nameStart = path.lastIndexOf('/');
    if (nameStart != -1 && nameStart > projectIdEnd) {
      String name = unescapeSlash(path.substring(nameStart + 1));
      // Everything between the project id and the last slash becomes the data source id, so that
      // id may itself contain slashes.
      String dataSourceId = path.substring(projectIdEnd + 1, nameStart);
      Project project = getProject(projectId);
      if (project == null) return null;
      DbDataSource dataSource = DbPsiFacade.getInstance(project).findDataSource(dataSourceId);
      if (dataSource == null) return null;
      DatabaseDialectEx dialect = DbImplUtil.getDatabaseDialect(dataSource);
      ObjectKind kind = dialect.getMetaModel().findKind(path.substring(elementTypeStart, separatorIdx));
      if (kind == null) return null;
      // Only the first candidate object path is used when the name matches several.
      ObjectPath objectPath = ObjectPaths.getObjectPaths(dialect.getMetaModel(), name, kind).first();
      if (objectPath == null) return null;
      // The rebuilt new-format path goes back through findFileByPath, so the result comes from the
      // base class cache like any other lookup.
      return findFileByPath(getPath(dataSourceId, objectPath, source));
    }
    return null;
  }

  private static VirtualFile findFileByNewPath(@NotNull String path) {
    boolean src = path.endsWith(".sql");
    JBIterator<String> it = JBIterator.from(DbSrcUtils.splitPath(src ? path.substring(0, path.length() - ".sql".length()) : path).iterator());
    if (!it.advance()) return null;
    String dataSourceId = it.current();
    LocalDataSource dataSource = DbSrcUtils.findDataSource(dataSourceId);
    if (dataSource == null) return null;
    ObjectPath objectPath = null;
    while (it.advance()) {
      ObjectKind kind = ObjectKind.ourKinds.get(DbSrcUtils.unescapeChars(it.current()));
      // Each pair must have a known kind and a following name; an unknown kind or a kind with no
      // name makes the whole path unresolvable.
      if (kind == null) return null;
      if (!it.advance()) return null;
      String name = it.current();
      int idStart = name.indexOf("@");
      String id = idStart == -1 ? null : DbSrcUtils.unescapeChars(name.substring(idStart + 1));
      name = DbSrcUtils.unescapeChars(id != null ? name.substring(0, idStart) : name);
      objectPath = ObjectPath.create(name, kind, true, id, objectPath);
    }
    if (objectPath == null) return null;
    DatabaseElementVirtualFileImpl file = new DatabaseElementVirtualFileImpl(dataSourceId, objectPath, src);
    // New files copy their writability from the data source's read-only flag, which
    // updateReadonlyFlag later keeps in step.
    file.setWritableInner(!dataSource.isReadOnly());
    return file;
  }

  @NotNull
  static String getPath(String dataSourceId, ObjectPath path, boolean source) {
    StringBuilder builder = path.reduce(
      new StringBuilder(dataSourceId),
      (StringBuilder stringBuilder, ObjectPath objectPath) -> appendPathSegment(stringBuilder, objectPath)
    );
    if (source) builder.append(".sql");
    return builder.toString();
  }

  public boolean isReadOnly() {
    return false;
  }

  public void renameFile(Object requestor, final @NotNull VirtualFile vFile, @NotNull String newName) {
    throw new UnsupportedOperationException("rename not supported: " + vFile.getUrl());
  }

  /**
   * Invalid files are cleared first. Then only files of this data source whose flag differs are
   * touched, so unchanged files get no update.
   */
  private void updateReadonlyFlag(@NotNull LocalDataSource dataSource) {
    clearInvalidFiles();
    boolean writable = !dataSource.isReadOnly();
    String id = dataSource.getUniqueId();
    for (VirtualFile file : getCachedFiles()) {
      if (!(file instanceof DatabaseElementVirtualFileImpl)) continue;
      if (!Comparing.equal(id, ((DatabaseElementVirtualFileImpl)file).getDataSourceId())) continue;
      if (file.isWritable() == writable) continue;
      ((DatabaseElementVirtualFileImpl)file).setWritable(writable);
    }
  }

  private static StringBuilder appendPathSegment(final StringBuilder builder, ObjectPath objectPath) {
    // Kind code and name are escaped, which keeps the slashes that split segments out of their
    // values.
    builder.append("/").append(DbSrcUtils.escapeChars(objectPath.kind.code())).append("/").append(DbSrcUtils.escapeChars(objectPath.name));
    String id = objectPath.getIdentity();
    if (id != null) builder.append("@").append(DbSrcUtils.escapeChars(id));
    return builder;
  }
}
