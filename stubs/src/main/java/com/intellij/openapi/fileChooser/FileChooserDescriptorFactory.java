// Stand-in for the IDE platform's FileChooserDescriptorFactory: common file chooser descriptors.
package com.intellij.openapi.fileChooser;

public final class FileChooserDescriptorFactory {
  private FileChooserDescriptorFactory() {
  }

  public static FileChooserDescriptor createMultipleFilesNoJarsDescriptor() {
    return new FileChooserDescriptor();
  }

  public static FileChooserDescriptor createSingleFileNoJarsDescriptor() {
    return new FileChooserDescriptor();
  }

  public static FileChooserDescriptor createSingleFileDescriptor() {
    return new FileChooserDescriptor();
  }

  public static FileChooserDescriptor createSingleFileOrFolderDescriptor() {
    return new FileChooserDescriptor();
  }

  public static FileChooserDescriptor createSingleFolderDescriptor() {
    // This stub's descriptor chooses files, not folders, unlike the platform's folder descriptor.
    return new FileChooserDescriptor();
  }

  public static FileChooserDescriptor createSingleLocalFileDescriptor() {
    return new FileChooserDescriptor(true, false);
  }

  public static FileChooserDescriptor createMultipleFoldersDescriptor() {
    return new FileChooserDescriptor(false, true, false, false, false, true);
  }

  public static FileChooserDescriptor multiDirs() {
    return new FileChooserDescriptor(false, true);
  }

  /** A descriptor for one file with the given extension. */
  public static FileChooserDescriptor createSingleFileDescriptor(String extension) {
    // The extension is ignored here, unlike the platform, which accepts only files that have it.
    return new FileChooserDescriptor(true, false);
  }
}
