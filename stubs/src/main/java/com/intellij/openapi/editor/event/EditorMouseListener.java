// Stand-in for the IDE platform's EditorMouseListener: told of mouse clicks in an editor (none happen here).
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface EditorMouseListener extends EventListener {
  default void mouseClicked(EditorMouseEvent event) {
  }
}
