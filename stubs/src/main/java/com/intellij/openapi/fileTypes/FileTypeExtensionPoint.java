// Stand-in for the IDE platform's FileTypeExtensionPoint: an extension registered for one file type by name.
package com.intellij.openapi.fileTypes;

public class FileTypeExtensionPoint<T> {
  /** The name of the file type the extension serves. */
  public String filetype;
  public String implementationClass;
  private T myInstance;

  public FileTypeExtensionPoint() {
  }

  public FileTypeExtensionPoint(String filetype, T instance) {
    this.filetype = filetype;
    myInstance = instance;
  }

  public T getInstance() {
    return myInstance;
  }
}
