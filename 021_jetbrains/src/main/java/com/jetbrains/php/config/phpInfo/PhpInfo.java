/*
 * Holds what a PHP interpreter reports about itself: its version, path separator, loaded extension
 * names and configuration option values. The xmlb annotations on the getters map these to a
 * phpinfo tag with attributes, extension elements and configuration_option entries. toHtml renders
 * the same data as an HTML page with sorted lists, and the private dialog loads that page into a
 * read-only pane. show queues the dialog on the Swing event thread, and the notification listener
 * calls show when a link is clicked.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.util.containers.HashMap;
import com.intellij.util.containers.HashSet;
import com.intellij.util.xmlb.annotations.AbstractCollection;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.MapAnnotation;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.jetbrains.annotations.NotNull;

/**
 * Stores information parsed from output of phpinfo php script.
 *
 */
@Tag("phpinfo")
public class PhpInfo {
  /**
   * The no-argument constructor keeps these defaults until setters replace them, for example when
   * the xmlb serializer reads a stored phpinfo tag.
   */
  private static final String DEFAULT_PHP_VERSION = "5.3.4";
  private static final String DEFAULT_PATH_SEPARATOR = ";";

  @NotNull
  private String myVersion = DEFAULT_PHP_VERSION;

  @NotNull
  private String myPathSeparator = DEFAULT_PATH_SEPARATOR;

  @NotNull
  private Set<String> myLoadedExtensions = new HashSet<String>();

  @NotNull
  private Map<String, String> myConfigurationOptions = new HashMap<String, String>();

  public PhpInfo() {
  }
  
  /**
   * The set and map are stored as given rather than copied, so later changes by the caller show
   * through the getters and in toHtml.
   */
  public PhpInfo(@NotNull final String version,
                 @NotNull final String pathSeparator,
                 @NotNull final Set<String> loadedExtensions,
                 @NotNull final Map<String, String > configurationOptions) {
    myVersion = version;
    myPathSeparator = pathSeparator;
    myLoadedExtensions = loadedExtensions;
    myConfigurationOptions = configurationOptions;
  }

  @Attribute("version")
  @NotNull
  public String getVersion() {
    return myVersion;
  }

  public void setVersion(@NotNull final String version) {
    this.myVersion = version;
  }

  @Attribute("path_separator")
  @NotNull
  public String getPathSeparator() {
    return myPathSeparator;
  }

  public void setPathSeparator(@NotNull final String pathSeparator) {
    this.myPathSeparator = pathSeparator;
  }

  /**
   * Each extension is written as an extension element with a name attribute, placed directly
   * inside loaded_extensions with no extra wrapper tag.
   */
  @Tag("loaded_extensions")
  @AbstractCollection(elementTag = "extension", elementValueAttribute = "name", surroundWithTag = false)
  @NotNull
  public Set<String> getLoadedExtensions() {
    return myLoadedExtensions;
  }

  public void setLoadedExtensions(@NotNull final Set<String> loadedExtensions) {
    this.myLoadedExtensions = loadedExtensions;
  }

  /**
   * Each option becomes one configuration_option element carrying name and value attributes, with
   * no wrapper tags around the entries, keys or values.
   */
  @Tag("configuration_options")
  @MapAnnotation(entryTagName = "configuration_option", keyAttributeName = "name", valueAttributeName = "value",
    surroundWithTag = false, surroundKeyWithTag = false, surroundValueWithTag = false)
  @NotNull
  public Map<String, String> getConfigurationOptions() {
    return myConfigurationOptions;
  }

  public void setConfigurationOptions(@NotNull final Map<String, String> configurationOptions) {
    this.myConfigurationOptions = configurationOptions;
  }

  /**
   * Builds the page in three parts: the version, the extensions as one comma-separated line, and
   * the options as a two-column table, with both lists ordered case-insensitively.
   */
  public String toHtml() {
    final StringBuilder htmlBuilder = new StringBuilder();
    htmlBuilder.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\n" +
                        "    \"http://www.w3.org/TR/html4/loose.dtd\">");
    htmlBuilder.append("<html><body>");
    htmlBuilder.append("<p><b> PHP version: </b>").append(getVersion()).append("</p>");
    htmlBuilder.append("<p>");
    htmlBuilder.append("<p><b> Loaded extensions: </b>");
    htmlBuilder.append("<br/>");
    // The set has no order, so it is copied into a list and sorted; the stored set stays as it is.
    // For example, xml, Core and date print as "Core, date, xml".
    final List<String> loadedExtensions = new ArrayList<String>(getLoadedExtensions());
    Collections.sort(loadedExtensions, new Comparator<String>() {
      public int compare(String o1, String o2) {
        return o1.compareToIgnoreCase(o2);
      }
    });
    for (Iterator<String> iterator = loadedExtensions.iterator(); iterator.hasNext();) {
      final String loadedExtension = iterator.next();
      htmlBuilder.append(loadedExtension);
      // The comma is added only when another item follows, so the last name has no trailing
      // separator and an empty set prints nothing.
      if (iterator.hasNext()) htmlBuilder.append(", ");
    }
    htmlBuilder.append("</p>");
    htmlBuilder.append("<p>");
    htmlBuilder.append("<p><b> Configuration options: </b>");
    htmlBuilder.append("<br/>");
    htmlBuilder.append("<table>");
    // Options are sorted by key alone, ignoring case, so a row's position never depends on its
    // value.
    final List<Map.Entry<String, String>> options = new ArrayList<Map.Entry<String, String>>(getConfigurationOptions().entrySet());
    Collections.sort(options, new Comparator<Map.Entry<String, String>>() {
      public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
        return o1.getKey().compareToIgnoreCase(o2.getKey());
      }
    });
    for (Map.Entry<String, String> option : options) {
      htmlBuilder.append("<tr>").append("<td>").append(option.getKey()).append("</td>").append("<td>").append(option.getValue()).append("</td>")
        .append("</tr>");
    }
    htmlBuilder.append("</table>");
    htmlBuilder.append("</p>");
    htmlBuilder.append("</body></html>");
    return htmlBuilder.toString();
  }


  /**
   * Transient keeps this derived list out of the XML, because it is computed from include_path.
   */
  @Transient
  @NotNull
  public List<String> getIncludePath() {
    // For include_path ".;/usr/share/php" with separator ";" this returns "." and
    // "/usr/share/php". If the option is absent, the result is an empty list rather than null.
    final String information = myConfigurationOptions.get("include_path");
    return information != null ?  StringUtil.split(information, getPathSeparator()) :  Collections.<String>emptyList();
  }

  /**
   * The dialog is built on the calling thread, but its display is queued, so this method returns
   * before the dialog appears.
   */
  public static void show(@NotNull final Project project, @NotNull final PhpInfo phpInfo) {
    final PhpInfoDialog dialog = new PhpInfoDialog(project, phpInfo);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        dialog.show();
      }
    });
  }

  public static NotificationListener createNotificationListener(@NotNull final Project project, @NotNull final PhpInfo phpInfo) {
    return new NotificationListener() {
      public void hyperlinkUpdate(@NotNull final Notification notification,
          @NotNull final HyperlinkEvent event) {
        // Only a click opens the dialog; hover enter and exit events on the link are ignored.
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          PhpInfo.show(project, phpInfo);
        }
      }
    };
  }

  private static class PhpInfoDialog extends DialogWrapper {
    private JEditorPane myPhpInfoEditorPane = new JEditorPane();
    @NotNull
    private final PhpInfo myPhpInfo;

    /**
     * myPhpInfo must be assigned before init runs, because init renders it through toHtml.
     */
    private PhpInfoDialog(@NotNull final Project project, @NotNull final PhpInfo phpInfo) {
      super(project);
      myPhpInfo = phpInfo;
      init();
    }

    /**
     * The HTML kit and a fresh HTMLDocument are installed before read, so the string is parsed as
     * markup rather than shown as plain text. An IOException while reading is swallowed.
     */
    @Override
    protected void init() {
      super.init();
      setTitle("phpinfo");
      setModal(false);
      myPhpInfoEditorPane.setEditable(false);
      myPhpInfoEditorPane.setEditorKit(new HTMLEditorKit());
      final Document document = new HTMLDocument();
      myPhpInfoEditorPane.setDocument(document);
      try {
        myPhpInfoEditorPane.read(new StringReader(myPhpInfo.toHtml()), null);
      }
      catch (IOException e) {
      }
    }

    @Override
    protected JComponent createCenterPanel() {
      return ScrollPaneFactory.createScrollPane(myPhpInfoEditorPane);
    }

    /**
     * DialogWrapper uses this key to remember the dialog's size and position between openings.
     */
    protected String getDimensionServiceKey() {
      return "com.jetbrains.php.config.phpInfo.PhpInfo.PhpInfoDialog";
    }

    /**
     * Only the OK button is offered, because the dialog displays information and has nothing to
     * apply.
     */
    protected Action[] createActions() {
      return new Action[]{getOKAction()};
    }
  }

}
