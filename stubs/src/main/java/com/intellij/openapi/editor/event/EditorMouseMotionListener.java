// Stand-in for the IDE platform's EditorMouseMotionListener: told of mouse moves in an editor (none happen here).
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface EditorMouseMotionListener extends EventListener {
  default void mouseMoved(EditorMouseEvent event) {
  }
}
