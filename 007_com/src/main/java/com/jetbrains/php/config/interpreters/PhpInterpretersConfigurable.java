/*
 * The settings page that lists the project's PHP interpreters, lets the user add, rename, clone
 * and remove them, and writes the edited list back through the interpreters manager. The
 * constructor hands the generic list editor a set of callbacks for naming, creating, cloning,
 * loading and applying items and for building one PhpInterpreterConfigurable per item. Adding
 * opens a popup of detected local binaries plus manual local and remote entries, and the chosen
 * entry is routed to one of three creation paths. Names come from the probed PHP language level,
 * and on apply the phpinfo cache is rebuilt from each item configurable's last loaded info.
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
import com.jetbrains.php.run.remote.PhpRemoteInterpreterTemplate;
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

public class PhpInterpretersConfigurable extends PhpNamedCloneableItemsListEditor<PhpInterpreter> implements SearchableConfigurable {
  private static final Logger LOG = Logger.getInstance(PhpInterpretersConfigurable.class.getName());
  /**
   * These two entries are matched by equality in PhpInterpreterChooser.onChosen, so any other
   * popup value is treated as a file path to a PHP binary.
   */
  private static final String LOCAL = "Other Local...";
  private static final String REMOTE = "Remote...";

  @NonNls private static final String DISPLAY_NAME = "Interpreters";
  @NonNls private static final String SUBJ_DISPLAY_NAME = "interpreter";
  private static final String HELP_TOPIC = "reference.settings.php.interpreters";
  private static final String DEFAULT_REMOTE_NAME = "Remote PHP";
  private static final String DEFAULT_NAME = "PHP";

  @NotNull
  private final Project myProject;
  @NotNull
  private final Disposable myParentDisposable;

  public PhpInterpretersConfigurable(@NotNull final Project project,
                                     @NotNull Disposable parentDisposable,
                                     @Nullable String selectedInterpreterName) {
    // Names are read and written directly on the interpreter, and renaming is allowed for every
    // item.
    super(new Namer<PhpInterpreter>() {
            @Override
            public String getName(PhpInterpreter item) {
              return item.getName();
            }

            @Override
            public boolean canRename(PhpInterpreter item) {
              return true;
            }

            @Override
            public void setName(PhpInterpreter item, String name) {
              item.setName(name);
            }
          },
          new NotNullFactory<PhpInterpreter>() {
            @NotNull
            @Override
            public PhpInterpreter create() {
              return new PhpInterpreter();
            }
          },
          new Cloner<PhpInterpreter>() {
            @Override
            @NotNull
            public PhpInterpreter cloneOf(@NotNull PhpInterpreter item) {
              return item.clone();
            }

            @Override
            @NotNull
            public PhpInterpreter copy(@NotNull PhpInterpreter item) {
              return item.copy();
            }
          },
          new ItemsProvider<PhpInterpreter>() {
            @Override
            @NotNull
            public List<PhpInterpreter> getItems() {
              // A new list is built so the editor can add and remove entries without changing the
              // manager's collection; the interpreter objects in it are the same instances.
              return new ArrayList<PhpInterpreter>(PhpInterpretersManagerImpl.getInstance(project).getInterpreters());
            }
          },
          new ItemsConsumer<PhpInterpreter>() {
            @Override
            public void applyItems(@NotNull List<PhpInterpreter> interpreters) {
              // Applying replaces the manager's whole interpreter list with the edited one.
              PhpInterpretersManagerImpl.getInstance(project).setInterpreters(interpreters);
            }
          },
          new ConfigurableFactory<PhpInterpreter>() {
            @Override
            @NotNull
            public UnnamedConfigurable createConfigurable(@NotNull PhpInterpreter item) {
              return new PhpInterpreterConfigurable(project, item);
            }
          },
          new DefaultItemModelHandler<PhpInterpreter>(),
          selectedInterpreterName);
    myProject = project;
    myParentDisposable = parentDisposable;
    setShowIcons(true);
    setSubjectDisplayName(SUBJ_DISPLAY_NAME);
  }

  @Override
  @NotNull
  public String getId() {
    // The settings id is the same string as the help topic.
    return getHelpTopic();
  }

  @NotNull
  @Override
  public String getHelpTopic() {
    return HELP_TOPIC;
  }

  @Override
  public Runnable enableSearch(String option) {
    // Returning null means this page offers no option-specific search action.
    return null;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Override
  @SuppressWarnings({"ComponentNotRegistered"})
  protected AnAction createAddAction() {
    return new AddAction() {
      public void actionPerformed(AnActionEvent e) {
        // The list holds detected home paths followed by the manual "Other Local..." entry and,
        // when remote support exists, "Remote...".
        final List<String> suggestedSdkPaths = getSuggestedSdkPaths();
        if (!suggestedSdkPaths.isEmpty()) {
          PhpInterpreterChooser phpHomeSteps = new PhpInterpreterChooser(suggestedSdkPaths) {
            @Override
            protected void createLocal() {
              // A blank interpreter from the factory, with no home path, is handed to the editor
              // for manual setup.
              onItemCreated(createItem());
            }

            @Override
            protected void createRemote() {
              final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
              if (manager != null) {
                manager.addRemoteSdk(myProject, new NullableConsumer<PhpRemoteInterpreterTemplate>() {
                  @Override
                  public void consume(@Nullable PhpRemoteInterpreterTemplate sdk) {
                    // The interpreter is filled and added only when the callback receives a
                    // non-null template; otherwise nothing is added.
                    PhpInterpreter interpreter = createItem();

                    if (sdk != null) {
                      sdk.fillInterpreterData(interpreter);

                      // The remote interpreter is probed under a progress dialog; the result,
                      // possibly null, feeds both naming and the cache.
                      PhpInfo phpInfo = PhpInfoUtil.getPhpConfigurationWithProgress(myProject, interpreter, null);

                      // The unique name is computed before caching because the cache is keyed by
                      // name, and the same name is then passed to onItemCreated so the two stay in
                      // step.
                      String uniqueName = suggestUniqueName(suggestName(interpreter, phpInfo));
                      PhpInterpretersPhpInfoCacheImpl.getInstance(myProject).setPhpInfo(uniqueName, phpInfo);
                      onItemCreated(interpreter, uniqueName);
                    }
                  }
                });
              }
              else {
                // Remote creation needs the remote interpreter manager; without it only this error
                // dialog is shown.
                Messages.showErrorDialog("The Remote Hosts Access plugin is missing. Please enable the plugin in " +
                                         ShowSettingsUtil.getSettingsMenuName() + " | Plugins.",
                                         PhpInterpreterChooser.ADD_REMOTE_SDK);
              }
            }

            @Override
            protected void createFromFilePath(@NotNull VirtualFile virtualFile) {
              PhpInterpreter interpreter = createItem();
              // The path is converted to the platform's separator form, so on Windows forward
              // slashes become backslashes.
              interpreter.setHomePath(FileUtil.toSystemDependentName(virtualFile.getPath()));

              // The local binary is probed with no extra arguments; a null result leaves the
              // debugger unset.
              PhpInfo phpInfo = PhpInfoUtil.getLocalPhpConfigurationWithProgress(myProject, virtualFile, Collections.<String>emptyList(),
                                                                                 null);
              if (phpInfo != null) {
                Set<String> loadedDebuggerIds = PhpDebugUtil.getLoadedDebuggerIds(phpInfo);
                // When several debuggers are loaded, the first in the set's iteration order
                // becomes the interpreter's debugger.
                if (!loadedDebuggerIds.isEmpty()) {
                  interpreter.setDebuggerId(loadedDebuggerIds.iterator().next());
                }
              }

              onItemCreated(interpreter);
            }
          };
          final ListPopup listPopup = JBPopupFactory.getInstance().createListPopup(phpHomeSteps);
          final InputEvent event = e.getInputEvent();
          // A mouse-triggered action opens the popup at the click point; otherwise the popup is
          // placed from the event's data context.
          if (event instanceof MouseEvent) {
            final Point point = ((MouseEvent)event).getLocationOnScreen();
            listPopup.showInScreenCoordinates(myWholePanel, point);
          }
          else {
            listPopup.showInBestPositionFor(e.getDataContext());
          }
        }
        else {
          super.actionPerformed(e);
        }
      }
    };
  }

  @Override
  @NotNull
  protected String suggestName(PhpInterpreter item) {
    // The single-argument form first probes the interpreter under a progress dialog, then derives
    // the name from that result.
    PhpInfo phpInfo = PhpInfoUtil.getPhpConfigurationWithProgress(myProject, item, null);
    return suggestName(item, phpInfo);
  }

  @NotNull
  protected String suggestName(@NotNull PhpInterpreter item, @Nullable PhpInfo phpInfo) {
    // For a local interpreter whose phpinfo parses to a language level, the name is "PHP" plus a
    // space and the level's presentable name, and the level's version string is stored on the item
    // as a side effect. With null or unparsable info the result is plain "PHP" or "Remote PHP",
    // and the version string is left untouched.
    String baseName = item.isRemote() ? DEFAULT_REMOTE_NAME : DEFAULT_NAME;

    if (phpInfo != null) {
      PhpLanguageLevel languageLevel = PhpLanguageLevel.parse(phpInfo);

      if (languageLevel != null) {
        item.setVersionString(languageLevel.getVersionString());
        return baseName + " " + languageLevel.getPresentableName();
      }
    }

    return baseName;
  }

  private static List<String> getSuggestedSdkPaths() {
    List<String> result = new ArrayList<String>();
    // Detected binaries come first so they head the popup, followed by the manual choices.
    Collection<String> paths = PhpSdkType.getInstance().suggestHomePaths();
    ContainerUtil.addAll(result, paths);
    result.add(LOCAL);
    // The remote entry is offered only while a remote interpreter manager is available.
    if (PhpRemoteInterpreterManager.getInstance() != null) {
      result.add(REMOTE);
    }
    return result;
  }

  @Override
  protected void onApply() {
    // The cache is cleared first so entries for removed or renamed interpreters do not survive. It
    // is then refilled under each configurable's current name.
    PhpInterpretersPhpInfoCache phpInfoCache = PhpInterpretersPhpInfoCacheImpl.getInstance(myProject);
    phpInfoCache.clear();

    List<UnnamedConfigurable> configurableList = getItemConfigurables();
    for (UnnamedConfigurable unnamedConfigurable : configurableList) {
      // Configurables of other types are skipped, and the last loaded info is stored exactly as
      // returned.
      if (unnamedConfigurable instanceof PhpInterpreterConfigurable) {
        PhpInterpreterConfigurable configurable = (PhpInterpreterConfigurable)unnamedConfigurable;
        String interpreterName = configurable.getInterpreterName();

        PhpInfo phpInfo = configurable.getLastLoadedPhpInfo();
        phpInfoCache.setPhpInfo(interpreterName, phpInfo);
      }
    }
  }

  /**
   * A list popup step that maps the chosen string to one of three abstract creation hooks, which
   * the add action implements.
   */
  private abstract static class PhpInterpreterChooser extends BaseListPopupStep<String> {
    private static final String ADD_REMOTE_SDK = "Add Remote Interpreter";

    protected PhpInterpreterChooser(@NotNull List<String> sdkNames) {
      super(PhpBundle.message("remote.interpreter.configure.selection.list.title"), sdkNames);
    }

    @Override
    public PopupStep onChosen(final String selectedValue, boolean finalChoice) {
      // doFinalStep runs the creation only after the popup has closed, so the dialogs and progress
      // windows it opens do not appear inside the popup.
      return doFinalStep(new Runnable() {
        public void run() {
          if (LOCAL.equals(selectedValue)) {
            createLocal();
          }
          else if (REMOTE.equals(selectedValue)) {
            createRemote();
          }
          else {
            // Any other value is taken as a local path; if no file is found there, a warning is
            // logged and creation falls back to a blank local interpreter.
            VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(selectedValue);
            if (virtualFile == null) {
              LOG.warn("Can not find php binary in " + selectedValue);
              createLocal();
            }
            else {
              createFromFilePath(virtualFile);
            }
          }
        }
      });
    }

    protected abstract void createLocal();

    protected abstract void createRemote();

    protected abstract void createFromFilePath(@NotNull VirtualFile virtualFile);
  }
}
