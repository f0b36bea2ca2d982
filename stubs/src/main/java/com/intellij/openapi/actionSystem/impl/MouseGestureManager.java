// Stand-in for the IDE platform's MouseGestureManager: trackpad gestures; there is no trackpad here.
package com.intellij.openapi.actionSystem.impl;

public class MouseGestureManager {
  private static final MouseGestureManager INSTANCE = new MouseGestureManager();

  public static MouseGestureManager getInstance() {
    return INSTANCE;
  }

  public boolean hasTrackpad() {
    return false;
  }
}
