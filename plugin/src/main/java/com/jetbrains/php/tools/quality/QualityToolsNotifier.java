package com.jetbrains.php.tools.quality;

import org.jetbrains.annotations.NotNull;

/**
 * Whether quality tool error notifications are shown in this session; the user can mute them until the IDE restarts.
 */
public final class QualityToolsNotifier {
  public enum Status {
    ACTIVE, MUTED
  }

  private static final QualityToolsNotifier INSTANCE = new QualityToolsNotifier();

  private volatile Status myStatus = Status.ACTIVE;

  public static QualityToolsNotifier getInstance() {
    return INSTANCE;
  }

  @NotNull
  public Status getStatus() {
    return myStatus;
  }

  public void setStatus(@NotNull Status status) {
    myStatus = status;
  }
}
