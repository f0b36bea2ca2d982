// Stand-in for the database plug-in's BasicIdentifiedElement: an element with a server-side object id.
package com.intellij.database.model.basic;

public interface BasicIdentifiedElement extends BasicNamedElement {
  long getObjectId();
}
