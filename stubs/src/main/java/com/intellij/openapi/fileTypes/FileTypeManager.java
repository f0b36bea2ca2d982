// Stand-in for the IDE platform's FileTypeManager: the registry of file types that factories fill through a consumer.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileTypeManager extends FileTypeRegistry {
  FileTypeManager() {
    registerFileType(PlainTextFileType.INSTANCE, new ExtensionFileNameMatcher("txt"));
  }

  @NotNull
  public static FileTypeManager getInstance() {
    return (FileTypeManager)FileTypeRegistry.getInstance();
  }

  /** Runs a factory against this registry. */
  public void registerFactory(@NotNull FileTypeFactory factory) {
    factory.createFileTypes(new FileTypeConsumer() {
      @Override
      public void consume(@NotNull FileType fileType, @NotNull String extensions) {
        for (String ext : extensions.split(EXTENSION_DELIMITER)) {
          if (!ext.isEmpty()) registerFileType(fileType, new ExtensionFileNameMatcher(ext.trim()));
        }
        if (extensions.isEmpty()) registerFileType(fileType);
      }

      @Override
      public void consume(@NotNull FileType fileType, FileNameMatcher @NotNull ... matchers) {
        registerFileType(fileType, matchers);
      }

      @Nullable
      @Override
      public FileType getStandardFileTypeByName(@NotNull String name) {
        // Looks among every type registered so far, plug-in types included, where the IDE's
        // consumer answers only with its standard built-in types.
        return findFileTypeByName(name);
      }
    });
  }
}
