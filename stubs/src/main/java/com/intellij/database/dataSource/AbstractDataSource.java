// Stand-in for the database plug-in's AbstractDataSource: a named data source with its id, group and comment.
package com.intellij.database.dataSource;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractDataSource {
  private String myName = "";
  private String myUniqueId = UUID.randomUUID().toString();
  private String myGroupName;
  private String myComment;
  private final AtomicLong myModificationCount = new AtomicLong();

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public String getUniqueId() {
    return myUniqueId;
  }

  public void setUniqueId(String uniqueId) {
    myUniqueId = uniqueId == null ? UUID.randomUUID().toString() : uniqueId;
  }

  public String getGroupName() {
    return myGroupName;
  }

  public void setGroupName(String groupName) {
    myGroupName = groupName;
  }

  public String getComment() {
    return myComment;
  }

  public void setComment(String comment) {
    myComment = comment;
  }

  public long getModificationCount() {
    return myModificationCount.get();
  }

  public void incModificationCount() {
    myModificationCount.incrementAndGet();
  }

  public void init() {
  }

  @Override
  public String toString() {
    return myName;
  }
}
