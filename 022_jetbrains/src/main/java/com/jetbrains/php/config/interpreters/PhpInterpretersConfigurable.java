/*
 * Runs the settings page that edits the application's list of PHP interpreters, using a generic
 * list editor for named items that is set up entirely in the constructor. The editor reads a fresh
 * copy of the manager's list, gives each interpreter its own PhpInterpreterConfigurable, and on
 * apply writes the edited list back through PhpInterpretersManager.setInterpreters. The add action
 * opens a popup of detected PHP binaries plus "other local" and, when available, "remote" entries.
 * PhpInterpreterChooser sends the choice to one of three creation paths, and each one ends in
 * onItemCreated. Suggested names come from probing the interpreter's phpinfo, and onApply refills
 * the shared PhpInfo cache, keyed by interpreter name.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.NotNullFactory;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.NullableConsumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpInfoUtil;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.ui.PhpNamedCloneableItemsListEditor;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The search id is the help topic string, and enableSearch returns null, so it offers no option
 * filtering.
 */
public class PhpInterpretersConfigurable extends PhpNamedCloneableItemsListEditor<PhpInterpreter> implements SearchableConfigurable {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.config.interpreters.PhpInterpretersConfigurable");

  /**
   * LOCAL and REMOTE serve as popup labels and as dispatch keys: onChosen compares the chosen
   * string to them with equals before treating it as a file path.
   */
  private static final String LOCAL = "Other Local...";
  private static final String REMOTE = "Remote...";
  @NonNls private static final String DISPLAY_NAME = "Interpreters";
  @NonNls private static final String SUBJ_DISPLAY_NAME = "interpreter";
  private static final String HELP_TOPIC = "reference.settings.php.interpreters";
  private static final String DEFAULT_REMOTE_NAME = "Remote PHP";
  private static final String DEFAULT_NAME = "PHP";


  /**
   * Used to run phpinfo probes with progress and to open the remote interpreter dialog.
   */
  @NotNull
  private final Project myProject;
  @NotNull
  private final Disposable myParentDisposable;

  /**
   * initialElement goes to the base editor unchanged.
   */
  public PhpInterpretersConfigurable(@NotNull final Project project, @NotNull Disposable parentDisposable, @Nullable String initialElement) {
    super(
      new Namer<PhpInterpreter>() {
        @Override
        public String getName(PhpInterpreter interpreter) {
          return interpreter.getName();
        }

        @Override
        public boolean canRename(PhpInterpreter item) {
          // Renaming is allowed for every interpreter, local or remote.
          return true;
        }

        @Override
        public void setName(PhpInterpreter interpreter, String name) {
          interpreter.setName(name);
        }
      },
      new NotNullFactory<PhpInterpreter>() {
        @NotNull
        @Override
        public PhpInterpreter create() {
          final PhpInterpreter interpreter = new PhpInterpreter();
          return interpreter;
        }
      },
      new Cloner<PhpInterpreter>() {
        @NotNull
        @Override
        public PhpInterpreter cloneOf(@NotNull PhpInterpreter interpreter) {
          PhpInterpreter interpreter1 = interpreter.clone();
          return interpreter1;
        }

        @NotNull
        @Override
        public PhpInterpreter copy(@NotNull PhpInterpreter interpreter) {
          PhpInterpreter interpreter1 = interpreter.copy();
          return interpreter1;
        }
      },
      new ItemsProvider<PhpInterpreter>() {
        @NotNull
        @Override
        public List<PhpInterpreter> getItems() {
          // Returns a new ArrayList, so adding or removing entries in the editor does not touch
          // the manager's list until applyItems runs.
          final ArrayList<PhpInterpreter> result = new ArrayList<PhpInterpreter>(PhpInterpretersManager.getInstance().getInterpreters());
          return result;
        }
      },
      new ItemsConsumer<PhpInterpreter>() {
        @Override
        public void applyItems(@NotNull List<PhpInterpreter> items) {
          // Replaces the manager's whole list with a copy of the edited items.
          PhpInterpretersManager.getInstance().setInterpreters(items);
        }
      },
      new ConfigurableFactory<PhpInterpreter>() {
        @NotNull
        @Override
        public UnnamedConfigurable createConfigurable(@NotNull PhpInterpreter item) {
          // Each item gets its own configurable bound to the project; onApply later reads the name
          // and last loaded PhpInfo back from these objects.
          PhpInterpreterConfigurable configurable = new PhpInterpreterConfigurable(project, item);
          return configurable;
        }
      },
      new DefaultItemModelHandler<PhpInterpreter>(),
      initialElement
    );

    this.myProject = project;
    this.myParentDisposable = parentDisposable;

    setShowIcons(true);
    setSubjectDisplayName(SUBJ_DISPLAY_NAME);
  }

  @NotNull
  @Override
  public String getId() {
    // The id and the help topic are the same string.
    String helpTopic = getHelpTopic();

    return helpTopic;
  }

  @Override
  @NotNull
  public String getHelpTopic() {
    return HELP_TOPIC;
  }

  @Override
  public Runnable enableSearch(String option) {
    return null;
  }

  @Override
  @Nls
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  /**
   * Gives suggestion for add action about path to PHP
   */
  @Override
  protected AnAction createAddAction() {
    return new AddAction() {
      @Override
      public void actionPerformed(AnActionEvent e) {
        // Detected home paths come first, followed by the LOCAL entry and, if remote support
        // exists, the REMOTE entry.
        final List<String> sdkPaths = getSuggestedSdkPaths();
        if (!sdkPaths.isEmpty()) {
          final PhpInterpreterChooser phpHomeSteps = new PhpInterpreterChooser(sdkPaths) {

            @Override
            protected void createFromFilePath(@NotNull final VirtualFile file) {
              final PhpInterpreter interpreter = createItem();
              // Stores the path in the platform's separator form, so on Windows "C:/php/php.exe"
              // becomes "C:\php\php.exe".
              interpreter.setHomePath(FileUtil.toSystemDependentName(file.getPath()));
              // Runs the binary to read its configuration. A null result leaves the interpreter
              // without a debugger id, but it is still created.
              final PhpInfo phpInfo = PhpInfoUtil.getLocalPhpConfigurationWithProgress(myProject, file, Collections.<String>emptyList(), null);
              if (phpInfo != null) {
                final Set<String> loadedDebuggerIds = PhpDebugUtil.getLoadedDebuggerIds(phpInfo);
                if (!loadedDebuggerIds.isEmpty()) {
                  // Fixme: several debugger can be loaded
                  interpreter.setDebuggerId(loadedDebuggerIds.iterator().next());
                }
              }

              // No name is passed here, unlike the remote path, which supplies a precomputed
              // unique name.
              onItemCreated(interpreter);
            }

            @Override
            protected void createRemote() {
              // Null when remote interpreter support is unavailable; the user then gets an error
              // dialog and nothing is created.
              final PhpRemoteInterpreterManager remoteSdkManager = PhpRemoteInterpreterManager.getInstance();
              if (remoteSdkManager != null) {
                remoteSdkManager.addRemoteSdk(myProject, new NullableConsumer<Pair<PhpSdkAdditionalData, String>>() {
                  @Override
                  public void consume(@Nullable Pair<PhpSdkAdditionalData, String> sdkData) {
                    final PhpInterpreter interpreter = createItem();
                    // A null pair means the remote dialog produced no data, so the created item is
                    // simply not added.
                    if (sdkData != null) {
                      interpreter.setSdkAdditionalData(sdkData.getFirst());
                      interpreter.setHomePath(sdkData.getSecond());
                      final PhpInfo phpInfo = PhpInfoUtil.getPhpConfigurationWithProgress(myProject, interpreter, null);

                      // The name is fixed before onItemCreated so the probed PhpInfo can be cached
                      // under that exact name. suggestUniqueName keeps it distinct from names
                      // already in the list.
                      final String name = suggestUniqueName(suggestName(interpreter, phpInfo));
                      PhpInterpretersPhpInfoCache.getInstance().setPhpInfo(name, phpInfo);

                      onItemCreated(interpreter, name);
                    }
                  }
                });
              }
              else {
                Messages.showErrorDialog("The Remote Hosts Access plugin is missing. Please enable the plugin in " +
                                         ShowSettingsUtil.getSettingsMenuName() + " | Plugins.",
                                         "Add Remote Interpreter");
              }
            }

            @Override
            protected void createLocal() {
              // Adds a blank interpreter with no home path, which the user then fills in the form.
              onItemCreated(createItem());
            }
          };
          final ListPopup popup = JBPopupFactory.getInstance().createListPopup(phpHomeSteps);
          final InputEvent inputEvent = e.getInputEvent();
          // For a mouse click, the popup opens at the pointer's screen location. For keyboard or
          // other triggers, the platform picks the position from the data context.
          if (inputEvent instanceof MouseEvent) {
            final Point point = ((MouseEvent)inputEvent).getLocationOnScreen();
            popup.showInScreenCoordinates(myWholePanel, point);
          }
          else {
            popup.showInBestPositionFor(e.getDataContext());
          }
        }
        else {
          super.actionPerformed(e);
        }
      }
    };
  }

  @NotNull
  @Override
  protected String suggestName(PhpInterpreter interpreter) {
    // Probes the interpreter's phpinfo, which may show a progress dialog, then names it from the
    // result.
    final PhpInfo phpInfo = PhpInfoUtil.getPhpConfigurationWithProgress(myProject, interpreter, null);
    final String name = suggestName(interpreter, phpInfo);

    return name;
  }

  @NotNull
  protected String suggestName(@NotNull final PhpInterpreter interpreter, @Nullable final PhpInfo phpInfo) {
    // The level name is appended only when phpinfo parses to a language level. A local interpreter
    // with level L becomes "PHP " + L.getPresentableName(). With no info or an unparsable level,
    // the name stays the bare "PHP" or "Remote PHP". The version string is set only in the parsed
    // case.
    String name = interpreter.isRemote() ? DEFAULT_REMOTE_NAME : DEFAULT_NAME;
    if (phpInfo != null) {
      final PhpLanguageLevel languageLevel = PhpLanguageLevel.parse(phpInfo);
      if (languageLevel != null) {
        interpreter.setVersionString(languageLevel.getVersionString());

        return name + " " + languageLevel.getPresentableName();
      }
    }
    return name;
  }

  private static List<String> getSuggestedSdkPaths() {
    final List<String> result = new ArrayList<String>();
    final Collection<String> sdkPaths = PhpSdkType.getInstance().suggestHomePaths();
    ContainerUtil.addAll(result, sdkPaths);
    result.add(LOCAL);
    // Same null check as in createRemote, so the REMOTE entry appears only when it can be handled.
    if (PhpRemoteInterpreterManager.getInstance() != null) {
      result.add(REMOTE);
    }
    return result;
  }

  @Override
  protected void onApply() {
    final PhpInterpretersPhpInfoCache cache = PhpInterpretersPhpInfoCache.getInstance();
    // Clearing first drops entries of interpreters that were removed or renamed. The cache then
    // holds exactly the current names.
    cache.clear();

    final List<UnnamedConfigurable> configurables = getItemConfigurables();
    for (UnnamedConfigurable configurable : configurables) {
      // Skips configurables of other types; only interpreter forms carry a name and loaded
      // PhpInfo.
      if (configurable instanceof PhpInterpreterConfigurable) {
        final PhpInterpreterConfigurable interpreterConfigurable = ((PhpInterpreterConfigurable)configurable);
        final String interpreterName = interpreterConfigurable.getInterpreterName();
        final PhpInfo phpInfo = interpreterConfigurable.getLastLoadedPhpInfo();
        cache.setPhpInfo(interpreterName, phpInfo);
      }
    }
  }

  /**
   * Popup step over plain strings: a string is either one of the two sentinel labels or a
   * filesystem path to a PHP binary.
   */
  private static abstract class PhpInterpreterChooser extends BaseListPopupStep<String> {

    protected PhpInterpreterChooser(@NotNull List<String> suggestions) {
      super(PhpBundle.message("remote.interpreter.configure.selection.list.title"), suggestions);
    }

    @Override
    public PopupStep onChosen(final String selectedValue, boolean finalChoice) {
      // doFinalStep closes the popup and runs the creation as the final step instead of opening a
      // submenu.
      return doFinalStep(new Runnable() {
        @Override
        public void run() {
          if (LOCAL.equals(selectedValue)) {
            createLocal();
          }
          else if (REMOTE.equals(selectedValue)) {
            createRemote();
          }
          else {
            final VirtualFile fileByPath = LocalFileSystem.getInstance().findFileByPath(selectedValue);
            // A suggested path that no longer resolves is logged and falls back to a blank local
            // interpreter, so the add still yields an item.
            if (fileByPath == null) {
              LOG.warn("Can not find php binary in " + selectedValue);
              createLocal();
            }
            else {
              createFromFilePath(fileByPath);
            }
          }
        }
      });
    }

    protected abstract void createLocal();

    protected abstract void createRemote();

    protected abstract void createFromFilePath(@NotNull VirtualFile fileByPath);
  }
}
