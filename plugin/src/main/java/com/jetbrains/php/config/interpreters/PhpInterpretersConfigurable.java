/*
 * Settings page that edits the project's interpreters as a master-detail list. The constructor
 * wires the generic list editor to read a copy of the manager's interpreters, write edits back
 * through setInterpreters, and build a PhpInterpreterConfigurable for each item. The Add action
 * shows a popup of suggested local binaries plus generic local and remote entries, and each choice
 * creates an interpreter and passes it to onItemCreated. Suggested names come from the
 * interpreter's phpinfo, and name-to-phpinfo pairs are kept in a per-project cache that is rebuilt
 * on apply. Validation rejects duplicate names, and deleting a remote interpreter that PHPUnit
 * settings use asks for confirmation first.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MasterDetailsComponent;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpInfoUtil;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.phpunit.PhpUnitSettingsManager;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.ui.PhpNamedCloneableItemsListEditor;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInterpretersConfigurable extends PhpNamedCloneableItemsListEditor<PhpInterpreter> implements SearchableConfigurable {
  private static final Logger LOG = Logger.getInstance(PhpInterpretersConfigurable.class);

  private static final String ANOTHER_LOCAL = "Other Local...";
  private static final String LOCAL = "Local Path to Interpreter...";
  private static final String REMOTE = "From Docker, Vagrant, VM, Remote...";
  @NonNls private static final String DISPLAY_NAME = "CLI Interpreters";
  @NonNls private static final String SUBJ_DISPLAY_NAME = "interpreter";
  private static final String HELP_TOPIC = "reference.settings.php.interpreters";

  @NotNull private final Project myProject;


  public PhpInterpretersConfigurable(@NotNull Project project, @Nullable String initialElement) {
    // Every interpreter may be renamed; the name shown in the list is read from and written to the
    // interpreter itself.
    super(new Namer<PhpInterpreter>() {
            @Override
            public String getName(PhpInterpreter interpreter) {
              return interpreter.getName();
            }

            @Override
            public boolean canRename(PhpInterpreter item) {
              return true;
            }

            @Override
            public void setName(PhpInterpreter interpreter, String name) {
              interpreter.setName(name);
            }
          },
          () -> new PhpInterpreter(),
          interpreter -> interpreter.clone(),
          () -> new ArrayList<>(PhpInterpretersManagerImpl.getInstance(project).getInterpreters()),
          items -> PhpInterpretersManagerImpl.getInstance(project).setInterpreters(items),
          item -> new PhpInterpreterConfigurable(project, item),
          new DefaultItemModelHandler(),
          initialElement);
    // The project is kept for phpinfo queries, the info cache and PHPUnit settings lookups made
    // later by the actions.
    this.myProject = project;
    setShowIcons(true);
    setSubjectDisplayName(SUBJ_DISPLAY_NAME);
  }


  @NotNull
  @Override
  public String getId() {
    // The help topic string doubles as the configurable's id.
    return getHelpTopic();
  }

  @NotNull
  @Override
  public String getHelpTopic() {
    return HELP_TOPIC;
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
        // The popup entries come from getSuggestedSdkPaths, ordered remote option first (if
        // present), then local paths or a generic local entry.
        List<String> paths = getSuggestedSdkPaths();
        if (!paths.isEmpty()) {
          final ListPopup popup = JBPopupFactory.getInstance()
            .createListPopup(new PhpInterpreterChooser(paths) {
              @Override
              protected void createFromFilePath(@NotNull VirtualFile selectedFile) {
                final PhpInterpreter interpreter = createItem();
                interpreter.setHomePath(FileUtil.toSystemDependentName(selectedFile.getPath()));
                // phpinfo is queried with no parent component; when it succeeds and some debugger
                // is loaded, the interpreter takes whichever id the set yields first.
                final PhpInfo phpInfo = PhpInfoUtil.getPhpInfo(myProject, interpreter, null);
                if (phpInfo != null) {
                  final Set<String> ids = PhpDebugUtil.getLoadedDebuggerIds(phpInfo);

                  if (!ids.isEmpty()) {
                    interpreter.setDebuggerId(ids.iterator().next());
                  }
                }
                onItemCreated(interpreter);
              }

              @Override
              protected void createRemote() {
                final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();

                if (manager != null) {
                  // The manager receives a factory for a blank item and builds the remote
                  // interpreter itself; a null result adds nothing to the list.
                  final PhpInterpreter newInterpreter = manager.addRemoteSdk(myProject, () -> createItem());
                  if (newInterpreter != null) {
                    onItemCreated(newInterpreter);
                  }
                }
                else {
                  Messages.showErrorDialog("The Remote Hosts Access plugin is missing. Please enable the plugin in " +
                                           ShowSettingsUtil.getSettingsMenuName() + " | Plugins.", "Add Remote Interpreter");
                }
              }

              @Override
              protected void createLocal() {
                onItemCreated(createItem());
              }
            });
          // A mouse click opens the popup at the click point on screen; keyboard or other triggers
          // let the popup choose a position from the data context.
          final InputEvent inputEvent = e.getInputEvent();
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

  @Override
  protected AnAction createDeleteAction() {
    // Delete is enabled only when every selected node's interpreter passes canDelete.
    return new PhpInterpreterDeleteAction(forAll(o -> canDelete(((PhpInterpreter)((MasterDetailsComponent.MyNode)o).getConfigurable().getEditableObject()))));
  }

  @NotNull
  @Override
  public String suggestUniqueName(PhpInterpreter data) {
    // Unlike suggestName below, phpinfo is fetched with the whole panel as parent; the result is
    // cached under the final unique name, not the raw suggestion.
    final PhpInfo phpInfo = PhpInfoUtil.getPhpInfo(myProject, data, myWholePanel);
    final String name = suggestUniqueName(suggestName(data, phpInfo));
    final PhpInterpretersPhpInfoCacheImpl phpInfoCache = PhpInterpretersPhpInfoCacheImpl.getInstance(myProject);
    phpInfoCache.setPhpInfo(name, phpInfo);
    return name;
  }

  @NotNull
  @Override
  protected String suggestName(PhpInterpreter data) {
    // No parent component is passed here, and nothing is cached.
    final PhpInfo phpInfo = PhpInfoUtil.getPhpInfo(myProject, data, null);
    return suggestName(data, phpInfo);
  }

  @NotNull
  protected String suggestName(@NotNull PhpInterpreter data, @Nullable PhpInfo phpInfo) {
    // Naming is delegated to the interpreter's PHP SDK data, which gets phpinfo possibly null.
    return data.getPhpSdkAdditionalData().suggestName(phpInfo);
  }

  /**
   * Example: with remote support and home paths p1 and p2 the result is [REMOTE, p1, p2,
   * ANOTHER_LOCAL]; with no home paths and no remote support it is just [LOCAL].
   */
  private static List<String> getSuggestedSdkPaths() {
    List<String> data = new ArrayList<String>();
    if (PhpRemoteInterpreterManager.getInstance() != null) {
      data.add(REMOTE);
    }
    final Collection<String> homePaths = PhpSdkType.getInstance().suggestHomePaths();
    if (homePaths.isEmpty()) {
      data.add(LOCAL);
    }
    else {
      ContainerUtil.addAll(data, homePaths);
      data.add(ANOTHER_LOCAL);
    }
    return data;
  }

  @NotNull
  @Override
  protected PhpInterpreter cloneItem(PhpInterpreter itemToClone) {
    // A fresh id is assigned so the copy does not share the original's id, since id lookups in the
    // manager return only the first match.
    PhpInterpreter interpreter = super.cloneItem(itemToClone);
    interpreter.setId(PhpInterpreter.getNextId());
    return interpreter;
  }

  @Override
  protected void validate() throws ConfigurationException {
    // Example: names php7, php8, php7 pass the first two and throw on the third; two null names
    // also count as a duplicate because the HashSet accepts null.
    final Set<String> usedNames = new HashSet<String>();
    for (final PhpInterpreter interpreter : getItems()) {
      final String name = interpreter.getName();
      if (usedNames.contains(name)) {
        throw new ConfigurationException(PhpBundle.message("PhpInterpreter.configuration.duplicate.interpreter.name", name));
      }
      usedNames.add(name);
    }
  }

  @Override
  protected void onApply() {
    final PhpInterpretersPhpInfoCache phpInfoCache = PhpInterpretersPhpInfoCacheImpl.getInstance(myProject);
    // Clearing before refilling means interpreters that were removed or renamed leave no entry
    // under their old names; each remaining one is stored under its current name with its last
    // loaded phpinfo.
    phpInfoCache.clear();
    final List<UnnamedConfigurable> items = getItemConfigurables();
    for (UnnamedConfigurable item : items) {
      if (item instanceof PhpInterpreterConfigurable) {
        final PhpInterpreterConfigurable interpreterConfigurable = (PhpInterpreterConfigurable)item;
        final String interpreterName = interpreterConfigurable.getInterpreterName();
        final PhpInfo phpInfo = interpreterConfigurable.getLastLoadedPhpInfo();
        phpInfoCache.setPhpInfo(interpreterName, phpInfo);
      }
    }
  }

  private abstract static class PhpInterpreterChooser extends BaseListPopupStep<String> {
    /**
     * Index of the entry that gets a separator above it; -1 means none.
     */
    private int mySeparator = -1;

    protected PhpInterpreterChooser(@NotNull List<String> suggestions) {
      super(PhpBundle.message("PhpInterpreter.configuration.selection.list.title"), suggestions);
      final List<String> values = getValues();
      // A separator is drawn only when the remote entry is first and at least two more entries
      // follow it: for [REMOTE, p1, ANOTHER_LOCAL] it sits above p1, while [REMOTE, LOCAL] gets
      // none.
      if (values.size() > 2 && REMOTE.equals(getValues().get(0))) {
        mySeparator = 1;
      }
    }

    @Override
    public ListSeparator getSeparatorAbove(String value) {
      if (mySeparator != -1) {
        final List<String> values = getValues();
        // Compared by position, so the separator appears only above the entry at index
        // mySeparator.
        if (values.indexOf(value) == mySeparator) {
          return new ListSeparator();
        }
      }

      return super.getSeparatorAbove(value);
    }

    @Override
    public PopupStep onChosen(final String selectedValue, final boolean finalChoice) {
      // doFinalStep closes the popup and then runs this runnable, so creation happens after the
      // popup is gone.
      return doFinalStep(() -> {
        if (LOCAL.equals(selectedValue) || ANOTHER_LOCAL.equals(selectedValue)) {
          createLocal();
        }
        else if (REMOTE.equals(selectedValue)) {
          createRemote();
        }
        else {
          // Any entry that is not one of the fixed labels is treated as a home path; if the local
          // file system cannot resolve it, a warning is logged and a blank local interpreter is
          // created instead.
          final VirtualFile selectedFile = LocalFileSystem.getInstance().findFileByPath(selectedValue);
          if (selectedFile == null) {
            LOG.warn("Can not find php binary in " + selectedValue);
            createLocal();
          }
          else {
            createFromFilePath(selectedFile);
          }
        }
      });
    }

    protected abstract void createLocal();

    protected abstract void createRemote();

    protected abstract void createFromFilePath(@NotNull VirtualFile selectedFile);
  }

  private class PhpInterpreterDeleteAction extends MyDeleteAction {
    public PhpInterpreterDeleteAction(Condition<Object[]> availableCondition) {
      super(availableCondition);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      final PhpInterpreter selectedInterpreter = getSelectedItem();
      // Only remote interpreters are checked against PHPUnit settings; any other selection goes
      // straight to the normal delete.
      final boolean isRemoteInterpreterSelected = selectedInterpreter != null && selectedInterpreter.isRemote();

      if (isRemoteInterpreterSelected) {
        final PhpUnitSettingsManager phpUnitSettingsManager = PhpUnitSettingsManager.getInstance(myProject);

        if (phpUnitSettingsManager.getSettingsByInterpreter(selectedInterpreter) != null) {
          final String title = PhpBundle.message("PhpInterpreter.php.dependent.configuration.exists.title");
          final String message = PhpBundle.message("PhpInterpreter.php.dependent.configuration.exists", "PHPUnit");
          final int result = Messages.showYesNoDialog(myProject, message, title, UIUtil.getQuestionIcon());
          // 0 is the Yes answer; both branches return here so the base delete never runs twice.
          if (0 == result) {
            super.actionPerformed(e);
          }
          return;
        }
      }

      super.actionPerformed(e);
    }
  }
}
