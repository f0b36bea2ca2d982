package com.jetbrains.php.phpunit;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

/**
 * Where a test location link points: the test class, the test method (with its data set, if any)
 * and the local file.
 */
public class LocationInfo {
  private final String myClassName;
  private final @Nullable String myMethodName;
  private final @Nullable VirtualFile myFile;

  public LocationInfo(String className, @Nullable String methodName, @Nullable VirtualFile file) {
    myClassName = className;
    myMethodName = methodName;
    myFile = file;
  }

  public String getClassName() {
    return myClassName;
  }

  public @Nullable String getMethodName() {
    return myMethodName;
  }

  public @Nullable VirtualFile getFile() {
    return myFile;
  }
}
