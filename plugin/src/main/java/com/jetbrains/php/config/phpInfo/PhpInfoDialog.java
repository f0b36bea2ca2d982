/*
 * Shows a PhpInfo as a read-only HTML report in a non-modal dialog that has only an OK button.
 * init turns the data into one HTML string via toHtml and loads it into an editor pane, and
 * createCenterPanel wraps that pane in a scroll pane. The static show methods build the dialog for
 * a project or a parent component and display it on the Swing event thread.
 * createNotificationListener opens the same dialog when a notification hyperlink is clicked.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.util.ui.UIUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.jetbrains.annotations.NotNull;

public class PhpInfoDialog extends DialogWrapper {

  private final JEditorPane myPhpInfoEditorPane = new JEditorPane();
  @NotNull
  private final PhpInfo myPhpInfo;

  /**
   * myPhpInfo must be assigned before init runs, because init renders it. The editor pane already
   * exists by then, since field initializers run before the constructor body.
   */
  public PhpInfoDialog(@NotNull Project project, @NotNull PhpInfo phpInfo) {
    super(project, false);
    myPhpInfo = phpInfo;
    init();
  }

  public PhpInfoDialog(@NotNull JComponent parent, @NotNull PhpInfo phpInfo) {
    super(parent, false);
    myPhpInfo = phpInfo;
    init();
  }

  @Override
  protected void init() {
    // super.init builds the dialog UI and calls createCenterPanel, which wraps the pane created
    // earlier, and the HTML content is loaded into that pane afterwards.
    super.init();
    setTitle("PHP Information");
    setModal(false);

    myPhpInfoEditorPane.setEditable(false);
    myPhpInfoEditorPane.setEditorKit(new HTMLEditorKit());
    myPhpInfoEditorPane.setDocument(new HTMLDocument());
    // A read failure is ignored, so the dialog still opens with whatever the pane holds.
    try {
      myPhpInfoEditorPane.read(new StringReader(toHtml(myPhpInfo)), null);
    } catch (IOException ignored) {
    }
  }

  @NotNull
  private static String toHtml(@NotNull PhpInfo phpInfo) {
    StringBuilder htmlBuilder = new StringBuilder();

    htmlBuilder.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\n" +
                       "    \"http://www.w3.org/TR/html4/loose.dtd\">");
    htmlBuilder.append("<html><body>");

    htmlBuilder.append("<h2><b> PHP version: </b>").append(phpInfo.getVersion()).append("</h2>");
    if (StringUtil.isNotEmpty(phpInfo.getCliPath())) {
      htmlBuilder.append("<b>PHP CLI: </b>").append(phpInfo.getCliPath()).append("<br/>");
    }
    htmlBuilder.append("<b>PHP CGI: </b>");
    if (StringUtil.isNotEmpty(phpInfo.getCgiPath())) {
      htmlBuilder.append(phpInfo.getCgiPath());
    }
    else {
      htmlBuilder.append("Not Installed <i>(php-cgi sapi is necessary to use built-in web server)</i>");
    }
    htmlBuilder.append("<br/>");

    // configuration file
    htmlBuilder.append("<p><b>Loaded Configuration File: </b>");
    if (StringUtil.isNotEmpty(phpInfo.getConfigurationFile())) {
      htmlBuilder.append(phpInfo.getConfigurationFile());
    }
    else {
      htmlBuilder.append("Not Found");
    }
    htmlBuilder.append("</p>");

    // additional .ini files
    if (StringUtil.isNotEmpty(phpInfo.getAdditionalPhpIni())) {
      // A value made only of commas splits into an empty array, hence the length check. Otherwise
      // each file goes on its own line and the last one closes the paragraph without a trailing
      // break, e.g. 'a.ini,b.ini' gives 'a.ini<br/>b.ini</p>'.
      String[] phpiniFiles = phpInfo.getAdditionalPhpIni().split(",");
      if (phpiniFiles.length > 0) {
        htmlBuilder.append("<p><b>Additional .ini files parsed: </b><br/>");
        for (int i = 0; i < phpiniFiles.length - 1; i++) {
          String phpini = phpiniFiles[i];
          htmlBuilder.append(phpini).append("<br/>");
        }
        htmlBuilder.append(phpiniFiles[phpiniFiles.length - 1]).append("</p>");
      }
    }

    // debugger extension
    htmlBuilder.append("<p><b> Debugger extension: </b>");
    if (phpInfo.getDebuggers().isEmpty()) {
      htmlBuilder.append("Not Found");
    }
    else {
      // Each debugger is rendered by its toString, with a comma and space between entries.
      htmlBuilder.append(StringUtil.join(phpInfo.getDebuggers(), ", "));
    }
    htmlBuilder.append("</p>");

    htmlBuilder.append("<p><b> Loaded extensions: </b>");
    // line break between extensions and the previous paragraphs
    htmlBuilder.append("<br/>");
    // Copied into a list so it can be sorted case-insensitively without touching the set: a, B, c
    // stays in that order rather than B, a, c.
    final List<String> loadedExtensionsList = new ArrayList<String>(phpInfo.getLoadedExtensions());
    Collections.sort(loadedExtensionsList, (o1, o2) -> o1.compareToIgnoreCase(o2));
    for (final Iterator<String> extensionsIterator = loadedExtensionsList.iterator(); extensionsIterator.hasNext(); ) {
      htmlBuilder.append(extensionsIterator.next());
      if (extensionsIterator.hasNext()) {
        htmlBuilder.append(", ");
      }
    }
    htmlBuilder.append("</p>");

    htmlBuilder.append("<p><b> Configuration options: </b>");
    // line break between config options and the previous paragraphs
    htmlBuilder.append("<br/>");
    htmlBuilder.append("<table>");
    List<Map.Entry<String, String>> entries = new ArrayList<>(phpInfo.getConfigurationOptions().entrySet());
    // Rows are ordered by option name ignoring case, with one table row per option holding a name
    // cell and a value cell.
    Collections.sort(entries, (o1, o2) -> o1.getKey().compareToIgnoreCase(o2.getKey()));
    for (final Map.Entry<String, String> configurationOption : entries) {
      htmlBuilder.append("<tr>").append("<td>")
        .append(configurationOption.getKey()).append("</td>").append("<td>").append(configurationOption.getValue()).append("</td>")
        .append("</tr>");
    }
    htmlBuilder.append("</table>");
    htmlBuilder.append("</p>");

    htmlBuilder.append("</body></html>");
    return htmlBuilder.toString();
  }

  @Override
  protected JComponent createCenterPanel() {
    return ScrollPaneFactory.createScrollPane(myPhpInfoEditorPane);
  }

  @Override
  protected String getDimensionServiceKey() {
    // DialogWrapper remembers the window size and position under this key.
    return "com.jetbrains.php.config.phpInfo.PhpInfo.PhpInfoDialog";
  }

  @NotNull
  @Override
  protected Action[] createActions() {
    // Only OK is offered, so the dialog has no Cancel button.
    return new Action[]{getOKAction()};
  }

  public static void show(@NotNull final Project project, @NotNull final PhpInfo phpInfo) {
    final PhpInfoDialog dialog = new PhpInfoDialog(project, phpInfo);
    // Shows the dialog at once when already on the event thread, and otherwise queues it there.
    UIUtil.invokeLaterIfNeeded(() -> dialog.show());
  }

  public static void show(@NotNull final JComponent parent, @NotNull final PhpInfo phpInfo) {
    final PhpInfoDialog dialog = new PhpInfoDialog(parent, phpInfo);
    UIUtil.invokeLaterIfNeeded(() -> dialog.show());
  }

  public static NotificationListener createNotificationListener(@NotNull final Project project, @NotNull final PhpInfo phpInfo) {
    return new NotificationListener() {
      @Override
      public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
        // Only a click (ACTIVATED) opens the dialog, and hover enter and exit events are ignored.
        // Each click builds a new dialog.
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          show(project, phpInfo);
        }
      }
    };
  }
}
