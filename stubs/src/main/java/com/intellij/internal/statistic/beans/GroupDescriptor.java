// Stand-in for the IDE platform's GroupDescriptor: names a group of usage statistics.
package com.intellij.internal.statistic.beans;

import org.jetbrains.annotations.NotNull;

public final class GroupDescriptor {
  private final String myId;
  private final double myPriority;

  private GroupDescriptor(@NotNull String id, double priority) {
    myId = id;
    myPriority = priority;
  }

  public static @NotNull GroupDescriptor create(@NotNull String id, double priority) {
    return new GroupDescriptor(id, priority);
  }

  /** A group of the default priority. */
  public static @NotNull GroupDescriptor create(@NotNull String id) {
    return create(id, 0);
  }

  public @NotNull String getId() {
    return myId;
  }
}
