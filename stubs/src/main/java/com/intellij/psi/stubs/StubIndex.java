// Stand-in for the IDE platform's StubIndex: the stub indexes, kept in memory. A file is indexed when it is
// handed to indexFile: its stub tree is built and every stub's element type reports the keys it is found
// under; the elements are the file's own PSI.
package com.intellij.psi.stubs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.StubBuilder;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class StubIndex {
  private static final StubIndex INSTANCE = new StubIndex();

  /** Index key, then the file, then a key value, then the elements found under it. */
  private final Map<StubIndexKey<?, ?>, Map<PsiFile, Map<Object, List<PsiElement>>>> myData = new LinkedHashMap<>();

  public static StubIndex getInstance() {
    return INSTANCE;
  }

  /** The host opens another project: every indexed file is forgotten. */
  public synchronized void clear() {
    myData.clear();
  }

  /** (Re)indexes one file, replacing what was known of it. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public synchronized void indexFile(@NotNull PsiFile file) {
    for (Map<PsiFile, Map<Object, List<PsiElement>>> byFile : myData.values()) byFile.remove(file);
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
          myData.computeIfAbsent(indexKey, k -> new LinkedHashMap<>())
            .computeIfAbsent(file, f -> new LinkedHashMap<>())
            .computeIfAbsent(value, v -> new ArrayList<>())
            .add(psi);
        }
      });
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
  public synchronized <Key, Psi extends PsiElement> Collection<Psi> get(@NotNull StubIndexKey<Key, Psi> indexKey, @NotNull Key key,
                                                                     @NotNull Project project, GlobalSearchScope scope) {
    List<Psi> result = new ArrayList<>();
    Map<PsiFile, Map<Object, List<PsiElement>>> byFile = myData.get(indexKey);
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
  public synchronized <K> Collection<K> getAllKeys(@NotNull StubIndexKey<K, ?> indexKey, @NotNull Project project) {
    Collection<K> result = new LinkedHashSet<>();
    Map<PsiFile, Map<Object, List<PsiElement>>> byFile = myData.get(indexKey);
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
