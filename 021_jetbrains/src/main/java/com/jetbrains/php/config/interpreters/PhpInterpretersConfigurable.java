/*
 * Backs the settings page where PHP interpreters are listed, added, renamed and edited. The
 * generic list editor it extends gets callbacks that rename, create and clone items, read a copy
 * of the global interpreter list, write the edited list back, and build one editor per
 * interpreter. When the user applies changes, the list goes back to PhpInterpretersManager and
 * onApply rebuilds the PhpInfo cache from what each item editor last loaded. The add action looks
 * for a PHP executable in each PATH directory and, if it finds any, offers them in a popup with a
 * final "Specify Other..." entry. Picking a binary pre-fills the interpreter's home and, when
 * possible, its debugger; if no binary is found, the superclass's default add behaviour runs.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NotNullFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.AnActionButton;
import com.intellij.util.containers.HashSet;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpInfoUtil;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.ui.PhpNamedItemsListEditor;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This configurable provides UI and logic to define/configure PhpInterpreters
 */
public class PhpInterpretersConfigurable extends PhpNamedItemsListEditor<PhpInterpreter> implements SearchableConfigurable {
  @NonNls private static final String DISPLAY_NAME = "Interpreters";
  @NonNls private static final String SUBJ_DISPLAY_NAME = "interpreter";

  private static final String HELP_TOPIC = "reference.settings.php.interpreters";
  /**
   * Passed to every PhpInterpreterConfigurable and to the progress-backed PhpInfo fetch in the add
   * action.
   */
  @NotNull private final Project myProject;
  /**
   * Popups opened by the add action are registered as children of this disposable, so they are
   * disposed together with it.
   */
  @NotNull private final Disposable myParentDisposable;


  /**
   * selectItem may be null and is handed unchanged to the superclass.
   */
  public PhpInterpretersConfigurable(@NotNull final Project project, @NotNull final Disposable parentDisposable, @Nullable String selectItem) {
    // Every interpreter may be renamed; the name is read from and written to the item itself.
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
          }, new NotNullFactory<PhpInterpreter>() {
            @NotNull
            @Override
            public PhpInterpreter create() {
              final PhpInterpreter item = new PhpInterpreter();
              if (item == null) {
                throw new IllegalStateException("@NotNull method com/jetbrains/php/config/interpreters/PhpInterpretersConfigurable$2.create must not return null");
              }
              return item;
            }
          }, new Cloner<PhpInterpreter>() {
            @NotNull
            @Override
            public PhpInterpreter cloneOf(@NotNull PhpInterpreter item) {
              if (item == null) {
                throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/config/interpreters/PhpInterpretersConfigurable$3.cloneOf must not be null");
              }
              final PhpInterpreter phpInterpreter = item.clone();
              if (phpInterpreter == null) {
                throw new IllegalStateException("@NotNull method com/jetbrains/php/config/interpreters/PhpInterpretersConfigurable$3.cloneOf must not return null");
              }
              return phpInterpreter;
            }
          }, new ItemsProvider<PhpInterpreter>() {
            @NotNull
            @Override
            public List<PhpInterpreter> getItems() {
              // Copying the list here means that adding or removing entries in the editor leaves
              // the manager's list untouched until applyItems runs.
              List<PhpInterpreter> listCopy = new ArrayList<PhpInterpreter>(PhpInterpretersManager.getInstance().getInterpreters());
              if (listCopy == null) {
                throw new IllegalStateException("@NotNull method com/jetbrains/php/config/interpreters/PhpInterpretersConfigurable$4.getItems must not return null");
              }
              return listCopy;
            }
          }, new ItemsConsumer<PhpInterpreter>() {
            @Override
            public void applyItems(@NotNull List<PhpInterpreter> items) {
              if (items == null) {
                throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/config/interpreters/PhpInterpretersConfigurable$5.applyItems must not be null");
              }
              // Replaces the whole stored list with the edited one; the manager copies it again
              // before storing it.
              PhpInterpretersManager.getInstance().setInterpreters(items);
            }
          }, new ConfigurableFactory<PhpInterpreter>() {
            @NotNull
            @Override
            public UnnamedConfigurable createConfigurable(@NotNull PhpInterpreter phpInterpreters) {
              if (phpInterpreters == null) {
                throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/config/interpreters/PhpInterpretersConfigurable$6.createConfigurable must not be null");
              }
              // Each interpreter gets its own editor bound to the project; onApply later reads the
              // name and last loaded PhpInfo back from these editors.
              final PhpInterpreterConfigurable interpreterConfigurable = new PhpInterpreterConfigurable(project, phpInterpreters);
              if (interpreterConfigurable == null) {
                throw new IllegalStateException("@NotNull method com/jetbrains/php/config/interpreters/PhpInterpretersConfigurable$6.createConfigurable must not return null");
              }
              return interpreterConfigurable;
            }
          }, new DefaultItemModelHandler<PhpInterpreter>(), selectItem);
    this.myProject = project;
    this.myParentDisposable = parentDisposable;
    setSubjectDisplayName(SUBJ_DISPLAY_NAME);
  }

  @NotNull
  @Override
  public String getId() {
    String helpTopic = getHelpTopic();
    if (helpTopic == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/php/config/interpreters/PhpInterpretersConfigurable.getId must not return null");
    }
    return helpTopic;
  }

  @NotNull
  @Override
  public String getHelpTopic() {
    String str = HELP_TOPIC;
    if (str == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/php/config/interpreters/PhpInterpretersConfigurable.getHelpTopic must not return null");
    }
    return str;
  }


  @Override
  public Runnable enableSearch(String option) {
    return null;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Override
  protected AnActionButton createAddAction() {
    return new AddAction(){
      @Override
      public void actionPerformed(AnActionEvent e) {
        // Binaries found in the PATH directories; when this set is empty the popup is skipped
        // entirely.
        final Set<VirtualFile> phpBinaries = findInstalledPhpBinaries();
        if (!phpBinaries.isEmpty()) {
          List<VirtualFile> phpBinaryList = new ArrayList<VirtualFile>(phpBinaries);
          // The null entry is the last element, and both getTextFor and onChosen treat null as the
          // "Specify Other..." choice.
          phpBinaryList.add(null); // for last "Other..." list item
          ListPopupStep phpHomeSteps = new BaseListPopupStep<VirtualFile>("Select Interpreter Path", phpBinaryList.toArray(new VirtualFile[phpBinaryList.size()])) {
            @NotNull
            @Override
            public String getTextFor(VirtualFile value) {
              final String s = value == null ? "Specify Other..." : value.getPresentableUrl();
              if (s == null) {
                throw new IllegalStateException("@NotNull method com/jetbrains/php/config/interpreters/PhpInterpretersConfigurable$7$1.getTextFor must not return null");
              }
              return s;
            }

            @Override
            public PopupStep onChosen(final VirtualFile selectedValue, boolean finalChoice) {
              // The "Other" choice creates a blank interpreter with no home or debugger, so the
              // user fills in everything. invokeLaterIfNeeded runs each branch on the event
              // dispatch thread.
              if (selectedValue == null) {
                UIUtil.invokeLaterIfNeeded(new Runnable() {
                  @Override
                  public void run() {
                    onItemCreated(createItem());
                  }
                });
              }
              else {
                UIUtil.invokeLaterIfNeeded(new Runnable() {
                  @Override
                  public void run() {
                    // The home is the directory that contains the binary; for example, a binary at
                    // /usr/bin/php gives the home /usr/bin. The binary was found as a child of a
                    // PATH directory, so it has a parent.
                    VirtualFile phpHome = selectedValue.getParent();
                    assert phpHome != null;
                    PhpInterpreter interpreter = createItem();
                    interpreter.setHome(phpHome.getPath());
                    // Runs the chosen binary with no extra arguments under a progress indicator. A
                    // null result leaves the debugger unset, and the interpreter is still added.
                    PhpInfo phpInfo = PhpInfoUtil.getPhpConfigurationWithProgress(myProject, selectedValue, Collections.emptyList(), null);
                    // auto define interpreter debugger
                    if (phpInfo != null) {
                      // Picks a debugger id from the loaded extension names; with no recognised
                      // extension this is null and the interpreter keeps its default.
                      String debuggerId = PhpDebugUtil.getLoadedDebuggerId(phpInfo.getLoadedExtensions());
                      if (debuggerId != null) {
                        interpreter.setDebuggerId(debuggerId);
                      }
                    }
                    onItemCreated(interpreter);
                  }
                });
              }
              // The choice ends the popup without opening a sub-step, and the real work runs in
              // the Runnable above.
              return PopupStep.FINAL_CHOICE;
            }
          };

          ListPopup popup = JBPopupFactory.getInstance().createListPopup(phpHomeSteps);
          // Ties the popup's lifetime to the parent disposable, so it cannot outlive the settings
          // dialog.
          Disposer.register(myParentDisposable, popup);
          InputEvent event = e.getInputEvent();
          // A mouse click places the popup at the click point on screen; keyboard or other input
          // lets the platform choose a position from the data context.
          if (event instanceof MouseEvent) {
            Point location = ((MouseEvent)event).getLocationOnScreen();
            popup.showInScreenCoordinates(myWholePanel, location);
          }
          else {
            popup.showInBestPositionFor(e.getDataContext());
          }
        }
        else {
          // With no PHP binary on PATH, the add action falls back to the superclass's plain add
          // behaviour.
          super.actionPerformed(e);
        }
      }
    };
  }

  @NotNull
  private static Set<VirtualFile> findInstalledPhpBinaries() {
    final Set<VirtualFile> phpBinaries = new HashSet<VirtualFile>();
    for (String path : StringUtil.split(System.getenv("PATH"), File.pathSeparator)) {
      VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(path);
      if (virtualFile != null) {
        VirtualFile phpBinary = virtualFile.findChild(PhpProjectConfigurationFacade.PHP_EXECUTABLE);
        if (phpBinary != null) {
          phpBinaries.add(phpBinary);
        }
      }
    }
    if (phpBinaries == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/php/config/interpreters/PhpInterpretersConfigurable.findInstalledPhpBinaries must not return null");
    }
    return phpBinaries;
  }

  @Override
  protected void onApply() {
    final PhpInterpretersPhpInfoCache phpInfoCache = PhpInterpretersPhpInfoCache.getInstance();
    // clean cache (some interpreters may be removed or some changed by this moment)
    phpInfoCache.clear();
    // fill cache with freshly fetched info
    List<UnnamedConfigurable> itemConfigurables = getItemConfigurables();
    for (UnnamedConfigurable itemConfigurable : itemConfigurables) {
      // Item editors of any other type are skipped and contribute nothing to the cache.
      if (itemConfigurable instanceof PhpInterpreterConfigurable) {
        PhpInterpreterConfigurable interpreterConfigurable = (PhpInterpreterConfigurable)itemConfigurable;
        final String interpreterName = interpreterConfigurable.getInterpreterName();
        final PhpInfo phpInfo = interpreterConfigurable.getLastLoadedPhpInfo();
        phpInfoCache.setPhpInfo(interpreterName, phpInfo);
      }
    }
  }

}
