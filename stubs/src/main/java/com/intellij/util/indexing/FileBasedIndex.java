// Stand-in for the IDE platform's FileBasedIndex: the host's store of file indexes, kept in memory. A file is indexed
// when it is handed to indexFile: the indexer of every fileBasedIndex entry that plugin.xml registers and whose input
// filter takes the file maps it to keys and values.
package com.intellij.util.indexing;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class FileBasedIndex {
  private static final FileBasedIndex INSTANCE = new FileBasedIndex();

  /** Index name, then the file, then the keys and values its indexer gave. */
  private final Map<ID<?, ?>, Map<VirtualFile, Map<?, ?>>> myData = new LinkedHashMap<>();
  private List<FileBasedIndexExtension<?, ?>> myExtensions;

  public static FileBasedIndex getInstance() {
    return INSTANCE;
  }

  /** The registered fileBasedIndex entries, created once. */
  private synchronized List<FileBasedIndexExtension<?, ?>> extensions() {
    if (myExtensions != null) return myExtensions;
    List<FileBasedIndexExtension<?, ?>> extensions = new ArrayList<>();
    ClassLoader loader = FileBasedIndex.class.getClassLoader();
    for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, "fileBasedIndex")) {
      try {
        java.lang.reflect.Constructor<?> constructor = Class.forName(entry.getAttribute("implementation"), true, loader).getDeclaredConstructor();
        constructor.setAccessible(true);
        extensions.add((FileBasedIndexExtension<?, ?>)constructor.newInstance());
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + entry.getAttribute("implementation"), e);
      }
    }
    myExtensions = extensions;
    return extensions;
  }

  /** The host opens another project: every indexed file is forgotten. */
  public synchronized void clear() {
    myData.clear();
  }

  /** (Re)indexes one file with every registered index that takes it, replacing what was known of it. */
  public synchronized void indexFile(@NotNull PsiFile psiFile) {
    VirtualFile file = psiFile.getVirtualFile();
    if (file == null) return;
    for (Map<VirtualFile, Map<?, ?>> byFile : myData.values()) byFile.remove(file);
    FileContent content = new Content(psiFile, file);
    for (FileBasedIndexExtension<?, ?> extension : extensions()) {
      InputFilter filter = extension.getInputFilter();
      if (filter != null && !filter.acceptInput(file)) continue;
      Map<?, ?> map = extension.getIndexer().map(content);
      if (map != null && !map.isEmpty()) myData.computeIfAbsent(extension.getName(), n -> new LinkedHashMap<>()).put(file, map);
    }
  }

  /** A file as an indexer sees it: its PSI and text. */
  private static final class Content extends UserDataHolderBase implements FileContent {
    private final PsiFile myPsiFile;
    private final VirtualFile myFile;

    Content(PsiFile psiFile, VirtualFile file) {
      myPsiFile = psiFile;
      myFile = file;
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
      return myPsiFile.getText().getBytes(myFile.getCharset());
    }

    @Override
    public CharSequence getContentAsText() {
      return myPsiFile.getText();
    }

    @Override
    public Project getProject() {
      return myPsiFile.getProject();
    }

    @Override
    public PsiFile getPsiFile() {
      return myPsiFile;
    }
  }

  /** The files with their entries of one index, those in the scope (all without one). */
  @SuppressWarnings("unchecked")
  private synchronized <K, V> Map<VirtualFile, Map<K, V>> entries(ID<K, V> indexId, GlobalSearchScope scope) {
    Map<VirtualFile, Map<K, V>> result = new LinkedHashMap<>();
    Map<VirtualFile, Map<?, ?>> byFile = myData.get(indexId);
    if (byFile == null) return result;
    byFile.forEach((file, map) -> {
      if (scope == null || scope.contains(file)) result.put(file, (Map<K, V>)map);
    });
    return result;
  }

  public <K, V> List<V> getValues(ID<K, V> indexId, K dataKey, GlobalSearchScope filter) {
    List<V> result = new ArrayList<>();
    for (Map<K, V> map : entries(indexId, filter).values()) {
      if (map.containsKey(dataKey)) result.add(map.get(dataKey));
    }
    return result;
  }

  public <K, V> Collection<VirtualFile> getContainingFiles(ID<K, V> indexId, K dataKey, GlobalSearchScope filter) {
    List<VirtualFile> result = new ArrayList<>();
    entries(indexId, filter).forEach((file, map) -> {
      if (map.containsKey(dataKey)) result.add(file);
    });
    return result;
  }

  public <K> Collection<K> getAllKeys(ID<K, ?> indexId, Project project) {
    Collection<K> result = new LinkedHashSet<>();
    for (Map<K, ?> map : entries(indexId, null).values()) result.addAll(map.keySet());
    return result;
  }

  public <K> boolean processAllKeys(ID<K, ?> indexId, Processor<? super K> processor, Project project) {
    for (K key : getAllKeys(indexId, project)) {
      if (!processor.process(key)) return false;
    }
    return true;
  }

  public <K> boolean processAllKeys(ID<K, ?> indexId, Processor<? super K> processor, GlobalSearchScope scope, Object idFilter) {
    Collection<K> keys = new LinkedHashSet<>();
    for (Map<K, ?> map : entries(indexId, scope).values()) keys.addAll(map.keySet());
    for (K key : keys) {
      if (!processor.process(key)) return false;
    }
    return true;
  }

  public <K, V> boolean processValues(ID<K, V> indexId, K dataKey, VirtualFile inFile, ValueProcessor<? super V> processor,
                                      GlobalSearchScope filter) {
    for (Map.Entry<VirtualFile, Map<K, V>> entry : entries(indexId, filter).entrySet()) {
      if (inFile != null && !inFile.equals(entry.getKey()) || !entry.getValue().containsKey(dataKey)) continue;
      if (!processor.process(entry.getKey(), entry.getValue().get(dataKey))) return false;
    }
    return true;
  }

  public void requestRebuild(ID<?, ?> indexId) {
  }

  public void requestReindex(VirtualFile file) {
  }

  @FunctionalInterface
  public interface InputFilter {
    boolean acceptInput(VirtualFile file);
  }

  @FunctionalInterface
  public interface ValueProcessor<V> {
    boolean process(VirtualFile file, V value);
  }
}
