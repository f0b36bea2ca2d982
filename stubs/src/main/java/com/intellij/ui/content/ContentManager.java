// Stand-in for the IDE platform's ContentManager: the tabs of a tool window.
package com.intellij.ui.content;

import java.util.ArrayList;
import java.util.List;

public class ContentManager {
  private final List<Content> myContents = new ArrayList<>();

  public void addContent(Content content) {
    // Listeners aren't told of the new tab, unlike the platform's manager.
    myContents.add(content);
  }

  public Content[] getContents() {
    return myContents.toArray(new Content[0]);
  }

  private Content mySelected;

  public void setSelectedContent(Content content) {
    mySelected = content;
  }

  public Content getSelectedContent() {
    return mySelected;
  }

  public ContentFactory getFactory() {
    return ContentFactory.getInstance();
  }
}
