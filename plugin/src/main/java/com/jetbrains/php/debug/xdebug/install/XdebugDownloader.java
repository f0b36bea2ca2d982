package com.jetbrains.php.debug.xdebug.install;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fetches the Xdebug sources for a PHP interpreter and knows where the built extension goes: the
 * install scripts of XdebugUtils build it next to the downloaded archive, copy xdebug.so to the
 * extension directory and add the zend_extension line to the interpreter's ini file.
 */
public class XdebugDownloader {
  /**
   * The downloaded source archive; null until the download has finished.
   */
  @Nullable VirtualFile myDownloadedFile;
  /**
   * The path of the php executable; php-config is looked up beside it.
   */
  final @NotNull String myPhpHomePath;
  private final @NotNull String myDirectory;
  private final @NotNull String myPhpiniPath;

  public XdebugDownloader(@NotNull String phpHomePath, @NotNull String extensionDirectory, @NotNull String phpiniPath) {
    myPhpHomePath = phpHomePath;
    myDirectory = extensionDirectory;
    myPhpiniPath = phpiniPath;
  }

  /**
   * The interpreter's extension directory, where xdebug.so is copied.
   */
  public @NotNull String getDirectory() {
    return myDirectory;
  }

  /**
   * The ini file that loads the extension.
   */
  public @NotNull String getPhpiniPath() {
    return myPhpiniPath;
  }

  /**
   * The line that loads the copied extension.
   */
  public @NotNull String getPhpIniLine() {
    return "zend_extension=" + myDirectory + "/xdebug.so";
  }
}
