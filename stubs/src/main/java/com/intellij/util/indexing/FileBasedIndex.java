// Stand-in for the IDE platform's FileBasedIndex: the host's store of file indexes, kept in memory. Before a lookup
// the project's files (those the host opened in it, those of the libraries that the registered
// additionalLibraryRootsProvider entries add to it, the source roots of its modules' libraries, and the file sets that the
// registered workspaceModel.fileIndexContributor entries register for its workspace model's entities, less the roots they
// register as excluded) are brought up to
// date: a file not seen yet, or whose PSI has changed since, is handed to the stub indexes and to each index registered
// under <fileBasedIndex> in a plugin.xml whose input filter takes it. When that changed anything, the project's PSI
// modification listeners are told, so that caches built from the indexes are dropped.
package com.intellij.util.indexing;

import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.Processor;
import com.intellij.platform.backend.workspace.WorkspaceModel;
import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.WorkspaceEntity;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndexContributor;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetRegistrar;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetData;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class FileBasedIndex {
  private static final Logger LOG = Logger.getInstance(FileBasedIndex.class);
  private static final FileBasedIndex INSTANCE = new FileBasedIndex();

  /** What is known of one project: the PSI each file was last indexed from, and each index's entries by file. */
  private static final class ProjectData {
    final Map<VirtualFile, PsiFile> indexed = new LinkedHashMap<>();
    final Map<ID<?, ?>, Map<VirtualFile, Map<?, ?>>> entries = new HashMap<>();
  }

  private final Map<Project, ProjectData> myProjects = new WeakHashMap<>();
  private List<FileBasedIndexExtension<?, ?>> myExtensions;
  private boolean myIndexing;

  public static FileBasedIndex getInstance() {
    return INSTANCE;
  }

  /** The indexes registered under fileBasedIndex in the META-INF/plugin.xml files on the class path. */
  private List<FileBasedIndexExtension<?, ?>> extensions() {
    if (myExtensions == null) {
      myExtensions = new ArrayList<>();
      ClassLoader loader = FileBasedIndex.class.getClassLoader();
      for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, "fileBasedIndex")) {
        try {
          java.lang.reflect.Constructor<?> constructor = Class.forName(entry.getAttribute("implementation"), true, loader).getDeclaredConstructor();
          constructor.setAccessible(true);
          myExtensions.add((FileBasedIndexExtension<?, ?>)constructor.newInstance());
        }
        catch (ReflectiveOperationException | LinkageError e) {
          LOG.warn(e);
        }
      }
    }
    return myExtensions;
  }

  /** Indexes the project's files that are new or changed since they were last indexed, and forgets those gone. */
  public synchronized void ensureUpToDate(Project project) {
    // an index asked while files are being indexed answers from what is indexed so far
    if (!(project instanceof HostProject) || myIndexing) return;
    myIndexing = true;
    try {
      ProjectData data = myProjects.computeIfAbsent(project, p -> new ProjectData());
      List<VirtualFile> files = new ArrayList<>(((HostProject)project).getFiles());
      for (com.intellij.openapi.roots.AdditionalLibraryRootsProvider provider : com.intellij.openapi.roots.AdditionalLibraryRootsProvider.EP_NAME.getExtensionList()) {
        for (com.intellij.openapi.roots.SyntheticLibrary library : provider.getAdditionalProjectLibraries(project)) {
          for (VirtualFile root : library.getSourceRoots()) addFiles(root, files);
        }
      }
      for (com.intellij.openapi.module.Module module : com.intellij.openapi.module.ModuleManager.getInstance(project).getModules()) {
        com.intellij.openapi.roots.libraries.LibraryTable libraries = com.intellij.openapi.roots.ModuleRootManager.getInstance(module).getModuleLibraryTable();
        for (com.intellij.openapi.roots.libraries.Library library : libraries.getLibraries()) {
          for (VirtualFile root : library.getFiles(com.intellij.openapi.roots.OrderRootType.SOURCES)) addFiles(root, files);
        }
      }
      addWorkspaceFiles(project, files);
      Set<VirtualFile> present = new HashSet<>(files);
      boolean changed = false;
      for (VirtualFile gone : new ArrayList<>(data.indexed.keySet())) {
        if (!present.contains(gone)) {
          forget(project, data, gone);
          changed = true;
        }
      }
      PsiManager manager = PsiManager.getInstance(project);
      for (VirtualFile file : files) {
        PsiFile psiFile = manager.findFile(file);
        if (psiFile == null) {
          if (data.indexed.containsKey(file)) {
            forget(project, data, file);
            changed = true;
          }
          continue;
        }
        if (data.indexed.get(file) == psiFile) continue;
        data.indexed.put(file, psiFile);
        changed = true;
        StubIndex.getInstance().indexFile(psiFile);
        for (FileBasedIndexExtension<?, ?> extension : extensions()) {
          Map<VirtualFile, Map<?, ?>> byFile = data.entries.computeIfAbsent(extension.getName(), id -> new HashMap<>());
          byFile.remove(file);
          if (!extension.getInputFilter().acceptInput(file)) continue;
          try {
            Map<?, ?> map = extension.getIndexer().map(new Content(project, file, psiFile));
            if (map != null && !map.isEmpty()) byFile.put(file, map);
          }
          catch (RuntimeException e) {
            // as the IDE does, an index that fails on a file is left without entries for it
            LOG.warn(e);
          }
        }
      }
      if (changed) project.getMessageBus().syncPublisher(com.intellij.psi.util.PsiModificationTracker.TOPIC).modificationCountChanged();
    }
    finally {
      myIndexing = false;
    }
  }

  private static void addFiles(VirtualFile file, List<VirtualFile> files) {
    if (!file.isDirectory()) files.add(file);
    else for (VirtualFile child : file.getChildren()) addFiles(child, files);
  }

  /** Adds the files of the file sets that the registered workspace file index contributors register for the entities of
   * the project's workspace model, but those under the roots they register as excluded. */
  private static void addWorkspaceFiles(Project project, List<VirtualFile> files) {
    List<VirtualFile> found = new ArrayList<>();
    List<VirtualFile> excluded = new ArrayList<>();
    WorkspaceFileSetRegistrar registrar = new WorkspaceFileSetRegistrar() {
      @Override
      public void registerFileSet(VirtualFileUrl root, WorkspaceFileKind kind, WorkspaceEntity entity, WorkspaceFileSetData customData) {
        VirtualFile file = com.intellij.openapi.vfs.VirtualFileManager.getInstance().findFileByUrl(root.getUrl());
        if (file != null) addFiles(file, found);
      }

      @Override
      public void registerExcludedRoot(VirtualFileUrl excludedRoot, WorkspaceEntity entity) {
        VirtualFile file = com.intellij.openapi.vfs.VirtualFileManager.getInstance().findFileByUrl(excludedRoot.getUrl());
        if (file != null) excluded.add(file);
      }
    };
    EntityStorage storage = WorkspaceModel.getInstance(project).getCurrentSnapshot();
    for (WorkspaceFileIndexContributor<?> contributor : WorkspaceFileIndexContributor.EP_NAME.getExtensionList()) register(contributor, storage, registrar);
    found.removeIf(file -> excluded.stream().anyMatch(root -> com.intellij.openapi.vfs.VfsUtilCore.isAncestor(root, file, false)));
    files.addAll(found);
  }

  private static <E extends WorkspaceEntity> void register(WorkspaceFileIndexContributor<E> contributor, EntityStorage storage,
                                                          WorkspaceFileSetRegistrar registrar) {
    for (java.util.Iterator<E> entities = storage.entities(contributor.getEntityClass()).iterator(); entities.hasNext(); ) {
      contributor.registerFileSets(entities.next(), registrar, storage);
    }
  }

  private static void forget(Project project, ProjectData data, VirtualFile file) {
    data.indexed.remove(file);
    for (Map<VirtualFile, Map<?, ?>> byFile : data.entries.values()) byFile.remove(file);
    StubIndex.getInstance().forgetFile(project, file);
  }

  /** The data of the scope's project, or of every project where the scope names none, brought up to date. */
  private List<ProjectData> data(Project project) {
    if (project != null) ensureUpToDate(project);
    List<ProjectData> result = new ArrayList<>();
    for (Map.Entry<Project, ProjectData> entry : myProjects.entrySet()) {
      if (project == null || entry.getKey() == project) result.add(entry.getValue());
    }
    return result;
  }

  private static boolean inScope(VirtualFile file, GlobalSearchScope scope) {
    return scope == null || scope.contains(file);
  }

  @SuppressWarnings("unchecked")
  public synchronized <K, V> List<V> getValues(ID<K, V> indexId, K dataKey, GlobalSearchScope filter) {
    List<V> result = new ArrayList<>();
    processValues(indexId, dataKey, null, (file, value) -> result.add(value), filter);
    return result;
  }

  public synchronized <K, V> Collection<VirtualFile> getContainingFiles(ID<K, V> indexId, K dataKey, GlobalSearchScope filter) {
    Set<VirtualFile> result = new LinkedHashSet<>();
    processValues(indexId, dataKey, null, (file, value) -> result.add(file), filter);
    return result;
  }

  public synchronized <K> Collection<K> getAllKeys(ID<K, ?> indexId, Project project) {
    Set<K> result = new LinkedHashSet<>();
    processAllKeys(indexId, result::add, project);
    return result;
  }

  public synchronized <K> boolean processAllKeys(ID<K, ?> indexId, Processor<? super K> processor, Project project) {
    return processKeys(indexId, processor, project, null);
  }

  public synchronized <K> boolean processAllKeys(ID<K, ?> indexId, Processor<? super K> processor, GlobalSearchScope scope, Object idFilter) {
    return processKeys(indexId, processor, scope == null ? null : scope.getProject(), scope);
  }

  @SuppressWarnings("unchecked")
  private <K> boolean processKeys(ID<K, ?> indexId, Processor<? super K> processor, Project project, GlobalSearchScope scope) {
    Set<K> keys = new LinkedHashSet<>();
    for (ProjectData data : data(project)) {
      for (Map.Entry<VirtualFile, Map<?, ?>> entry : data.entries.getOrDefault(indexId, Map.of()).entrySet()) {
        if (inScope(entry.getKey(), scope)) keys.addAll((Collection<K>)entry.getValue().keySet());
      }
    }
    for (K key : keys) {
      if (!processor.process(key)) return false;
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  public synchronized <K, V> boolean processValues(ID<K, V> indexId, K dataKey, VirtualFile inFile, ValueProcessor<? super V> processor,
                                                   GlobalSearchScope filter) {
    for (ProjectData data : data(filter == null ? null : filter.getProject())) {
      for (Map.Entry<VirtualFile, Map<?, ?>> entry : data.entries.getOrDefault(indexId, Map.of()).entrySet()) {
        VirtualFile file = entry.getKey();
        if (inFile != null && !inFile.equals(file) || !inScope(file, filter) || !entry.getValue().containsKey(dataKey)) continue;
        if (!processor.process(file, (V)entry.getValue().get(dataKey))) return false;
      }
    }
    return true;
  }

  /** Drops what the index knows, so that it is built again on the next lookup. */
  public synchronized void requestRebuild(ID<?, ?> indexId) {
    for (ProjectData data : myProjects.values()) data.indexed.clear();
  }

  /** The file is indexed again on the next lookup. */
  public synchronized void requestReindex(VirtualFile file) {
    for (ProjectData data : myProjects.values()) data.indexed.remove(file);
  }

  @FunctionalInterface
  public interface InputFilter {
    boolean acceptInput(VirtualFile file);
  }

  @FunctionalInterface
  public interface ValueProcessor<V> {
    boolean process(VirtualFile file, V value);
  }

  /** A project's file as an indexer sees it. */
  private static final class Content extends UserDataHolderBase implements FileContent {
    private final Project myProject;
    private final VirtualFile myFile;
    private final PsiFile myPsiFile;

    Content(Project project, VirtualFile file, PsiFile psiFile) {
      myProject = project;
      myFile = file;
      myPsiFile = psiFile;
      putUserData(IndexingDataKeys.VIRTUAL_FILE, file);
    }

    @Override
    public VirtualFile getFile() {
      return myFile;
    }

    @Override
    public String getFileName() {
      return myFile.getName();
    }

    @Override
    public FileType getFileType() {
      return myFile.getFileType();
    }

    @Override
    public byte[] getContent() {
      try {
        return myFile.contentsToByteArray();
      }
      catch (IOException e) {
        return myPsiFile.getText().getBytes(StandardCharsets.UTF_8);
      }
    }

    @Override
    public CharSequence getContentAsText() {
      return myPsiFile.getText();
    }

    @Override
    public Project getProject() {
      return myProject;
    }

    @Override
    public PsiFile getPsiFile() {
      return myPsiFile;
    }
  }
}
