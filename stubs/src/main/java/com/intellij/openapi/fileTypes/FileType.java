// Stand-in for the IDE platform's FileType: a kind of file and its default extension.
package com.intellij.openapi.fileTypes;

public interface FileType {
  String getName();

  String getDefaultExtension();
}
