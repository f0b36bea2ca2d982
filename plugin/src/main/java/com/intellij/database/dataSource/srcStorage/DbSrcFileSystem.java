/*
 * Exposes database object sources as a read-only-structured virtual file system whose paths take
 * the form /project/dataSource/kind/name[@identity]/…/name.sql, with an extra .orig.sql file per
 * object for its original text. The static path builders turn projects, data sources and object
 * paths into such strings, and processPath parses them back, dispatching each path to one
 * ItemProcessor callback by depth and shape. Every VFS query (attributes, listing, content,
 * streams, timestamps) is an anonymous ItemProcessor that answers from the DbSrcStorage of the
 * resolved project and data source. Message-bus listeners mark cached VFS nodes dirty when
 * projects open or close and when data sources are added or removed, so the tree is re-read from
 * storage.
 */
package com.intellij.database.dataSource.srcStorage;

import com.intellij.database.dataSource.DataSourceStorage;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.dataSource.srcStorage.backend.DbSrcStorage;
import com.intellij.database.dataSource.srcStorage.backend.DbSrcStorageManager;
import com.intellij.database.model.CasingProvider;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.util.ObjectPaths;
import com.intellij.database.vfs.ObjectPath;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.project.impl.ProjectManagerImpl;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.util.io.FileAttributes;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.NewVirtualFile;
import com.intellij.openapi.vfs.newvfs.NewVirtualFileSystem;
import com.intellij.openapi.vfs.newvfs.RefreshQueue;
import com.intellij.openapi.vfs.newvfs.VfsImplUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.messages.MessageBusConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbSrcFileSystem extends NewVirtualFileSystem {
  public static final String PROTOCOL = "dbSrc";
  /**
   * Used for every synthetic folder: directory, not special, not a symlink, not hidden, zero
   * length, zero timestamp and not writable.
   */
  public static final FileAttributes DEFAULT_FOLDER_ATTRIBUTES =
    new FileAttributes(true, false, false, false, 0, 0, false);
  /**
   * First path segment that stands for the application level; processPath maps it to a null
   * project, and the root listing always includes it.
   */
  public static final String APP_PROJECT_ID = "app";

  public static DbSrcFileSystem getInstance() {
    return (DbSrcFileSystem)VirtualFileManager.getInstance().getFileSystem(PROTOCOL);
  }

  /**
   * The application-level updater (null project) receives data source events from the application
   * bus; project-level updaters are added per project as projects open.
   */
  public DbSrcFileSystem() {
    MessageBusConnection appConnection = ApplicationManager.getApplication().getMessageBus().connect();
    appConnection.subscribe(DataSourceStorage.TOPIC, new MyDataSourceUpdater(null));
    appConnection.subscribe(ProjectManager.TOPIC,
                            new ProjectManagerListener() {
                              // Set on the first projectOpened so the application-level subtree is
                              // refreshed once, before the first project subtree.
                              private volatile boolean appRegistered;

                              @Override
                              public void projectOpened(Project project) {
                                if (!appRegistered) {
                                  appRegistered = true;
                                  refreshProjectStorage(null);
                                }
                                refreshProjectStorage(project);
                                // The connection is bound to the project, so the project-level
                                // updater stops receiving events once the project is disposed.
                                project.getMessageBus().connect(project).subscribe(DataSourceStorage.TOPIC, new MyDataSourceUpdater(project));
                              }

                              @Override
                              public void projectClosed(Project project) {
                                // Closing a project makes its subtree out of date: processPath no
                                // longer finds the project by hash, so the refreshed nodes resolve
                                // as missing.
                                refreshProjectStorage(project);
                              }
                            });
  }

  @Nullable
  private static Project getProject(@NotNull String projectId) {
    // Project segments in paths are location hashes, which is what the root listing emits; a
    // closed or unknown hash gives null.
    return ((ProjectManagerImpl)ProjectManager.getInstance()).findOpenProjectByHash(projectId);
  }

  /**
   * Marks the cached node for the project folder dirty so the VFS re-reads it. When the folder
   * itself is cached it is marked recursively; otherwise the nearest cached entry from the pair is
   * marked, non-recursively.
   */
  void refreshProjectStorage(@Nullable Project p) {
    Pair<NewVirtualFile, NewVirtualFile> cached = VfsImplUtil.findCachedFileByPath(this, getProjectPath(p));
    NewVirtualFile vfile = ObjectUtils.chooseNotNull(cached.first, cached.second);
    if (vfile != null) VfsUtil.markDirty(cached.first != null, false, vfile);
  }

  public enum ItemType {
    FOLDER,
    SRC,
    ORIG
  }

  @NotNull
  public static String getProjectPath(@Nullable Project p) {
    return getDataSourcePath(p, null);
  }

  @NotNull
  public static String getDataSourcePath(@Nullable Project p, @Nullable String dsId) {
    return getPathFromNormalized(p, dsId, null, ItemType.FOLDER);
  }

  @NotNull
  public static String getPath(@Nullable Project p, @Nullable String dsId, @Nullable DasObject object, @Nullable CasingProvider casing, @Nullable ItemType type) {
    return getPathFromNormalized(p, dsId, ObjectPaths.of(object, casing), type);
  }

  /**
   * Builds the normalized path string. Without dsId only the project folder is returned and object
   * and type are ignored; without object only the data source folder. Example: for a data source
   * id D and an object named orders of a kind with code K and no identity, type SRC gives
   * /<projectId>/D/K/orders.sql and ORIG gives /<projectId>/D/K/orders.orig.sql.
   */
  @NotNull
  public static String getPathFromNormalized(@Nullable Project p, @Nullable String dsId, @Nullable ObjectPath object, @Nullable ItemType type) {
    StringBuilder builder = new StringBuilder();
    builder.append("/").append(DbSrcUtils.getProjectId(p));
    if (dsId != null) {
      builder.append("/").append(dsId);
      if (object != null) {
        appendPath(builder, object);
        appendExt(builder, type);
      }
    }
    return builder.toString();
  }

  /**
   * Recurses to the top-most parent first, so the segments run from the outer object down to the
   * given one.
   */
  private static void appendPath(@NotNull StringBuilder builder, @NotNull ObjectPath object) {
    if (object.parent != null) {
      appendPath(builder, object.parent);
    }
    appendObj(builder, object);
  }

  /**
   * Each object contributes two segments: its escaped kind code as a group folder, then its
   * escaped name.
   */
  private static void appendObj(@NotNull StringBuilder builder, @NotNull ObjectPath object) {
    builder.append("/").append(escapeGroup(object.kind.code())).append("/");
    appendName(builder, object, null);
  }

  /**
   * Appends name, then "@" and identity when present, then the extension; processPathInner splits
   * on the first "@" and strips the extension in reverse order.
   */
  private static StringBuilder appendName(@NotNull StringBuilder builder, @NotNull ObjectPath object, @Nullable ItemType type) {
    builder.append(escapeName(object.name));
    String identity = object.getIdentity();
    if (identity != null) builder.append("@").append(escapeName(identity));
    appendExt(builder, type);
    return builder;
  }

  /**
   * FOLDER and null add nothing, SRC adds ".sql", ORIG adds ".orig.sql"; the ".orig" part is
   * written before the shared ".sql" suffix.
   */
  private static void appendExt(@NotNull StringBuilder builder, @Nullable ItemType type) {
    if (type == null || type == ItemType.FOLDER) return;
    if (type == ItemType.ORIG) {
      builder.append(".orig");
    }
    builder.append(".sql");
  }

  @NotNull
  @Override
  public String getProtocol() {
    return PROTOCOL;
  }

  @Nullable
  @Override
  public VirtualFile findFileByPath(@NotNull @NonNls String path) {
    return VfsImplUtil.findFileByPath(this, path);
  }

  @Override
  @NotNull
  public String extractPresentableUrl(@NotNull String path) {
    StringBuilder res = processPath(path, new ItemProcessor<StringBuilder>() {
      @Override
      public StringBuilder processProject(@Nullable Project p) {
        return new StringBuilder(p == null ? "Application" : p.getName());
      }

      @Override
      public StringBuilder processDataSource(@Nullable Project p, @NotNull String dataSourceId) {
        LocalDataSource ds = DbSrcUtils.findDataSource(p, dataSourceId);
        return processProject(p).append(File.separator).append(ds == null ? dataSourceId : ds.getName());
      }

      @Override
      public StringBuilder processFolder(@Nullable Project p, @NotNull String dataSourceId, @Nullable ObjectPath path, @Nullable ObjectKind group) {
        StringBuilder res = processPath(p, dataSourceId, path);
        if (group != null) res.append(File.separator).append(group);
        return res;
      }

      @Override
      public StringBuilder processFile(@Nullable Project p, @NotNull String dataSourceId, @NotNull ObjectPath path, boolean original) {
        StringBuilder res = processPath(p, dataSourceId, path);
        if (original) res.append("[orig]");
        return res;
      }

      public StringBuilder processPath(@Nullable Project p, @NotNull String dataSourceId, @Nullable ObjectPath path) {
        StringBuilder res = processDataSource(p, dataSourceId);
        return processObject(res, path);
      }

      public StringBuilder processObject(@NotNull StringBuilder res, @Nullable ObjectPath path) {
        if (path == null) return res;
        // Recursion on the parent first keeps the outer objects to the left; the identity is
        // appended directly after the name, without the "@" separator used in real paths.
        return processObject(res, path.parent).append(File.separator).append(path.kind).append(File.separator).append(path.name)
          .append(StringUtil.notNullize(path.getIdentity()));
      }
    });
    return res == null || res.length() == 0 ? path : res.toString();
  }

  @Override
  public void refresh(boolean asynchronous) {
    for (Project p : ProjectManager.getInstance().getOpenProjects()) {
      for (DbSrcStorage storage : DbSrcStorageManager.getInstance(p).getActiveStorages()) {
        storage.flushToFs(asynchronous);
      }
    }
  }

  @Nullable
  @Override
  public VirtualFile refreshAndFindFileByPath(@NotNull String path) {
    return VfsImplUtil.refreshAndFindFileByPath(this, path);
  }

  @Nullable
  @Override
  public VirtualFile findFileByPathIfCached(@NotNull String path) {
    return VfsImplUtil.findFileByPathIfCached(this, path);
  }

  @NotNull
  @Override
  protected String extractRootPath(@NotNull String path) {
    return path.startsWith("/") ? "/" : "";
  }

  @Override
  @NotNull
  protected String normalize(@NotNull String path) {
    // Adds the leading slash so relative input matches the form built by getPathFromNormalized.
    return path.startsWith("/") ? path : ("/" + path);
  }

  @Override
  public int getRank() {
    return 1;
  }

  @NotNull
  @Override
  public VirtualFile copyFile(Object requestor, @NotNull VirtualFile file, @NotNull VirtualFile newParent, @NotNull String copyName) throws IOException {
    // Structural changes are rejected; the tree shape is derived entirely from storage contents.
    throw unsupported("copy", file);
  }

  @NotNull
  @Override
  public VirtualFile createChildDirectory(Object requestor, @NotNull VirtualFile parent, @NotNull String dir) throws IOException {
    throw unsupported("create directory", parent);
  }

  @NotNull
  @Override
  public VirtualFile createChildFile(Object requestor, @NotNull VirtualFile parent, @NotNull String file) throws IOException {
    throw unsupported("create file", parent);
  }

  @Override
  public void deleteFile(Object requestor, @NotNull VirtualFile file) throws IOException {
    throw unsupported("delete", file);
  }

  @Override
  public void moveFile(Object requestor, @NotNull VirtualFile file, @NotNull VirtualFile newParent) throws IOException {
    throw unsupported("move", file);
  }

  @Override
  public void renameFile(Object requestor, @NotNull VirtualFile file, @NotNull String newName) throws IOException {
    throw unsupported("rename", file);
  }

  @NotNull
  private static IOException unsupported(@NotNull String op, @NotNull VirtualFile file) {
    return new IOException(StringUtil.capitalize(op) + " is unsupported for DbSrcFS: " + file.getUrl());
  }

  @Nullable
  @Override
  public FileAttributes getAttributes(@NotNull VirtualFile file) {
    return processPath(file, new ItemProcessor<FileAttributes>() {
      @Override
      public FileAttributes processRoot() {
        return DEFAULT_FOLDER_ATTRIBUTES;
      }

      @Override
      public FileAttributes processProject(@Nullable Project p) {
        return DEFAULT_FOLDER_ATTRIBUTES;
      }

      @Override
      public FileAttributes processDataSource(@Nullable Project p, @NotNull String dataSourceId) {
        DbSrcStorageManager instance = DbSrcStorageManager.getInstance(p);
        return instance.isStored(dataSourceId) ? DEFAULT_FOLDER_ATTRIBUTES : null;
      }

      @Override
      public FileAttributes processFolder(@Nullable Project p, @NotNull String dataSourceId, @Nullable ObjectPath path,
                                          @Nullable ObjectKind group) {
        DbSrcStorageManager instance = DbSrcStorageManager.getInstance(p);
        DbSrcStorage storage = instance.getStorage(dataSourceId, false);
        if (storage == null) return null;
        // A group folder (kind set) exists when the object has that group; an object folder (kind
        // null) exists when the object has any children.
        boolean exists = group != null ? storage.hasGroup(path, group) : storage.hasChildren(path);
        return exists ? DEFAULT_FOLDER_ATTRIBUTES : null;
      }

      @Override
      public FileAttributes processFile(@Nullable Project p, @NotNull String dataSourceId, @NotNull ObjectPath path, boolean original) {
        DbSrcStorageManager instance = DbSrcStorageManager.getInstance(p);
        DbSrcStorage storage = instance.getStorage(dataSourceId, false);
        return storage == null ? null : storage.getSrcAttributes(path, original);
      }
    });
  }

  @Override
  public boolean exists(@NotNull VirtualFile file) {
    return getAttributes(file) != null;
  }

  @NotNull
  @Override
  public String[] list(@NotNull VirtualFile file) {
    // The result is sorted so the listing order does not depend on set or storage iteration order.
    String[] listing = ArrayUtil.toStringArray(processPath(file, new ItemProcessor<Collection<String>>() {
      @Override
      public Collection<String> processRoot() {
        // Lists the application id followed by the location hash of each open project, the same
        // strings processPath resolves back.
        List<String> res = ContainerUtil.newArrayList(APP_PROJECT_ID);
        for (Project p : ProjectManager.getInstance().getOpenProjects()) res.add(p.getLocationHash());
        return res;
      }

      @Override
      public Collection<String> processOutOfDate() {
        return Collections.emptyList();
      }

      @Override
      public Collection<String> processProject(@Nullable Project p) {
        DbSrcStorageManager instance = DbSrcStorageManager.getInstance(p);
        return instance.getStoredDataSources();
      }

      @Override
      public Collection<String> processDataSource(@Nullable Project p, @NotNull String dataSourceId) {
        return listGroups(p, dataSourceId, null);
      }

      @NotNull
      public Collection<String> listGroups(@Nullable Project p, @NotNull String dataSourceId, @Nullable ObjectPath path) {
        DbSrcStorageManager instance = DbSrcStorageManager.getInstance(p);
        DbSrcStorage storage = instance.getStorage(dataSourceId, false);
        if (storage == null) return Collections.emptyList();
        // Group names are escaped kind codes, mirroring escapeGroup in appendObj so each name
        // parses back through unescapeGroup.
        return JBIterable.from(storage.listGroups(path)).transform(g -> escapeGroup(g.code())).toList();
      }

      @Override
      public Collection<String> processFolder(@Nullable Project p, @NotNull String dataSourceId, @Nullable ObjectPath path, @Nullable ObjectKind group) {
        // An object folder (no group) lists its group folders; a group folder lists its objects,
        // built below from the three lists storage returns.
        if (group == null) return listGroups(p, dataSourceId, path);
        DbSrcStorageManager instance = DbSrcStorageManager.getInstance(p);
        DbSrcStorage storage = instance.getStorage(dataSourceId, false);
        if (storage == null) return Collections.emptyList();
        Set<String> res = ContainerUtil.newHashSet();
        // First holds candidate sub-folders, second objects with a source file, third objects with
        // an original file.
        Trinity<Collection<ObjectPath>, List<ObjectPath>, List<ObjectPath>> list = storage.list(path, group);
        if (list == null) return Collections.emptyList();
        StringBuilder nameBuilder = new StringBuilder();
        for (ObjectPath dir : list.first) {
          // Objects without children would show an empty folder, so they are left out.
          if (!storage.hasChildren(dir)) continue;
          res.add(getName(nameBuilder, dir, ItemType.FOLDER));
        }
        for (ObjectPath dir : list.second) {
          res.add(getName(nameBuilder, dir, ItemType.SRC));
        }
        for (ObjectPath dir : list.third) {
          // Adds the .sql name first; only when that name is already present, because the object
          // also has a source, is the .orig.sql name added. An object with only an original
          // therefore still appears as name.sql.
          if (!res.add(getName(nameBuilder, dir, ItemType.SRC))) res.add(getName(nameBuilder, dir, ItemType.ORIG));
        }
        return res;
      }

      @NotNull
      public String getName(StringBuilder nameBuilder, ObjectPath dir, ItemType t) {
        String name = appendName(nameBuilder, dir, t).toString();
        nameBuilder.setLength(0);
        return name;
      }

      @Override
      public Collection<String> processFile(@Nullable Project p, @NotNull String dataSourceId, @NotNull ObjectPath path, boolean original) {
        return Collections.emptyList();
      }
    }));
    Arrays.sort(listing);
    return listing;
  }

  @Override
  public boolean isDirectory(@NotNull VirtualFile file) {
    FileAttributes attributes = getAttributes(file);
    return attributes != null && attributes.isDirectory();
  }

  @Override
  public boolean isWritable(@NotNull VirtualFile file) {
    FileAttributes attributes = getAttributes(file);
    return attributes != null && attributes.isWritable();
  }

  @Override
  public boolean isSymLink(@NotNull VirtualFile file) {
    FileAttributes attributes = getAttributes(file);
    return attributes != null && attributes.isSymLink();
  }

  @Override
  public long getTimeStamp(@NotNull VirtualFile file) {
    FileAttributes attributes = getAttributes(file);
    return attributes != null ? attributes.lastModified : 0;
  }

  @Override
  public long getLength(@NotNull VirtualFile file) {
    FileAttributes attributes = getAttributes(file);
    return attributes != null ? attributes.length : 0;
  }

  /**
   * Only file paths are handled: the processor returns true on success or the caught Throwable,
   * and every other path kind returns null and is reported as unsupported. IOExceptions are
   * rethrown as they are, unchecked throwables through ExceptionUtil.
   */
  @Override
  public void setTimeStamp(@NotNull VirtualFile file, final long timeStamp) throws IOException {
    Object res = processPath(file, new ItemProcessor<Object>() {
      @Override
      public Object processFile(@Nullable Project p, @NotNull String dataSourceId, @NotNull ObjectPath path, boolean original) {
        DbSrcStorage storage = DbSrcStorageManager.getInstance(p).getStorage(dataSourceId, true);
        try {
          // The boolean passed is the negation of original, so it is true for a .sql file and
          // false for a .orig.sql file.
          storage.setTimestamp(path, !original, timeStamp);
        }
        catch (Throwable th) {
          return th;
        }
        return true;
      }
    });
    if (res instanceof IOException) {
      throw (IOException)res;
    }
    ExceptionUtil.rethrowUnchecked(ObjectUtils.tryCast(res, Throwable.class));
    if (res == null) {
      throw unsupported("set timestamp", file);
    }
  }

  @Override
  public void setWritable(@NotNull VirtualFile file, boolean writableFlag) throws IOException {
    throw unsupported("set writable", file);
  }

  @NotNull
  @Override
  public byte[] contentsToByteArray(@NotNull VirtualFile file) throws IOException {
    final Ref<IOException> exc = Ref.create();
    byte[] res = processPath(file, new ItemProcessor<byte[]>() {
      @Override
      public byte[] processFile(@Nullable Project p, @NotNull String dataSourceId, @NotNull ObjectPath path, boolean original) {
        DbSrcStorageManager instance = DbSrcStorageManager.getInstance(p);
        DbSrcStorage storage = instance.getStorage(dataSourceId, false);
        if (storage == null) return null;
        try {
          return storage.getContent(path, original);
        }
        catch (IOException e) {
          exc.set(e);
          return null;
        }
      }
    });
    if (!exc.isNull()) throw exc.get();
    return ObjectUtils.chooseNotNull(res, ArrayUtil.EMPTY_BYTE_ARRAY);
  }

  /**
   * True only for a .sql file that has no .orig.sql sibling in the VFS and whose storage holds no
   * original attributes for the object. A .orig.sql file, a missing storage or a non-file path
   * gives false; the comparison with Boolean.TRUE also turns a null result into false.
   */
  public boolean isOrphaned(@NotNull VirtualFile file) {
    VirtualFile base = getBaseFile(file, false);
    // getBaseFile(file, false) returns the .orig.sql sibling when it exists, so any other result
    // means the file has its original and cannot be orphaned.
    if (!file.equals(base)) return false;
    return processPath(file, new ItemProcessor<Boolean>() {
      @Override
      public Boolean processFile(@Nullable Project p, @NotNull String dataSourceId, @NotNull ObjectPath path, boolean original) {
        if (original) return false;
        DbSrcStorage storage = DbSrcStorageManager.getInstance(p).getStorage(dataSourceId, false);
        if (storage == null) return false;
        return storage.getSrcAttributes(path, true) == null;
      }
    }) == Boolean.TRUE;
  }

  @Nullable
  public VirtualFile getBaseFile(@NotNull VirtualFile file, boolean staging) {
    return getBaseFile(file, staging, false);
  }

  /**
   * Maps a file to its counterpart: staging selects the .sql file and non-staging the .orig.sql
   * file. When the counterpart is not found the given file is returned; invalid files and names
   * without the .sql suffix give null. Example: for orders.sql with staging false, the child
   * orders.orig.sql is looked up in the same parent.
   */
  @Nullable
  public VirtualFile getBaseFile(@NotNull VirtualFile file, boolean staging, boolean refresh) {
    if (!file.isValid()) return null;
    String name = file.getName();
    // Must be tested before ".sql", since every ".orig.sql" name also ends with ".sql".
    if (name.endsWith(".orig.sql")) {
      if (!staging) return file;
      name = StringUtil.trimEnd(name, ".orig.sql") + ".sql";
      return ObjectUtils.chooseNotNull(findChild(file.getParent(), name, refresh), file);
    }
    else if (name.endsWith(".sql")) {
      if (staging) return file;
      name = StringUtil.trimEnd(name, ".sql") + ".orig.sql";
      return ObjectUtils.chooseNotNull(findChild(file.getParent(), name, refresh), file);
    }
    return null;
  }

  private static VirtualFile findChild(VirtualFile parent, String name, boolean refresh) {
    // With refresh the parent is cast to NewVirtualFile to use refreshAndFindChild, which relies
    // on all files here being NewVirtualFile instances.
    return refresh ? ((NewVirtualFile)parent).refreshAndFindChild(name) : parent.findChild(name);
  }

  @NotNull
  @Override
  public InputStream getInputStream(@NotNull VirtualFile file) throws IOException {
    final Ref<IOException> exc = Ref.create();
    InputStream res = processPath(file, new ItemProcessor<InputStream>() {
      @Override
      public InputStream processFile(@Nullable Project p, @NotNull String dataSourceId, @NotNull ObjectPath path, boolean original) {
        DbSrcStorageManager instance = DbSrcStorageManager.getInstance(p);
        DbSrcStorage storage = instance.getStorage(dataSourceId, false);
        if (storage == null) return null;
        try {
          return storage.getContentInputStream(path, original);
        }
        catch (IOException e) {
          exc.set(e);
          return null;
        }
      }
    });
    if (!exc.isNull()) throw exc.get();
    if (res == null) throw new FileNotFoundException(file.getUrl());
    return res;
  }

  @NotNull
  @Override
  public OutputStream getOutputStream(@NotNull VirtualFile file, Object requestor, long modStamp, long timeStamp) throws IOException {
    final Ref<IOException> exc = Ref.create();
    OutputStream res = processPath(file, new ItemProcessor<OutputStream>() {
      @Override
      public OutputStream processFile(@Nullable Project p, @NotNull String dataSourceId, @NotNull ObjectPath path, boolean original) {
        if (original) return null; // can't write to .orig like to data file
        DbSrcStorageManager instance = DbSrcStorageManager.getInstance(p);
        // Unlike the read paths, storage is requested with the flag set to true, the same as in
        // setTimeStamp.
        DbSrcStorage storage = instance.getStorage(dataSourceId, true);
        try {
          return storage.getContentOutputStream(path);
        }
        catch (IOException e) {
          exc.set(e);
          return null;
        }
      }
    });
    if (!exc.isNull()) throw exc.get();
    if (res == null) throw new FileNotFoundException(file.getUrl());
    return res;
  }

  /**
   * Callback per path shape resolved by processPath. Every method defaults to null, so each
   * subclass overrides only the shapes it supports and callers treat null as not supported or not
   * found.
   */
  public abstract static class ItemProcessor<R> {
    public R processRoot() {
      return null;
    }

    public R processOutOfDate() {
      return null;
    }

    public R processProject(@Nullable Project p) {
      return null;
    }

    public R processDataSource(@Nullable Project p, @NotNull String dataSourceId) {
      return null;
    }

    public R processFolder(@Nullable Project p, @NotNull String dataSourceId, @Nullable ObjectPath path, @Nullable ObjectKind group) {
      return null;
    }

    public R processFile(@Nullable Project p, @NotNull String dataSourceId, @NotNull ObjectPath path, boolean original) {
      return null;
    }

    /**
     * Called for an unknown kind segment or a .sql name followed by more segments; invalid carries
     * the offending segment. It defaults to the out-of-date answer.
     */
    public R processInvalidFolder(@Nullable Project p, @NotNull String dataSourceId, @Nullable ObjectPath path,
                                  @Nullable ObjectKind group, @NotNull String invalid) {
      return processOutOfDate();
    }
  }

  public static <R> R processPath(@NotNull final VirtualFile file, @NotNull ItemProcessor<R> processor) {
    return processPath(file.getPath(), processor);
  }

  /**
   * Resolves segments in order: none gives the root, one the project, two the data source, and
   * deeper paths are parsed by processPathInner. A project segment other than the application id
   * that matches no open project is out of date.
   */
  public static <R> R processPath(@NotNull String path, @NotNull ItemProcessor<R> processor) {
    Iterator<String> it = DbSrcUtils.splitPath(path).iterator();
    if (!it.hasNext()) return processor.processRoot();
    String projectStr = it.next();
    boolean app = projectStr.equals(APP_PROJECT_ID);
    final Project p = app ? null : getProject(projectStr);
    if (p == null && !app) return processor.processOutOfDate();
    if (!it.hasNext()) return processor.processProject(p);
    String dsId = it.next();
    if (!it.hasNext()) return processor.processDataSource(p, dsId);
    return processPathInner(p, dsId, null, it, processor);
  }

  /**
   * Consumes segments in pairs: a group naming the kind, then an object name. A group with nothing
   * after it is a group folder; a .sql name must be last and is a file; a last plain name is an
   * object folder; otherwise the parsed object becomes the parent of the next pair.
   */
  private static <R> R processPathInner(@Nullable Project p,
                                        @NotNull String dsId,
                                        @Nullable ObjectPath parent,
                                        @NotNull Iterator<String> it,
                                        @NotNull ItemProcessor<R> processor) {
    String group = unescapeGroup(it.next());
    ObjectKind kind = DbSrcUtils.findKind(group);
    if (kind == null) return processor.processInvalidFolder(p, dsId, parent, null, group);
    if (!it.hasNext()) return processor.processFolder(p, dsId, parent, kind);
    String name = it.next();
    boolean isFile = name.endsWith(".sql");
    boolean last = !it.hasNext();
    // A name ending in .sql followed by more segments cannot be a folder, so the whole path is
    // treated as invalid.
    if (!last && isFile) return processor.processInvalidFolder(p, dsId, parent, kind, name);
    int len = name.length();
    boolean orig = false;
    if (isFile) {
      orig = name.endsWith(".orig.sql");
      len -= (orig ? ".orig.sql" : ".sql").length();
    }
    int pt = name.indexOf('@');
    String id = pt == -1 ? null : unescapeName(name.substring(pt + 1, len));
    if (pt != -1) len = pt;
    name = unescapeName(name.substring(0, len));
    // The object is created from the parsed name, kind, identity and parent, mirroring what
    // appendName wrote.
    ObjectPath cur = ObjectPath.create(name, kind, true, id, parent);
    if (isFile) return processor.processFile(p, dsId, cur, orig);
    if (last) return processor.processFolder(p, dsId, cur, null);
    return processPathInner(p, dsId, cur, it, processor);
  }

  /**
   * Refreshes the cached node of a data source folder when the data source is added or removed.
   * One instance with a null project listens on the application bus, the others on each open
   * project's bus.
   */
  private class MyDataSourceUpdater implements DataSourceStorage.Listener {
    private final Project myProject;

    MyDataSourceUpdater(@Nullable Project p) {
      myProject = p;
    }

    @Override
    public void dataSourceAdded(@NotNull LocalDataSource dataSource) {
      refresh(dataSource);
    }

    @Override
    public void dataSourceRemoved(@NotNull LocalDataSource dataSource) {
      refresh(dataSource);
    }

    void refresh(@NotNull LocalDataSource dataSource) {
      // A project-level listener ignores global data sources; the application-level instance has a
      // null project and refreshes for every data source.
      if (myProject != null && dataSource.isGlobal()) return;
      final String dataSourceId = ObjectUtils.notNull(dataSource.getUniqueId());
      Pair<NewVirtualFile, NewVirtualFile> cached = VfsImplUtil.findCachedFileByPath(DbSrcFileSystem.this, getDataSourcePath(myProject, dataSourceId));
      VirtualFile vfile = ObjectUtils.chooseNotNull(cached.first, cached.second);
      if (vfile != null) {
        // After marking dirty, an asynchronous recursive refresh is queued so listeners see the
        // added or removed subtree.
        VfsUtil.markDirty(cached.first != null, false, vfile);
        RefreshQueue.getInstance().refresh(true, true, null, vfile);
      }
    }
  }

  @Nullable
  private static String escapeName(@Nullable String s) {
    if (s == null) return null;
    s = DbSrcUtils.escapeChars(s);
    // A trailing "&" keeps object names ending in .sql or .orig from being read as a file
    // extension or the .orig marker; unescapeName strips it again.
    if (s.endsWith(".sql") || s.endsWith(".orig")) s += "&";
    return s;
  }

  @Nullable
  private static String escapeGroup(@Nullable String s) {
    return DbSrcUtils.escapeChars(s);
  }

  @Nullable
  private static String unescapeName(@Nullable String s) {
    if (s == null) return null;
    // Only one trailing "&" is removed, the one escapeName may add, before the remaining
    // characters are unescaped.
    return DbSrcUtils.unescapeChars(StringUtil.trimEnd(s, "&"));
  }

  @Nullable
  private static String unescapeGroup(@Nullable String s) {
    return DbSrcUtils.unescapeChars(s);
  }
}
