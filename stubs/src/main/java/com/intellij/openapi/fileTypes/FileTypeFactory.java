// Stand-in for the IDE platform's FileTypeFactory: an extension that registers file types with a consumer.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public abstract class FileTypeFactory {
  public abstract void createFileTypes(@NotNull FileTypeConsumer consumer);
}
