/*
 * Provides the settings page that edits the list of PHP interpreters held by
 * PhpInterpretersManager, built on the generic named-items list editor. The constructor supplies
 * that editor with callbacks for naming, creating, cloning and copying items, for loading items
 * from the manager and writing them back, and for building a PhpInterpreterConfigurable per item.
 * The add action opens a popup of detected home paths plus entries for local and remote setup. The
 * chosen entry creates an item, sometimes probing its PHP configuration to pick a debugger or a
 * name. On apply, the phpinfo cache is rebuilt from what each item editor last loaded, keyed by
 * interpreter name.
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
import com.intellij.openapi.projectRoots.SdkAdditionalData;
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

public class PhpInterpretersConfigurable extends PhpNamedCloneableItemsListEditor<PhpInterpreter> implements SearchableConfigurable {

  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.config.interpreters.PhpInterpretersConfigurable");
  /**
   * These two texts are mixed into the popup's path list and told apart from real paths only by
   * string equality in onChosen.
   */
  private static final String LOCAL = "Other Local...";
  private static final String REMOTE = "Remote...";
  @NonNls private static final String DISPLAY_NAME = "Interpreters";
  @NonNls
  private static final String SUBJ_DISPLAY_NAME = "interpreter";
  private static final String HELP_TOPIC = "reference.settings.php.interpreters";

  /**
   * Base names used by suggestName: remote interpreters get the remote text, all others the plain
   * one.
   */
  private static final String DEFAULT_REMOTE_NAME = "Remote PHP";
  private static final String DEFAULT_NAME = "PHP";

  @NotNull private final Project myProject;
  @NotNull private final Disposable myParentDisposable;

  /**
   * The anonymous callbacks below use the captured project parameter rather than myProject, since
   * fields cannot be read while the super constructor call is being built; initialElement is
   * passed through unchanged.
   */
  public PhpInterpretersConfigurable(@NotNull final Project project,
                                     @NotNull final Disposable parentDisposable,
                                     @Nullable String initialElement) {
    // Every interpreter may be renamed, and its name is read and written directly on the
    // PhpInterpreter.
    super(new Namer<PhpInterpreter>() {
            @Override
            public String getName(PhpInterpreter interp) {
              return interp.getName();
            }

            @Override
            public boolean canRename(PhpInterpreter item) {
              return true;
            }

            @Override
            public void setName(PhpInterpreter interp, String newName) {
              interp.setName(newName);
            }
          },

          new NotNullFactory<PhpInterpreter>() {
            @Override
            @NotNull
            public PhpInterpreter create() {
              return new PhpInterpreter();
            }
          },

          new PhpNamedCloneableItemsListEditor.Cloner<PhpInterpreter>() {
            // Both hooks delegate to PhpInterpreter; how clone and copy differ is decided there.
            @NotNull
            @Override
            public PhpInterpreter cloneOf(@NotNull PhpInterpreter i) {
              return i.clone();
            }

            @NotNull
            @Override
            public PhpInterpreter copy(@NotNull PhpInterpreter i) {
              return i.copy();
            }
          },

          new PhpNamedCloneableItemsListEditor.ItemsProvider<PhpInterpreter>() {
            // A new list is returned, so adding or removing entries in the editor does not touch
            // the manager's own collection object.
            @Override
            public @NotNull List<PhpInterpreter> getItems() {
              return new ArrayList<>(PhpInterpretersManager.getInstance().getInterpreters());
            }
          },

          new PhpNamedCloneableItemsListEditor.ItemsConsumer<PhpInterpreter>() {
            @Override
            public void applyItems(@NotNull List<PhpInterpreter> interpreters) {
              // Applying replaces the manager's entire interpreter list with the edited one.
              PhpInterpretersManager.getInstance().setInterpreters(interpreters);
            }
          },

          new PhpNamedCloneableItemsListEditor.ConfigurableFactory<PhpInterpreter>() {
            @NotNull
            @Override
            public UnnamedConfigurable createConfigurable(@NotNull PhpInterpreter item) {
              return new PhpInterpreterConfigurable(project, item);
            }
          },

          new PhpNamedCloneableItemsListEditor.DefaultItemModelHandler<>(), initialElement);

    myProject = project;
    myParentDisposable = parentDisposable;
    setShowIcons(true);
    setSubjectDisplayName(SUBJ_DISPLAY_NAME);
  }

  @NotNull
  @Override
  public String getId() {
    // The settings id reuses the help-topic string.
    return getHelpTopic();
  }

  @NotNull
  @Override
  public String getHelpTopic() {
    return HELP_TOPIC;
  }

  @Nullable
  @Override
  public Runnable enableSearch(String option) {
    // Returning null offers no action to jump to a searched option.
    return null;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Override
  protected AnAction createAddAction() {
    return new AddAction() {
      @Override
      public void actionPerformed(AnActionEvent e) {
        // getSuggestedSdkPaths always appends the LOCAL entry, so this list holds at least one
        // element.
        List<String> paths = getSuggestedSdkPaths();

        if (!paths.isEmpty()) {
          PhpInterpreterChooser phpHomeSteps = new PhpInterpreterChooser(paths) {
            @Override
            protected void createFromFilePath(@NotNull VirtualFile path) {
              PhpInterpreter interpreter = createItem();
              // The home path is stored with platform-specific separators, and the binary is then
              // run with a progress dialog to read its configuration.
              interpreter.setHomePath(FileUtil.toSystemDependentName(path.getPath()));
              PhpInfo phpInfo = PhpInfoUtil.getLocalPhpConfigurationWithProgress(myProject, path, Collections.emptyList(), null);
              if (phpInfo != null) {
                Set<String> loadedDebuggerIds = PhpDebugUtil.getLoadedDebuggerIds(phpInfo);
                // When several debuggers are loaded, the first one in the set's iteration order
                // becomes the default; with no phpinfo or no debugger, none is set.
                if (!loadedDebuggerIds.isEmpty()) {
                  interpreter.setDebuggerId(loadedDebuggerIds.iterator().next());
                }
              }

              onItemCreated(interpreter);
            }

            @Override
            protected void createRemote() {
              PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();

              if (manager != null) {
                // The callback gets the remote SDK data and home path as a pair; on a null pair
                // nothing is added, although an item was already created.
                manager.addRemoteSdk(myProject, new NullableConsumer<Pair<PhpSdkAdditionalData, String>>() {
                  @Override
                  public void consume(@Nullable Pair<PhpSdkAdditionalData, String> pair) {
                    PhpInterpreter newInterpreter = createItem();

                    if (pair != null) {
                      newInterpreter.setSdkAdditionalData(pair.getFirst());
                      newInterpreter.setHomePath(pair.getSecond());

                      // The phpinfo is fetched once and reused both for the name and as the cache
                      // entry under the final unique name, so the name and the cached data match.
                      final PhpInfo phpInfo = PhpInfoUtil.getPhpConfigurationWithProgress(myProject, newInterpreter, null);
                      final String suggestedName = suggestUniqueName(suggestName(newInterpreter, phpInfo));
                      PhpInterpretersPhpInfoCache.getInstance().setPhpInfo(suggestedName, phpInfo);

                      onItemCreated(newInterpreter, suggestedName);
                    }
                  }
                });
              }
              else {
                // A null manager means remote support is not available, so only an error dialog is
                // shown.
                Messages.showErrorDialog(
                  "The Remote Hosts Access plugin is missing. Please enable the plugin in " +
                  ShowSettingsUtil.getSettingsMenuName() + " | Plugins.",
                  "Add Remote Interpreter"
                );
              }
            }

            @Override
            protected void createLocal() {
              onItemCreated(createItem());
            }
          };

          ListPopup popup = JBPopupFactory.getInstance().createListPopup(phpHomeSteps);

          // A mouse click places the popup at the click point; otherwise, for example from the
          // keyboard, the popup picks its position from the data context.
          InputEvent inputEvent = e.getInputEvent();
          if (inputEvent instanceof MouseEvent) {
            Point screenPoint = ((MouseEvent)inputEvent).getLocationOnScreen();
            popup.showInScreenCoordinates(myWholePanel, screenPoint);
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
  protected String suggestName(PhpInterpreter o) {
    // Runs the interpreter with a progress dialog to get phpinfo, then builds the name from it.
    PhpInfo phpInfo = PhpInfoUtil.getPhpConfigurationWithProgress(myProject, o, null);
    return suggestName(o, phpInfo);
  }

  @NotNull
  protected String suggestName(@NotNull PhpInterpreter interpreter, @Nullable PhpInfo phpInfo) {
    // For example, a local interpreter whose phpinfo is null or whose language level cannot be
    // parsed gets just "PHP"; a parsed level also sets the interpreter's version string as a side
    // effect.
    String baseName = interpreter.isRemote() ? DEFAULT_REMOTE_NAME : DEFAULT_NAME;
    if (phpInfo != null) {
      PhpLanguageLevel level = PhpLanguageLevel.parse(phpInfo);
      if (level != null) {
        interpreter.setVersionString(level.getVersionString());

        return baseName + " " + level.getPresentableName();
      }
    }

    return baseName;
  }

  /**
   * Builds the popup entries in a fixed order: detected home paths first, then LOCAL, then REMOTE
   * only when a remote interpreter manager exists.
   */
  private static List<String> getSuggestedSdkPaths() {
    List<String> list = new ArrayList<>();
    Collection<String> paths = PhpSdkType.getInstance().suggestHomePaths();
    ContainerUtil.addAll(list, paths);
    list.add(LOCAL);

    if (PhpRemoteInterpreterManager.getInstance() != null) {
      list.add(REMOTE);
    }

    return list;
  }

  @Override
  protected void onApply() {
    PhpInterpretersPhpInfoCache phpInfoCache = PhpInterpretersPhpInfoCache.getInstance();
    // The cache is cleared first so entries for interpreters that were removed or renamed do not
    // remain under their old names.
    phpInfoCache.clear();

    for (UnnamedConfigurable itemConfigurable : getItemConfigurables()) {
      // Item editors of any other type are skipped; a null phpinfo from an editor is stored as it
      // is.
      if (itemConfigurable instanceof PhpInterpreterConfigurable) {
        PhpInterpreterConfigurable interpreterConfigurable = (PhpInterpreterConfigurable) itemConfigurable;
        String interpreterName = interpreterConfigurable.getInterpreterName();
        PhpInfo phpInfo = interpreterConfigurable.getLastLoadedPhpInfo();
        phpInfoCache.setPhpInfo(interpreterName, phpInfo);
      }
    }
  }

  /**
   * List popup step whose entries are home paths or the LOCAL and REMOTE texts; subclasses decide
   * how each kind of choice creates an interpreter.
   */
  private static abstract class PhpInterpreterChooser extends BaseListPopupStep<String> {

    protected PhpInterpreterChooser(@NotNull List<String> paths) {
      super(PhpBundle.message("remote.interpreter.configure.selection.list.title"), paths);
    }

    /**
     * doFinalStep runs the creation after the popup closes; finalChoice is not consulted.
     */
    public PopupStep onChosen(final String selectedValue, final boolean finalChoice) {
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
            LocalFileSystem lfs = LocalFileSystem.getInstance();
            VirtualFile selectedFile = lfs.findFileByPath(selectedValue);

            // If the chosen path no longer resolves to a file, a warning is logged and a blank
            // local interpreter is created instead.
            if (selectedFile == null) {
              LOG.warn("Can not find php binary in " + selectedValue);
              createLocal();
            }
            else {
              createFromFilePath(selectedFile);
            }
          }
        }
      });
    }

    protected abstract void createLocal();

    protected abstract void createRemote();

    protected abstract void createFromFilePath(@NotNull VirtualFile path);
  }
}
