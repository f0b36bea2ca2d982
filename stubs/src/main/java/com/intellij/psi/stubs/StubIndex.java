// Stand-in for the IDE platform's StubIndex: the stub indexes, kept in memory, per project. A file is indexed when it is
// handed to indexFile (the FileBasedIndex stand-in hands it the project's files before each lookup): its stub tree is
// built and every stub's element type reports the keys it is found under; the elements are the file's own PSI.
package com.intellij.psi.stubs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.StubBuilder;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import com.intellij.util.indexing.FileBasedIndex;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class StubIndex {
  private static final StubIndex INSTANCE = new StubIndex();

  /** Project, then index key, then the file, then a key value, then the elements found under it. */
  private final Map<Project, Map<StubIndexKey<?, ?>, Map<PsiFile, Map<Object, List<PsiElement>>>>> myProjects = new WeakHashMap<>();

  public static StubIndex getInstance() {
    return INSTANCE;
  }

  /** (Re)indexes one file, replacing what was known of it. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public synchronized void indexFile(@NotNull PsiFile file) {
    forget(file.getProject(), file.getVirtualFile(), file);
    Map<StubIndexKey<?, ?>, Map<PsiFile, Map<Object, List<PsiElement>>>> data = myProjects.computeIfAbsent(file.getProject(), p -> new LinkedHashMap<>());
    com.intellij.psi.tree.IElementType fileType = file.getNode().getElementType();
    StubBuilder builder = fileType instanceof com.intellij.psi.tree.IStubFileElementType
                          ? ((com.intellij.psi.tree.IStubFileElementType<?>)fileType).getBuilder() : new DefaultStubBuilder();
    StubElement root = builder.buildStubTree(file);
    List<StubElement> stubs = new ArrayList<>();
    collect(root, stubs);
    for (StubElement stub : stubs) {
      IStubElementType type = stub.getStubType();
      if (type == null) continue;
      PsiElement psi = stub.getPsi();
      type.indexStub(stub, new IndexSink() {
        @Override
        public <P extends PsiElement, K> void occurrence(@NotNull StubIndexKey<K, P> indexKey, @NotNull K value) {
          data.computeIfAbsent(indexKey, k -> new LinkedHashMap<>())
            .computeIfAbsent(file, f -> new LinkedHashMap<>())
            .computeIfAbsent(value, v -> new ArrayList<>())
            .add(psi);
        }
      });
    }
  }

  /** Forgets what was indexed from the file (its earlier PSI, too). */
  public synchronized void forgetFile(@NotNull Project project, @NotNull VirtualFile file) {
    forget(project, file, null);
  }

  private void forget(Project project, VirtualFile virtualFile, PsiFile file) {
    Map<StubIndexKey<?, ?>, Map<PsiFile, Map<Object, List<PsiElement>>>> data = myProjects.get(project);
    if (data == null) return;
    for (Map<PsiFile, Map<Object, List<PsiElement>>> byFile : data.values()) {
      byFile.keySet().removeIf(f -> f == file || virtualFile != null && virtualFile.equals(f.getVirtualFile()));
    }
  }

  /** The project's entries of an index, its files indexed first (outside this index's lock, as indexing takes it). */
  private Map<PsiFile, Map<Object, List<PsiElement>>> data(StubIndexKey<?, ?> indexKey, Project project) {
    FileBasedIndex.getInstance().ensureUpToDate(project);
    synchronized (this) {
      Map<PsiFile, Map<Object, List<PsiElement>>> byFile = myProjects.getOrDefault(project, Map.of()).get(indexKey);
      return byFile == null ? null : new LinkedHashMap<>(byFile);
    }
  }

  private static void collect(StubElement<?> stub, List<StubElement> result) {
    result.add(stub);
    for (StubElement child : stub.getChildrenStubs()) collect(child, result);
  }

  /** Whether the file is still there (a deleted file is out of the index) and in the scope. */
  private static boolean inScope(PsiFile file, GlobalSearchScope scope) {
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile != null && !virtualFile.isValid()) return false;
    return scope == null || virtualFile == null || scope.contains(virtualFile);
  }

  @SuppressWarnings("unchecked")
  public <Key, Psi extends PsiElement> Collection<Psi> get(@NotNull StubIndexKey<Key, Psi> indexKey, @NotNull Key key,
                                                          @NotNull Project project, GlobalSearchScope scope) {
    List<Psi> result = new ArrayList<>();
    Map<PsiFile, Map<Object, List<PsiElement>>> byFile = data(indexKey, project);
    if (byFile == null) return result;
    for (Map.Entry<PsiFile, Map<Object, List<PsiElement>>> entry : byFile.entrySet()) {
      if (!inScope(entry.getKey(), scope)) continue;
      List<PsiElement> elements = entry.getValue().get(key);
      if (elements != null) result.addAll((List<Psi>)elements);
    }
    return result;
  }

  public static <Key, Psi extends PsiElement> Collection<Psi> getElements(@NotNull StubIndexKey<Key, Psi> indexKey, @NotNull Key key,
                                                                       @NotNull Project project, GlobalSearchScope scope,
                                                                       @NotNull Class<Psi> requiredClass) {
    List<Psi> result = new ArrayList<>();
    for (Psi element : getInstance().get(indexKey, key, project, scope)) {
      if (requiredClass.isInstance(element)) result.add(element);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  public <K> Collection<K> getAllKeys(@NotNull StubIndexKey<K, ?> indexKey, @NotNull Project project) {
    Collection<K> result = new LinkedHashSet<>();
    Map<PsiFile, Map<Object, List<PsiElement>>> byFile = data(indexKey, project);
    if (byFile != null) {
      for (Map.Entry<PsiFile, Map<Object, List<PsiElement>>> entry : byFile.entrySet()) {
        if (inScope(entry.getKey(), null)) result.addAll((Collection<K>)entry.getValue().keySet());
      }
    }
    return result;
  }

  public <K> boolean processAllKeys(@NotNull StubIndexKey<K, ?> indexKey, @NotNull Project project, @NotNull Processor<? super K> processor) {
    for (K key : getAllKeys(indexKey, project)) {
      if (!processor.process(key)) return false;
    }
    return true;
  }

  public <Key, Psi extends PsiElement> boolean processElements(@NotNull StubIndexKey<Key, Psi> indexKey, @NotNull Key key,
                                                              @NotNull Project project, GlobalSearchScope scope,
                                                              @NotNull Class<Psi> requiredClass, @NotNull Processor<? super Psi> processor) {
    for (Psi element : getElements(indexKey, key, project, scope, requiredClass)) {
      if (!processor.process(element)) return false;
    }
    return true;
  }
}
