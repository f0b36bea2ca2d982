// Stand-in for the IDE platform's FileTypeRegistry: finds the file type of a file name among the registered types:
// those registered by code and, as the IDE does, those that plug-ins name under <fileType> and <fileTypeFactory> in
// their META-INF/plugin.xml, then the user's own associations, kept where the IDE keeps them (options/filetypes.xml in the
// host's settings folder: <mapping ext=".." type=".."/> or <mapping pattern=".." type=".."/> under the FileTypeManager
// component's <extensionMap>).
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

  private boolean myPluginTypesRead;

  FileTypeRegistry() {
  }

  /** Registers once the file types that the plug-ins on the class path name in their descriptors. */
  private synchronized void readPluginTypes() {
    if (myPluginTypesRead) return;
    myPluginTypesRead = true;
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) loader = FileTypeRegistry.class.getClassLoader();
    try {
      for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, "fileType")) {
        Class<?> aClass = Class.forName(entry.getAttribute("implementationClass"), true, loader);
        String field = entry.getAttribute("fieldName");
        FileType type = (FileType)(field.isEmpty() ? aClass.getDeclaredConstructor().newInstance() : aClass.getField(field).get(null));
        List<FileNameMatcher> matchers = extensionMatchers(entry.getAttribute("extensions"));
        for (String name : entry.getAttribute("fileNames").split(";")) {
          if (!name.isBlank()) matchers.add(new ExactFileNameMatcher(name.trim()));
        }
        registerFileType(type, matchers.toArray(new FileNameMatcher[0]));
      }
      for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, "fileTypeFactory")) {
        FileTypeFactory factory =
          (FileTypeFactory)Class.forName(entry.getAttribute("implementation"), true, loader).getDeclaredConstructor().newInstance();
        factory.createFileTypes(new FileTypeConsumer() {
          @Override
          public void consume(@NotNull FileType fileType, @NotNull String extensions) {
            registerFileType(fileType, extensionMatchers(extensions).toArray(new FileNameMatcher[0]));
          }

          @Override
          public void consume(@NotNull FileType fileType, FileNameMatcher @NotNull ... matchers) {
            registerFileType(fileType, matchers);
          }

          @Override
          public @Nullable FileType getStandardFileTypeByName(@NotNull String typeName) {
            return findFileTypeByName(typeName);
          }
        });
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot register the file types of the plug-ins", e);
    }
    readUserAssociations();
  }

  /** The user's associations (an extension, "*.ext" or a whole file name), each in place of what that name was associated with. */
  private void readUserAssociations() {
    java.io.File stored = new java.io.File(com.intellij.openapi.application.PathManager.getConfigPath(), "options/filetypes.xml");
    if (!stored.isFile()) return;
    try {
      for (Object component : new org.jdom.input.SAXBuilder().build(stored).getRootElement().getChildren("component")) {
        org.jdom.Element map = ((org.jdom.Element)component).getChild("extensionMap");
        if (map == null || !"FileTypeManager".equals(((org.jdom.Element)component).getAttributeValue("name"))) continue;
        for (Object child : map.getChildren("mapping")) {
          org.jdom.Element mapping = (org.jdom.Element)child;
          FileType type = findFileTypeByName(String.valueOf(mapping.getAttributeValue("type")));
          String ext = mapping.getAttributeValue("ext"), pattern = String.valueOf(mapping.getAttributeValue("pattern"));
          FileNameMatcher matcher = ext != null ? new ExtensionFileNameMatcher(ext)
                                    : pattern.startsWith("*.") ? new ExtensionFileNameMatcher(pattern.substring(2))
                                    : new ExactFileNameMatcher(pattern);
          if (type == null) continue;
          for (List<FileNameMatcher> matchers : myTypes.values()) matchers.remove(matcher);
          registerFileType(type, matcher);
        }
      }
    }
    catch (org.jdom.JDOMException | IOException e) {
      throw new IllegalStateException("Cannot read " + stored, e);
    }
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

  /** Matchers for extensions separated by FileTypeConsumer.EXTENSION_DELIMITER. */
  private static List<FileNameMatcher> extensionMatchers(@NotNull String extensions) {
    List<FileNameMatcher> matchers = new ArrayList<>();
    for (String extension : extensions.split(FileTypeConsumer.EXTENSION_DELIMITER)) {
      if (!extension.isBlank()) matchers.add(new ExtensionFileNameMatcher(extension.trim()));
    }
    return matchers;
  }

  @NotNull
  public synchronized FileType[] getRegisteredFileTypes() {
    readPluginTypes();
    return myTypes.keySet().toArray(FileType.EMPTY_ARRAY);
  }

  @NotNull
  public synchronized FileType getFileTypeByFileName(@NotNull CharSequence fileName) {
    readPluginTypes();
    // Where several match (a.blade.php), the most specific matcher wins: a whole name, then the longest extension.
    FileType best = UnknownFileType.INSTANCE;
    int bestLength = -1;
    for (Map.Entry<FileType, List<FileNameMatcher>> entry : myTypes.entrySet()) {
      for (FileNameMatcher matcher : entry.getValue()) {
        if (!matcher.acceptsCharSequence(fileName)) continue;
        int length = matcher instanceof ExactFileNameMatcher ? Integer.MAX_VALUE : matcher.getPresentableString().length();
        if (length > bestLength) {
          best = entry.getKey();
          bestLength = length;
        }
      }
    }
    return best;
  }

  @NotNull
  public FileType getFileTypeByExtension(@NotNull String extension) {
    return getFileTypeByFileName("a." + extension);
  }

  @NotNull
  public synchronized List<FileNameMatcher> getAssociations(@NotNull FileType type) {
    readPluginTypes();
    List<FileNameMatcher> list = myTypes.get(type);
    return list == null ? new ArrayList<>() : new ArrayList<>(list);
  }

  @Nullable
  public synchronized FileType findFileTypeByName(@NotNull String name) {
    readPluginTypes();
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

  /** As in the IDE, a scratch file (in the IDE's scratch folder) is of the scratch file type too. */
  public boolean isFileOfType(@NotNull VirtualFile file, @NotNull FileType type) {
    if (type == com.intellij.ide.scratch.ScratchFileType.INSTANCE) return com.intellij.ide.scratch.ScratchUtil.isScratch(file);
    return getFileTypeByFile(file) == type;
  }
}
