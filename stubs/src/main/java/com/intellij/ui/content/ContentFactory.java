// Stand-in for the IDE platform's ContentFactory: makes tool window tabs.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public class ContentFactory {
  private static final ContentFactory INSTANCE = new ContentFactory();

  public static ContentFactory getInstance() {
    return INSTANCE;
  }

  public Content createContent(JComponent component, String displayName, boolean isLockable) {
    return new Content() {
      @Override
      public JComponent getComponent() {
        return component;
      }

      // Drops the disposer, whereas platform content disposes it when its tab closes.
      @Override
      public void setDisposer(Disposable disposer) {
      }

      @Override
      public String getDisplayName() {
        return displayName;
      }
    };
  }
}
