/*
 * Helpers for a virtual file system of database source files. Each path is parsed by
 * DbSrcFileSystem.processPath, and the ItemProcessor passed in decides which path levels (project,
 * data source, folder or file) produce a result. The path yields a project and a data source id,
 * the id is matched against local data sources, and the object path is then resolved in that
 * source's model. Revert collects storages and paths first, then clears their contents, then
 * reloads documents and refreshes the file system. The file also moves per-data-source storage
 * between projects, compares stream contents, escapes path segments and computes a 31-based hash.
 */
package com.intellij.database.dataSource.srcStorage;

import com.intellij.database.dataSource.DataSourceStorage;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.dataSource.srcStorage.backend.DbSrcStorage;
import com.intellij.database.dataSource.srcStorage.backend.DbSrcStorageManager;
import com.intellij.database.model.CasingProvider;
import com.intellij.database.model.DasModel;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbElement;
import com.intellij.database.psi.DbPresentation;
import com.intellij.database.psi.DbPsiFacade;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.QNameUtil;
import com.intellij.database.vfs.ObjectPath;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PairFunction;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.containers.MultiMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.dekaf.Rdbms;
import org.jetbrains.dekaf.jdbc.UnknownDatabase;

public class DbSrcUtils {
  /**
   * Stands in for an empty segment, because splitPath tokenizes on '/' and an empty string between
   * slashes would be dropped.
   */
  private static final String EMPTY = "&empty;";
  /**
   * The two lists match by position: element 0 holds the raw characters and element 1 their
   * replacements. For example "a/b" escapes to "a&eslash;b", and "a@b" escapes to "a&at;b".
   */
  private static final List<List<String>> ESCAPES = Arrays.asList(Arrays.asList("/", "\\", "&", "@"), Arrays.asList("&eslash;", "&slash;", "&amp;", "&at;"));

  private DbSrcUtils() {
  }

  /**
   * True only for a non-null file whose file system is DbSrcFileSystem.
   */
  public static boolean isDbSrcFile(@Nullable VirtualFile file) {
    return file != null && file.getFileSystem() instanceof DbSrcFileSystem;
  }

  @NotNull
  public static String getProjectId(Project project) {
    // A null project maps to the fixed id "app", which stands for the application-level scope used
    // for global data sources.
    return project == null ? "app" : project.getLocationHash();
  }

  @Nullable
  public static ObjectPath getFullPath(@NotNull String path) {
    // Files give their object path. Folders give theirs only when the folder is not a kind group
    // (group == null), so a group folder yields null. Levels not overridden here fall back to the
    // ItemProcessor defaults.
    return DbSrcFileSystem.processPath(path, new DbSrcFileSystem.ItemProcessor<ObjectPath>() {
      @Override
      public ObjectPath processFolder(@Nullable Project project, @NotNull String dataSourceId, @Nullable ObjectPath objectPath, ObjectKind group) {
        return group == null ? objectPath : null;
      }

      @Override
      public ObjectPath processFile(@Nullable Project project, @NotNull String dataSourceId, @NotNull ObjectPath path, boolean original) {
        return path;
      }
    });
  }

  @Nullable
  public static ObjectKind getKind(@NotNull String path) {
    // The kind comes from the resolved object path, so group folders and unparsable paths give
    // null.
    ObjectPath o = getFullPath(path);
    return o == null ? null : o.kind;
  }

  @NotNull
  public static Rdbms getRdbms(@Nullable Project project, @NotNull String dataSourceId) {
    LocalDataSource dataSource = findDataSource(project, dataSourceId);
    // If no data source matches the project and id, the result falls back to UnknownDatabase.RDBMS
    // instead of null.
    return dataSource == null ? UnknownDatabase.RDBMS : DbImplUtil.getRdbms(dataSource.getFamilyId());
  }

  @Nullable
  public static DasObject findObject(@NotNull String file) {
    // Resolves objects against the models of local data sources found by project and id. The cast
    // picks the PairFunction overload for the lambda.
    return findObject(file, (PairFunction<Project, String, DasModel>)(p, id) -> {
      LocalDataSource ds = findDataSource(p, id);
      return ds == null ? null : ds.getModel();
    }, DasObject.class);
  }

  @Nullable
  public static <T extends DasObject> T findObject(@NotNull String file,
                                                   @NotNull final PairFunction<Project, String, DasModel> modelProvider,
                                                   @NotNull final Class<? extends T> clazz) {
    // Only file paths are handled here. modelProvider maps the parsed project and data source id
    // to a model, and a null model gives null through the three-argument findObject.
    return DbSrcFileSystem.processPath(file, new DbSrcFileSystem.ItemProcessor<T>() {
      @Override
      @SuppressWarnings("unchecked")
      public T processFile(@Nullable Project project, @NotNull String dataSourceId, @NotNull ObjectPath path, boolean original) {
        // findObjects filters by clazz, which extends T, so any result returned is an instance of
        // T.
        return (T)findObject(path, modelProvider.fun(project, dataSourceId), clazz);
      }
    });
  }

  public static <T extends DasObject> T findObject(@Nullable ObjectPath fullPath, @Nullable DasModel model, @NotNull Class<T> clazz) {
    // Null when either argument is null, otherwise the first object that QNameUtil finds at the
    // path and that is of type clazz.
    return fullPath == null || model == null ? null : findObjects(fullPath, model, clazz).first();
  }

  @NotNull
  public static <T extends DasObject> JBIterable<T> findObjects(@Nullable ObjectPath fullPath, @NotNull final DasModel model, @NotNull Class<T> clazz) {
    // A lazy iterable: nothing is searched until it is iterated.
    return fullPath == null ? JBIterable.empty() : QNameUtil.findByPath(model, fullPath).filter(clazz);
  }

  @Nullable
  public static <T extends DbElement> T findDbElement(@NotNull final Project project, @NotNull String file, @NotNull final Class<T> clazz) {
    return DbSrcFileSystem.processPath(file, new DbSrcFileSystem.ItemProcessor<T>() {
      @Override
      public T processFile(@Nullable Project p, @NotNull String dataSourceId, @NotNull ObjectPath path, boolean original) {
        // A path tied to a different project gives null. A global path (p is null) is still looked
        // up through the given project's facade.
        if (p != null && p != project) return null;
        DbDataSource dataSource = DbPsiFacade.getInstance(project).findDataSource(dataSourceId);
        if (dataSource == null) return null;
        DasObject o = findObject(path, dataSource.getModel(), DasObject.class);
        if (o == null) return null;
        // The model object is mapped back to its PSI element, and tryCast turns a type mismatch
        // into null.
        DbElement element = DbImplUtil.findElement(dataSource, o);
        return ObjectUtils.tryCast(element, clazz);
      }
    });
  }

  @Nullable
  public static <T extends DasObject> T findLocalDsObject(@NotNull String file, @NotNull Class<T> clazz, boolean strict) {
    // Same provider as the one-argument findObject; the lookup only ever reaches local data
    // sources.
    PairFunction<Project, String, DasModel> provider = (p, dsId) -> {
      LocalDataSource source = findDataSource(p, dsId);
      return source == null ? null : source.getModel();
    };
    return findObject(file, provider, clazz);
  }

  @Nullable
  public static LocalDataSource findDataSource(@Nullable final Project project, @NotNull final String id) {
    List<? extends LocalDataSource> sources = getDataSources(project);
    for (LocalDataSource source : sources) {
      // The global flag must agree with the scope: with a null project only global sources match,
      // and with a project only project-level ones do, so a global id is never found through a
      // project.
      if (source.isGlobal() == (project == null) && id.equals(source.getUniqueId())) {
        return source;
      }
    }
    return null;
  }

  @Nullable
  public static LocalDataSource findDataSource(@NotNull String id) {
    // Global sources are searched first, then each open project in order, and the first match
    // wins.
    LocalDataSource res = findDataSource(null, id);
    if (res != null) return res;
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      res = findDataSource(project, id);
      if (res != null) return res;
    }
    return null;
  }

  @Nullable
  public static LocalDataSource findDataSource(@Nullable VirtualFile file) {
    if (file == null) return null;
    // All three path levels that carry a data source id resolve to that data source.
    return DbSrcFileSystem.processPath(file, new DbSrcFileSystem.ItemProcessor<LocalDataSource>() {
      @Override
      public LocalDataSource processDataSource(@Nullable Project project, @NotNull String dataSourceId) {
        return findDataSource(project, dataSourceId);
      }

      @Override
      public LocalDataSource processFolder(@Nullable Project project, @NotNull String dataSourceId, @Nullable ObjectPath objectPath, @Nullable ObjectKind group) {
        return findDataSource(project, dataSourceId);
      }

      @Override
      public LocalDataSource processFile(@Nullable Project project, @NotNull String dataSourceId, @NotNull ObjectPath path, boolean original) {
        return findDataSource(project, dataSourceId);
      }
    });
  }

  @NotNull
  public static List<? extends LocalDataSource> getDataSources(@Nullable Project project) {
    // A null project selects application-wide storage; otherwise the project's storage is used.
    List<? extends LocalDataSource> list = project == null ? DataSourceStorage.getStorage().getDataSources() : DataSourceStorage
      .getProjectStorage(project).getDataSources();
    return list;
  }

  @Nullable
  public static VirtualFile findDbSrcFile(@NotNull DbDataSource dataSource, @Nullable DbElement object, boolean refresh) {
    // Only data sources whose delegate is a LocalDataSource can have source files; any other
    // delegate gives null.
    LocalDataSource source = ObjectUtils.tryCast(dataSource.getDelegate(), LocalDataSource.class);
    return source == null ? null : findDbSrcFile(dataSource.getProject(), source, object, refresh);
  }

  @Nullable
  public static VirtualFile findDbSrcFile(@NotNull Project project, @NotNull LocalDataSource dataSource, @Nullable DbElement object, boolean refresh) {
    // Casing comes from the element's own data source model. With no element the path points at
    // the data source itself and no casing is needed.
    CasingProvider casingProvider = object == null ? null : object.getDataSource().getModel();
    // Global data sources build their paths with a null project, the same convention that
    // findDataSource relies on.
    String filePath = DbSrcFileSystem.getPath(dataSource.isGlobal() ? null : project, dataSource.getUniqueId(), object, casingProvider, DbSrcFileSystem.ItemType.SRC);
    return refresh ? DbSrcFileSystem.getInstance().refreshAndFindFileByPath(filePath) : DbSrcFileSystem.getInstance().findFileByPath(filePath);
  }

  @Nullable
  public static Ref<Project> getProject(@NotNull String file) {
    // The Ref separates a parsed path whose project is null (a Ref holding null) from a path that
    // matched no level (null).
    return DbSrcFileSystem.processPath(file, new DbSrcFileSystem.ItemProcessor<Ref<Project>>() {
      @Override
      public Ref<Project> processProject(@Nullable Project project) {
        return Ref.create(project);
      }

      @Override
      public Ref<Project> processDataSource(@Nullable Project project, @NotNull String dataSourceId) {
        return Ref.create(project);
      }

      @Override
      public Ref<Project> processFolder(@Nullable Project project, @NotNull String dataSourceId, @Nullable ObjectPath objectPath, @Nullable ObjectKind group) {
        return Ref.create(project);
      }

      @Override
      public Ref<Project> processFile(@Nullable Project project, @NotNull String dataSourceId, @NotNull ObjectPath path, boolean original) {
        return Ref.create(project);
      }
    });
  }

  @Nullable
  public static String getDataSource(@NotNull VirtualFile file) {
    return DbSrcFileSystem.processPath(file, new DbSrcFileSystem.ItemProcessor<String>() {
      @Override
      public String processDataSource(@Nullable Project project, @NotNull String dataSourceId) {
        return dataSourceId;
      }

      @Override
      public String processFolder(@Nullable Project project, @NotNull String dataSourceId, @Nullable ObjectPath objectPath, @Nullable ObjectKind group) {
        return dataSourceId;
      }

      @Override
      public String processFile(@Nullable Project project, @NotNull String dataSourceId, @NotNull ObjectPath path, boolean original) {
        return dataSourceId;
      }
    });
  }

  public static void refresh() {
    DbSrcFileSystem.getInstance().refresh(true);
  }

  public static void revert(@NotNull final Iterable<VirtualFile> files) throws IOException {
    // A linked map keeps storages and their paths in the order the files were given.
    final MultiMap<DbSrcStorage, ObjectPath> items = MultiMap.createLinked();
    final List<VirtualFile> affected = ContainerUtil.newArrayList();
    for (VirtualFile file : files) {
      DbSrcFileSystem.processPath(file, new DbSrcFileSystem.ItemProcessor<Void>() {
        @Override
        public Void processFile(@Nullable Project project, @NotNull String dataSourceId, @NotNull ObjectPath path, boolean original) {
          // original files are not reverted
          if (original) return null;
          DbSrcStorage storage = DbSrcStorageManager.getInstance(project).getStorage(dataSourceId, true);
          items.putValue(storage, path);
          return null;
        }
      });
    }

    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    for (Map.Entry<DbSrcStorage, Collection<ObjectPath>> entry : items.entrySet()) {
      DbSrcStorage storage = entry.getKey();
      for (ObjectPath path : entry.getValue()) {
        // Null content drops the stored edit for this path.
        storage.putContent(path, null);
      }
    }

    // Every given file, including skipped originals, is reloaded, so open documents pick up the
    // cleared content.
    ContainerUtil.addAll(affected, files);
    fileDocumentManager.reloadFiles(VfsUtilCore.toVirtualFileArray(affected));
    refresh();
  }

  public static Icon getIcon(final String path) {
    DasObject object = findObject(path);
    // Icon of the resolved object first, then the icon of the path's kind, otherwise null.
    if (object != null) return DbPresentation.getIcon(object);
    ObjectKind kind = getKind(path);
    return kind == null ? null : DbPresentation.getIcon(kind);
  }

  // returns -1 for eof, else the number of bytes read
  private static int readMaximum(InputStream is, final byte[] buffer) throws IOException {
    int offs = 0;
    // A single read may return fewer bytes than asked, so this loops until the buffer is full or
    // the stream ends. A short count therefore only happens at end of stream. Example: with a
    // 4-byte buffer and a 6-byte stream, the calls return 4, then 2, then -1.
    while (true) {
      if (offs == buffer.length) return offs;
      int read = is.read(buffer, offs, buffer.length - offs);
      if (read == -1) return offs == 0 ? -1 : offs;
      offs += read;
    }
  }

  public static void moveStorage(@NotNull LocalDataSource dataSource, @Nullable Project from, @Nullable Project to) throws IOException {
    String id = dataSource.getUniqueId();
    // A data source without an id has no storage to move.
    if (id == null) return;
    moveStorage(id, from, to);

    BasicModModel model = ObjectUtils.tryCast(dataSource.getModel(), BasicModModel.class);
    DbSrcModelStorage storage;
    // The storage variable only serves the type test. A model backed by DbSrcModelStorage is
    // rebound to a storage created for the target project.
    if (model != null && (storage = ObjectUtils.tryCast(model.getTextStorage(), DbSrcModelStorage.class)) != null) {
      model.setTextStorage(DbSrcModelStorage.createStorage(to, id));
    }
  }

  public static void moveStorage(@NotNull String dataSourceId, @Nullable Project from, @Nullable Project to) throws IOException {
    // Moving within the same scope, including null to null, does nothing.
    if (from == to) return;
    DbSrcStorageManager srcManager = DbSrcStorageManager.getInstance(from);
    DbSrcStorage src = srcManager.getStorage(dataSourceId, false);
    // The false flag keeps an absent source storage from being created.
    if (src == null) return; // nothing to move

    // The target storage is created if needed and absorbs the source. Both are flushed with the
    // true flag before the source backend is removed from its manager.
    DbSrcStorage tgt = DbSrcStorageManager.getInstance(to).getStorage(dataSourceId, true);
    tgt.consume(src);
    src.flushToFs(true);
    tgt.flushToFs(true);
    srcManager.removeBackend(dataSourceId);
  }

  public static boolean contentDiffers(InputStream is1, InputStream is2) throws IOException {
    byte[] buffer1 = new byte[1024 * 1024];
    byte[] buffer2 = new byte[1024 * 1024];
    int r1;
    boolean differs;
    // Because readMaximum fills whole buffers until end of stream, the chunks from both streams
    // line up. Example: 1.5 MB against 1.2 MB gives 1 MB against 1 MB, then 0.5 MB against 0.2 MB,
    // and the unequal counts stop the loop.
    do {
      r1 = readMaximum(is1, buffer1);
      int r2 = readMaximum(is2, buffer2);

      differs = r1 != r2;
      for (int i = 0; i < r1 && !differs; i++) {
        differs = buffer1[i] != buffer2[i];
      }
    } while (!differs && r1 != -1);
    return differs;
  }

  public static boolean contentDiffers(InputStream is, byte[] data) throws IOException {
    byte[] buffer = new byte[1024 * 1024];
    int offset = 0;
    while (true) {
      int r1 = readMaximum(is, buffer);
      // At end of stream the contents match only if every byte of data has been consumed, so a
      // shorter stream differs.
      if (r1 == -1) return offset != data.length;
      int end = offset + r1;
      // A stream longer than data differs, and the index into data can never pass its end.
      if (end > data.length) return true;
      for (int i = 0; i < r1; i++) {
        if (data[offset + i] != buffer[i]) return true;
      }
      offset = end;
    }
  }

  public static boolean isOriginal(@NotNull VirtualFile file) {
    // Decided by name suffix alone.
    return file.getName().endsWith(".orig.sql");
  }

  @Nullable
  public static ObjectKind findKind(@Nullable String code) {
    // Looks the code up in ObjectKind.ourKinds; an unknown code gives null, as does a null one.
    return code == null ? null : ObjectKind.ourKinds.get(code);
  }

  public static String escapeChars(String s) {
    if (s == null) return null;
    // An empty segment becomes EMPTY so that it survives splitting; null passes through.
    if (s.isEmpty()) return EMPTY;
    return StringUtil.replace(s, ESCAPES.get(0), ESCAPES.get(1));
  }

  public static String unescapeChars(String s) {
    if (s == null) return null;
    // Reverses escapeChars, with EMPTY mapping back to the empty string.
    if (s.equals(EMPTY)) return "";
    return StringUtil.replace(s, ESCAPES.get(1), ESCAPES.get(0));
  }

  public static Iterable<String> splitPath(@NotNull String path) {
    return StringUtil.tokenize(path,String.valueOf('/'));
  }

  /**
   * Gives the same value as String.hashCode for the same characters, and 0 for null. Example: "ab"
   * gives 97 * 31 + 98 = 3105.
   */
  public static int hashCode(CharSequence cs) {
    int res = 0;
    if (cs != null) {
      for (int i = 0; i < cs.length(); i++) {
        res = StringHashBuilder.hashStep(res, cs.charAt(i));
      }
    }
    return res;
  }

  /**
   * Builds the same 31-based hash incrementally, one step per consumed value. get() returns the
   * value built so far.
   */
  public static class StringHashBuilder {
    private int h = 0;

    public void consume(int c) {
      h = hashStep(h, c);
    }

    /**
     * Hashes a[s] through a[f - 1]. Each byte widens with sign extension, so bytes of 0x80 and
     * above add negative values.
     */
    public void consume(byte[] a, int s, int f) {
      for (; s < f; s++) consume(a[s]);
    }

    public void consume(byte[] a) {
      consume(a, 0, a.length);
    }

    public static int hashStep(int h, int c) {
      return 31 * h + c;
    }

    public static int hashStep(int h, byte[] a, int s, int f) {
      // A null array leaves the hash unchanged rather than failing.
      if (a == null) return h;
      for (; s < f; s++) {
        h = hashStep(h, a[s]);
      }
      return h;
    }

    public static int hashStep(int h, byte[] a) {
      return a == null ? h : hashStep(h, a, 0, a.length);
    }

    public int get() {
      return h;
    }
  }
}
