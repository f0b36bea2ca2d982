// Stand-in for the database plug-in's BasicSourceAware: an object defined by source text (view, routine, trigger).
package com.intellij.database.model.basic;

import com.intellij.database.scripting.CompositeText;

public interface BasicSourceAware extends BasicNamedElement {
  default CompositeText getSourceText() { return null; }
}
