// Stand-in for the IDE platform's FileTypeRegistry: finds the file type of a file name among the registered types.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileTypeRegistry {
  private static final FileTypeRegistry ourInstance = new FileTypeManager();

  /** Each registered type with its name matchers, in the order they were registered. */
  private final Map<FileType, List<FileNameMatcher>> myTypes = new LinkedHashMap<>();

  FileTypeRegistry() {
  }

  @NotNull
  public static FileTypeRegistry getInstance() {
    return ourInstance;
  }

  public synchronized void registerFileType(@NotNull FileType type, FileNameMatcher @NotNull ... matchers) {
    List<FileNameMatcher> list = myTypes.computeIfAbsent(type, t -> new ArrayList<>());
    for (FileNameMatcher matcher : matchers) {
      if (!list.contains(matcher)) list.add(matcher);
    }
  }

  @NotNull
  public synchronized FileType[] getRegisteredFileTypes() {
    return myTypes.keySet().toArray(FileType.EMPTY_ARRAY);
  }

  @NotNull
  public synchronized FileType getFileTypeByFileName(@NotNull CharSequence fileName) {
    for (Map.Entry<FileType, List<FileNameMatcher>> entry : myTypes.entrySet()) {
      for (FileNameMatcher matcher : entry.getValue()) {
        if (matcher.acceptsCharSequence(fileName)) return entry.getKey();
      }
    }
    return UnknownFileType.INSTANCE;
  }

  @NotNull
  public FileType getFileTypeByExtension(@NotNull String extension) {
    return getFileTypeByFileName("a." + extension);
  }

  @NotNull
  public synchronized List<FileNameMatcher> getAssociations(@NotNull FileType type) {
    List<FileNameMatcher> list = myTypes.get(type);
    return list == null ? new ArrayList<>() : new ArrayList<>(list);
  }

  @Nullable
  public synchronized FileType findFileTypeByName(@NotNull String name) {
    for (FileType type : myTypes.keySet()) {
      if (type.getName().equals(name)) return type;
    }
    return null;
  }

  public boolean isFileOfType(@NotNull CharSequence fileName, @NotNull FileType type) {
    return getFileTypeByFileName(fileName) == type;
  }
}
