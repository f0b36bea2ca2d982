// Stand-in for the IDE platform's FileTypeEditorHighlighterProviders: the editor highlighter providers joined to each file type.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FileTypeEditorHighlighterProviders {
  public static final FileTypeEditorHighlighterProviders INSTANCE = new FileTypeEditorHighlighterProviders();

  private final Map<FileType, List<EditorHighlighterProvider>> myProviders = new ConcurrentHashMap<>();

  private FileTypeEditorHighlighterProviders() {
  }

  public void addExplicitExtension(@NotNull FileType key, @NotNull EditorHighlighterProvider provider) {
    myProviders.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(provider);
  }

  public void removeExplicitExtension(@NotNull FileType key, @NotNull EditorHighlighterProvider provider) {
    List<EditorHighlighterProvider> list = myProviders.get(key);
    if (list != null) list.remove(provider);
  }

  /**
   * Only providers added through addExplicitExtension come back here, while the platform also
   * returns those that plug-ins register for the file type.
   */
  @NotNull
  public List<EditorHighlighterProvider> forKey(@NotNull FileType key) {
    List<EditorHighlighterProvider> list = myProviders.get(key);
    return list == null ? new ArrayList<>() : new ArrayList<>(list);
  }
}
