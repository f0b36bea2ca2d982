// Stand-in for the IDE platform's FileStatus: how a file or element changed against version control.
package com.intellij.openapi.vcs;

public final class FileStatus {
  public static final FileStatus NOT_CHANGED = new FileStatus("NOT_CHANGED", "Up to date");
  public static final FileStatus ADDED = new FileStatus("ADDED", "Added");
  public static final FileStatus DELETED = new FileStatus("DELETED", "Deleted");
  public static final FileStatus MODIFIED = new FileStatus("MODIFIED", "Modified");

  private final String myId;
  private final String myText;

  private FileStatus(String id, String text) {
    myId = id;
    myText = text;
  }

  public String getId() {
    return myId;
  }

  public String getText() {
    return myText;
  }

  @Override
  public String toString() {
    return myId;
  }
}
