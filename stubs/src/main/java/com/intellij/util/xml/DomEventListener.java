// Stand-in for the IDE platform's DomEventListener: told of changes in DOM models.
package com.intellij.util.xml;

import com.intellij.util.xml.events.DomEvent;

public interface DomEventListener {
  void eventOccured(DomEvent event);
}
