// Stand-in for the IDE platform's RunnerLayoutUi: the tabbed layout of a run or debug tool window; nothing is shown here.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public interface RunnerLayoutUi {
  Content createContent(String contentId, JComponent component, String displayName, Icon icon, JComponent toFocus);

  JComponent getComponent();

  class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory getInstance(Project project) {
      return INSTANCE;
    }

    public RunnerLayoutUi create(String runnerId, String runnerTitle, String sessionName, Disposable parent) {
      JPanel panel = new JPanel();
      return new RunnerLayoutUi() {
        @Override
        public Content createContent(String contentId, JComponent component, String displayName, Icon icon, JComponent toFocus) {
          return ContentFactory.getInstance().createContent(component, displayName, false);
        }

        @Override
        public JComponent getComponent() {
          return panel;
        }
      };
    }
  }

  /** Places the tab in the layout; nothing is laid out without a UI. */
  default Content addContent(Content content, int defaultTabId, com.intellij.execution.ui.layout.PlaceInGrid defaultPlace, boolean defaultIsMinimized) {
    return content;
  }
}
