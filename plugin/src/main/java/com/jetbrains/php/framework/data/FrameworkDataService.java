/*
 * Joins the project-level and application-level framework data services behind one per-project
 * service, and keeps the console settings in application-wide properties. Reads merge both levels
 * into new lists or maps. Writes are split between the two levels by each item's
 * project-visibility flag. Maps are filled with application entries first and project entries
 * second, so a project entry replaces an application entry with the same key.
 */
package com.jetbrains.php.framework.data;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ultimate.PluginVerifier;
import com.intellij.ultimate.UltimateVerifier;
import com.intellij.util.containers.hash.HashMap;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public class FrameworkDataService {
  @NonNls public static final String SCHEMA_DIRECTORY = "schemas";
  @NonNls public static final String SCHEMA_FILENAME = "frameworkDescriptionVersion1.1.4.xsd";
  @NonNls private static final String CONSOLE_IN_TOOLWINDOW_KEY = "clt.console.in.toolwindow";
  private static final boolean CONSOLE_IN_TOOLWINDOW_DEFAULT_VALUE = true;
  @NonNls private static final String CONSOLE_CHARSET_KEY = "clt.console.charset.name";

  private final FrameworkProjectDataService myProjectService;
  private final FrameworkApplicationDataService myApplicationService;

  public static FrameworkDataService getInstance(final Project project) {
    return ServiceManager.getService(project, FrameworkDataService.class);
  }

  public FrameworkDataService(final Project project, final UltimateVerifier verifier) {
    PluginVerifier.verifyUltimatePlugin(verifier);
    // Project-level data is built for this project, while the application-level service is one
    // instance fetched once.
    myProjectService = new FrameworkProjectDataService(project);
    myApplicationService = FrameworkApplicationDataService.getInstance();
  }

  public static boolean isConsoleInToolWindow() {
    return PropertiesComponent.getInstance().getBoolean(CONSOLE_IN_TOOLWINDOW_KEY, CONSOLE_IN_TOOLWINDOW_DEFAULT_VALUE);
  }

  public static void setConsoleInToolWindow(boolean consoleInToolWindow) {
    // The third argument is the default, the same true that CONSOLE_IN_TOOLWINDOW_DEFAULT_VALUE
    // supplies when reading.
    PropertiesComponent.getInstance().setValue(CONSOLE_IN_TOOLWINDOW_KEY, consoleInToolWindow, true);
  }

  @Nullable
  public static Charset getConsoleCharset() {
    final String charsetName = PropertiesComponent.getInstance().getValue(CONSOLE_CHARSET_KEY);
    // The stored name comes from Charset.displayName in setConsoleCharset, where a null charset is
    // stored as a null value.
    return CharsetToolkit.forName(charsetName);
  }

  public static void setConsoleCharset(@Nullable final Charset charset) {
    PropertiesComponent.getInstance().setValue(CONSOLE_CHARSET_KEY, charset == null ? null : charset.displayName());
  }

  public List<FrameworkFileData> cloneData() {
    // Project items come before application items, and the list is new on each call, so callers
    // may add or remove entries.
    final List<FrameworkFileData> result = new ArrayList<FrameworkFileData>();
    result.addAll(myProjectService.cloneData());
    result.addAll(myApplicationService.cloneData());
    return result;
  }

  /**
   * Items are routed by isProjectVisibility at call time, so calling setProjectVisibility before
   * this call moves an item to the other level. Each service gets only its own subset, which may
   * be empty.
   */
  public void loadChanged(final List<FrameworkFileData> items) {
    final List<FrameworkFileData> projectLevelData = new ArrayList<FrameworkFileData>();
    final List<FrameworkFileData> appLevelData = new ArrayList<FrameworkFileData>();
    for (FrameworkFileData item : items) {
      if (item.isProjectVisibility()) {
        projectLevelData.add(item);
      }
      else {
        appLevelData.add(item);
      }
    }
    myProjectService.loadChanged(projectLevelData);
    myApplicationService.loadChanged(appLevelData);
  }

  @NonNls
  public static String getFileName(final String name) {
    // Sanitizing the name makes it usable as a file name before ".xml" is appended, e.g. "Symfony"
    // becomes "Symfony.xml".
    return FileUtil.sanitizeFileName(name) + ".xml";
  }

  @NonNls
  public static String getFrameworkNameFromFileName(final String name) {
    // Strips one trailing ".xml", matched case-sensitively: "Symfony.xml" gives "Symfony", while
    // "Symfony.XML" comes back unchanged.
    if (name.endsWith(".xml")) return name.substring(0, name.length() - ".xml".length());
    return name;
  }

  public List<FrameworkCommand> getCommands() {
    // Project commands come before application commands, and duplicates are kept.
    final List<FrameworkCommand> commands = new ArrayList<FrameworkCommand>();
    commands.addAll(myProjectService.getCommands());
    commands.addAll(myApplicationService.getCommands());
    return commands;
  }

  public Map<String, String> getAliasesAndInvokeTexts() {
    final Map<String, String> result = new HashMap<String, String>();
    // Application entries go in first, so project entries added second win for any alias defined
    // at both levels.
    result.putAll(myApplicationService.getAliasesAndInvokeTexts());
    result.putAll(myProjectService.getAliasesAndInvokeTexts());
    return result;
  }

  public void saveEditedDescriptions() {
    myApplicationService.saveEditedDescriptions();
    myProjectService.saveEditedDescriptions();
  }

  public List<Pair<String, VirtualFile>> getErrorMessages() {
    final List<Pair<String, VirtualFile>> messages = new ArrayList<Pair<String, VirtualFile>>();
    // Application messages are listed before project messages, the reverse of the order used by
    // cloneData and getCommands.
    messages.addAll(myApplicationService.getErrorMessages());
    messages.addAll(myProjectService.getErrorMessages());
    return messages;
  }

  public Map<String, String> getAliasesAndHelp() {
    final Map<String, String> result = new HashMap<String, String>();
    // The same override rule as getAliasesAndInvokeTexts applies: project help replaces
    // application help for a shared alias.
    result.putAll(myApplicationService.getAliasesAndHelp());
    result.putAll(myProjectService.getAliasesAndHelp());
    return result;
  }

  public static FrameworkConfigurationDescription readFromDocument(final Document document, final String filename) throws SAXException {
    // Parsing is handed to FrameworkDataServiceBase, and a SAXException from it passes straight to
    // the caller.
    return FrameworkDataServiceBase.readFromDocument(document, filename);
  }

  @Nullable
  public VirtualFile getFile(final FrameworkFileData data) {
    final VirtualFile dir;
    // The directory is picked by the item's current visibility, the same test loadChanged uses.
    // The result is null when that directory is missing or has no child named getFileName.
    if (data.isProjectVisibility()) {
      dir = myProjectService.getDescriptionsDir(false);
    } else {
      dir = myApplicationService.getDescriptionsDir(false);
    }
    if (dir == null) return null;
    return dir.findChild(data.getFileName());
  }

  /**
   * Describes one description file: the parsed configuration, an error message from reading it,
   * its file name, and whether it belongs to the project level. After construction, only the
   * visibility can change.
   */
  public static class FrameworkFileData {
    private final FrameworkConfigurationDescription myFramework;
    private final String myErrorMessage;
    private final String myFileName;
    private boolean myProjectVisibility;

    public FrameworkFileData(final FrameworkConfigurationDescription framework,
                             final String errorMessage,
                             final String fileName,
                             final boolean projectVisibility) {
      myFramework = framework;
      myErrorMessage = errorMessage;
      myFileName = fileName;
      myProjectVisibility = projectVisibility;
    }

    public FrameworkConfigurationDescription getFramework() {
      return myFramework;
    }

    public String getErrorMessage() {
      return myErrorMessage;
    }

    public String getFileName() {
      return myFileName;
    }

    public boolean isProjectVisibility() {
      return myProjectVisibility;
    }

    public void setProjectVisibility(final boolean projectVisibility) {
      myProjectVisibility = projectVisibility;
    }
  }
}
