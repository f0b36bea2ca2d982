// Stand-in for the IDE platform's LiveTemplateLookupElement: a completion item that expands a live template.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.lookup.AutoCompletionPolicy;
import com.intellij.codeInsight.lookup.LookupElement;

public abstract class LiveTemplateLookupElement extends LookupElement {
  private final String myLookupString;
  private final boolean mySudden;

  protected LiveTemplateLookupElement(String lookupString, boolean sudden) {
    myLookupString = lookupString;
    mySudden = sudden;
  }

  @Override
  public String getLookupString() {
    return myLookupString;
  }

  // An item offered on an explicit request is never inserted without the user choosing it.
  public AutoCompletionPolicy getAutoCompletionPolicy() {
    return mySudden ? AutoCompletionPolicy.NEVER_AUTOCOMPLETE : AutoCompletionPolicy.SETTINGS_DEPENDENT;
  }

  public boolean isWorthShowingInAutoPopup() {
    return !mySudden;
  }
}
