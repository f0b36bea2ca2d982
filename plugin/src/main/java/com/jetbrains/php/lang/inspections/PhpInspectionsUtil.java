/*
 * Builds a small panel holding a hyperlink that opens a given settings page. Clicking the link
 * reads the focused data context asynchronously. If the click happens inside an open Settings
 * dialog, the existing configurable of the given class is found and selected there. Otherwise a
 * new configurable is built from the project and opened in its own editor. The optional consumer
 * lets the caller adjust the configurable in either case.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ex.Settings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.BorderLayout;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInspectionsUtil {
  public static <T extends Configurable> JPanel createPanelWithSettingsLink(
    @NotNull @NlsContexts.LinkLabel String linkText,
    @NotNull Class<T> configurableClass,
    @NotNull Function<Project, T> configurableConstructor) {
    // Convenience overload that passes no consumer.
    return createPanelWithSettingsLink(linkText, configurableClass, configurableConstructor, null);
  }

  public static <T extends Configurable> JPanel createPanelWithSettingsLink(
    @NotNull @NlsContexts.LinkLabel String linkText,
    @NotNull Class<T> configurableClass,
    @NotNull Function<Project, T> configurableConstructor,
    @Nullable Consumer<T> consumer) {
    HyperlinkLabel settingsLink = new HyperlinkLabel(linkText);
    settingsLink.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        DataManager.getInstance()
          .getDataContextFromFocusAsync()
          .onSuccess(dataContext -> {
            // A non-null Settings means the link sits inside an open Settings dialog, so the page
            // is switched in place instead of opening a second editor.
            Settings settings = Settings.KEY.getData(dataContext);
            if (settings != null) {
              T configurable = settings.find(configurableClass);
              // The consumer runs only after selection completes, so it acts on the page once it
              // is shown.
              settings.select(configurable).doWhenDone(() -> {
                if (consumer != null) {
                  consumer.accept(configurable);
                }
              });
            }
            else {
              // Here the consumer runs before editConfigurable, so its changes are in place when
              // the editor opens. Without a project in the context the click does nothing.
              Project project = dataContext.getData(CommonDataKeys.PROJECT);
              if (project != null) {
                T configurable = configurableConstructor.apply(project);
                if (consumer != null) {
                  consumer.accept(configurable);
                }
                PhpUiUtil.editConfigurable(project, configurable);
              }
            }
          });
      }
    });

    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    // The 5-pixel top border separates the link from the components placed above it.
    panel.setBorder(JBUI.Borders.emptyTop(5));
    panel.add(settingsLink, BorderLayout.NORTH);
    return panel;
  }
}
