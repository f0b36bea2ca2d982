// Stand-in for the IDE platform's FileTypeRegistry: finds the file type of a file name among the registered types.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.intellij.openapi.util.io.ByteSequence;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileTypeRegistry {
  /** Tells the type of a file from its first bytes, where its name does not tell it. */
  public interface FileTypeDetector {
    @Nullable
    FileType detect(@NotNull VirtualFile file, @NotNull ByteSequence firstBytes, @Nullable CharSequence firstCharsIfText);
  }

  private static final FileTypeRegistry ourInstance = new FileTypeManager();

  /** Each registered type with its name matchers, in the order they were registered. */
  private final Map<FileType, List<FileNameMatcher>> myTypes = new LinkedHashMap<>();
  private final List<FileTypeDetector> myDetectors = new CopyOnWriteArrayList<>();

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

  public void registerDetector(@NotNull FileTypeDetector detector) {
    myDetectors.add(detector);
  }

  /** The type by the file's name, or else by what a detector reads from its first bytes. */
  @NotNull
  public FileType getFileTypeByFile(@NotNull VirtualFile file) {
    FileType byName = getFileTypeByFileName(file.getName());
    if (byName != UnknownFileType.INSTANCE || file.isDirectory() || myDetectors.isEmpty()) return byName;
    byte[] bytes;
    try {
      bytes = file.contentsToByteArray();
    }
    catch (IOException e) {
      return byName;
    }
    byte[] first = Arrays.copyOf(bytes, Math.min(bytes.length, 1024));
    ByteSequence sequence = new ByteSequence() {
      @Override
      public int length() {
        return first.length;
      }

      @Override
      public byte byteAt(int index) {
        return first[index];
      }

      @Override
      public byte[] toBytes() {
        return first.clone();
      }
    };
    CharSequence text = new String(first, StandardCharsets.UTF_8);
    for (FileTypeDetector detector : myDetectors) {
      FileType type = detector.detect(file, sequence, text);
      if (type != null) return type;
    }
    return byName;
  }

  public boolean isFileOfType(@NotNull VirtualFile file, @NotNull FileType type) {
    return getFileTypeByFile(file) == type;
  }
}
