// Stand-in for the IDE platform's FileStatus: whether something was added, deleted or changed against a base version.
package com.intellij.openapi.vcs;

public final class FileStatus {
  public static final FileStatus NOT_CHANGED = new FileStatus("NOT_CHANGED");
  public static final FileStatus ADDED = new FileStatus("ADDED");
  public static final FileStatus DELETED = new FileStatus("DELETED");
  public static final FileStatus MODIFIED = new FileStatus("MODIFIED");

  private final String myId;

  private FileStatus(String id) {
    myId = id;
  }

  public String getId() {
    return myId;
  }

  @Override
  public String toString() {
    return myId;
  }
}
