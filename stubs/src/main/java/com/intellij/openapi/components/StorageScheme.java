// Stand-in for the IDE platform's StorageScheme: whether a project keeps its settings in one file or a directory.
package com.intellij.openapi.components;

public enum StorageScheme {
  DEFAULT, DIRECTORY_BASED
}
