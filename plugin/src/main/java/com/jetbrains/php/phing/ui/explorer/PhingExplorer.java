/*
 * Shows the project's registered Phing build files and their targets in a tree, from which the
 * user can add or remove build files, run a file or target, hide targets, edit file properties,
 * configure before-run execution and assign keyboard shortcuts. The tree is built asynchronously
 * from a StructureTreeModel over PhingExplorerTreeStructure. DOM events, before-run task changes
 * and PhingStateService listener callbacks invalidate that model so it is recomputed. Most actions
 * start from the current selection: helper methods walk from a selected node up through its
 * parents to find the enclosing build-file or target descriptor. Shared state such as the build
 * files, the global hide flag and the Phing path lives in PhingStateService. dispose detaches the
 * state listener and nulls the fields, so several methods check myTree or myModel for null first.
 */
package com.jetbrains.php.phing.ui.explorer;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.execution.RunManagerListener;
import com.intellij.icons.AllIcons;
import com.intellij.ide.CommonActionsManager;
import com.intellij.ide.DataManager;
import com.intellij.ide.DefaultTreeExpander;
import com.intellij.ide.TreeExpander;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.ide.util.treeView.IndexComparator;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.keymap.impl.ui.EditKeymapsDialog;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsActions;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TreeUIHelper;
import com.intellij.ui.tree.AsyncTreeModel;
import com.intellij.ui.tree.StructureTreeModel;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.IconUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.intellij.util.xml.DomEventListener;
import com.intellij.util.xml.DomManager;
import com.intellij.util.xml.events.DomEvent;
import com.jetbrains.php.phing.InvalidPhingFileException;
import com.jetbrains.php.phing.PhingActionIdUtils;
import com.jetbrains.php.phing.PhingBuildFile;
import com.jetbrains.php.phing.PhingBuildListener;
import com.jetbrains.php.phing.PhingBuildTarget;
import com.jetbrains.php.phing.PhingExecutionHandler;
import com.jetbrains.php.phing.PhingStateService;
import com.jetbrains.php.phing.ui.PhingConfigurable;
import com.jetbrains.php.phing.ui.PhingRunAction;

import icons.PhingIcons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.phing.PhingBundle.message;
import static com.jetbrains.php.phing.PhingBundle.messagePointer;

/**
 * The panel is its own Disposable. The tree models, the DOM listener, the message-bus connection
 * and the cleanup of the remove shortcut are all registered against it, so disposing the panel
 * releases them together.
 */
public final class PhingExplorer extends SimpleToolWindowPanel implements DataProvider, com.intellij.openapi.Disposable {
  private static final Icon ICON_REMOVE = IconUtil.getRemoveIcon();
  private static final Icon ICON_ADD = IconUtil.getAddIcon();
  @NonNls public static final String HELP_ID = "reference.phing.tool.window";
  /**
   * uiDataSnapshot publishes this panel under this key, so actions can reach the explorer through
   * the data context.
   */
  public static final DataKey<PhingExplorer> PHING_EXPLORER_KEY = DataKey.create("phingExplorerKey");

  /**
   * Invalidated whenever build files, DOM content or before-run tasks change. dispose sets it to
   * null, which is why buildFileRemoved checks it before use.
   */
  private StructureTreeModel myModel;
  private DefaultActionGroup myPopupActionGroup;
  /**
   * Kept in a field so that popupInvoked adds the same instance that createToolbarPanel put in the
   * toolbar. Its Delete shortcut is therefore registered only once.
   */
  private RemoveAction myRemoveAction;
  private Project myProject;
  private Tree myTree;
  /**
   * Created in the constructor before createToolbarPanel runs, because both the toolbar group and
   * every popup menu add this single instance.
   */
  private final PhingBuildFilePropertiesAction myPhingBuildFilePropertiesAction;
  private PhingStateListener myPhingBuildListener;
  private PhingStateService myPhingState;
  /**
   * The tree is supplied through a lambda, so the expander reads myTree when it is called instead
   * of capturing a value before the constructor assigns it.
   */
  private final TreeExpander myTreeExpander = new DefaultTreeExpander(() -> myTree) {
    @Override
    protected void collapseAll(@NotNull JTree tree, int keepSelectionLevel) {
      // Replaces whatever keep-selection level the caller asks for with a fixed level of 2.
      super.collapseAll(tree, 2);
    }

    @Override
    protected boolean isEnabled(@NotNull JTree tree) {
      // Expand all and collapse all stay disabled while no build file is registered, even when the
      // tree itself would allow them.
      return !myPhingState.getBuildFiles().isEmpty() && super.isEnabled(tree);
    }
  };

  public PhingExplorer(Project project) {
    super(true, true);
    myProject = project;
    myPhingState = PhingStateService.getInstance(myProject);
    // IndexComparator keeps children in the order the structure produces them, and this panel is
    // the model's parent disposable.
    myModel = new StructureTreeModel(new PhingExplorerTreeStructure(project), IndexComparator.getInstance(), this);
    // AsyncTreeModel computes nodes off the UI thread. The selection code below casts every path
    // component to DefaultMutableTreeNode and reads node descriptors from its user object.
    myTree = new Tree(new AsyncTreeModel(myModel, this));
    // With the root hidden, build files appear as the top-level rows.
    myTree.setRootVisible(false);
    myTree.setShowsRootHandles(true);
    myTree.setCellRenderer(new NodeRenderer());

    DefaultTreeSelectionModel selModel = new DefaultTreeSelectionModel();
    myTree.setSelectionModel(selModel);
    // Discontiguous selection lets the user pick several build files to remove at once, or several
    // targets to hide at once.
    selModel.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

    TreeUtil.installActions(myTree);
    TreeUIHelper.getInstance().installTreeSpeedSearch(myTree);

    myTree.addMouseListener(new PopupHandler() {
      @Override
      public void invokePopup(Component comp, int x, int y) {
        popupInvoked(comp, x, y);
      }
    });

    // Only a double-click on an actual row runs the selection. A click in empty space gives a null
    // path, so the method returns false and does not consume the event.
    new DoubleClickListener() {
      @Override
      protected boolean onDoubleClick(@NotNull MouseEvent e) {
        TreePath path = myTree.getPathForLocation(e.getX(), e.getY());
        if (path != null) {
          runSelection();
          return true;
        }
        return false;
      }
    }.installOn(myTree);

    // Enter runs the selection only while the tree has focus. dispose unregisters this binding
    // along with every other keystroke.
    myTree.registerKeyboardAction(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        runSelection();
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

    myPhingBuildFilePropertiesAction = new PhingBuildFilePropertiesAction();

    // This must come after myPhingBuildFilePropertiesAction is assigned, because
    // createToolbarPanel adds that field to the toolbar group.
    setToolbar(createToolbarPanel());
    setContent(ScrollPaneFactory.createScrollPane(myTree));

    // Registering the tree enables tooltips on its rows. dispose unregisters it.
    ToolTipManager.sharedInstance().registerComponent(myTree);

    // Any DOM event reported for the project triggers a full asynchronous rebuild. The listener is
    // removed when this panel is disposed.
    DomManager.getDomManager(project).addDomEventListener(new DomEventListener() {
      @Override
      public void eventOccured(@NotNull DomEvent event) {
        myModel.invalidateAsync();
      }
    }, this);

    // Rebuilds the tree whenever before-run tasks change. The bus connection is tied to this panel
    // and closes with it.
    myProject.getMessageBus().connect(this).subscribe(RunManagerListener.TOPIC, new RunManagerListener() {
      @Override
      public void beforeRunTasksChanged() {
        myModel.invalidateAsync();
      }
    });

    // A changed build file refreshes only its own subtree through invalidateForFile, while adding
    // or removing a file rebuilds the whole tree.
    myPhingBuildListener = new PhingStateListener() {
      @Override
      public void buildFileChanged(PhingBuildFile buildFile) {
        invalidateForFile(buildFile);
      }

      @Override
      public void buildFileAdded(PhingBuildFile buildFile) {
        myModel.invalidateAsync();
      }

      @Override
      public void buildFileRemoved(PhingBuildFile buildFile) {
        if (myModel != null) {
          myModel.invalidateAsync();
        }
      }
    };
    // This listener is not tied to a Disposable, so dispose has to remove it explicitly.
    PhingStateService.getInstance(myProject).addPhingStateListener(myPhingBuildListener);
  }

  @Override
  public void dispose() {
    // The first dispose clears the fields, so these null checks make a second dispose call do
    // nothing.
    if (myProject != null && myPhingBuildListener != null) {
      PhingStateService.getInstance(myProject).removePhingStateListener(myPhingBuildListener);
    }
    myProject = null;
    myPhingState = null;
    myPhingBuildListener = null;
    myModel = null;
    if (myTree != null) {
      ToolTipManager.sharedInstance().unregisterComponent(myTree);
      // Unregisters the Enter binding together with any other keyboard action registered on the
      // tree.
      for (KeyStroke keyStroke : myTree.getRegisteredKeyStrokes()) {
        myTree.unregisterKeyboardAction(keyStroke);
      }
      myTree = null;
    }
  }

  /**
   * The action group is built once and cached in myPopupActionGroup; any later call only wraps the
   * same group in a new toolbar. The toolbar place string "PhingExplorerToolbar" matters because
   * RemoveAction.update compares against it.
   */
  private JPanel createToolbarPanel() {
    if (myPopupActionGroup == null) {
      myPopupActionGroup = new DefaultActionGroup();
      myPopupActionGroup.add(new AddAction());
      myRemoveAction = new RemoveAction();
      myPopupActionGroup.add(myRemoveAction);
      myPopupActionGroup.add(ActionManager.getInstance().getAction("RunPhingBuild"));

      myPopupActionGroup.add(new ShowAllTargetsAction());

      CommonActionsManager commonActionsManager = CommonActionsManager.getInstance();

      // Both the expand and collapse actions work through myTreeExpander, so its isEnabled
      // override governs whether they are enabled.
      AnAction action = commonActionsManager.createExpandAllAction(myTreeExpander, this);
      action.getTemplatePresentation().setDescription(messagePointer("phing.explorer.expand.all.nodes.action.description"));
      myPopupActionGroup.add(action);
      action = commonActionsManager.createCollapseAllAction(myTreeExpander, this);
      action.getTemplatePresentation().setDescription(messagePointer("phing.explorer.collapse.all.nodes.action.description"));
      myPopupActionGroup.add(action);

      myPopupActionGroup.add(myPhingBuildFilePropertiesAction);
    }
    ActionToolbar actionToolBar =
      ActionManager.getInstance().createActionToolbar("PhingExplorerToolbar", myPopupActionGroup, true);
    JPanel buttonsPanel = new JPanel(new BorderLayout());
    buttonsPanel.add(actionToolBar.getComponent(), BorderLayout.CENTER);
    return buttonsPanel;
  }

  /**
   * The chooser accepts several XML files, and cancelling returns an empty array, in which case
   * nothing happens. Registration is deferred with invokeLater. A file that throws
   * InvalidPhingFileException is collected rather than stopping the loop, so picking three files
   * where one is invalid registers two and lists the third in a single warning, one presentable
   * URL per line.
   */
  private void addBuildFile() {
    final FileChooserDescriptor descriptor = createXmlDescriptor();
    descriptor.setTitle(message("select.phing.build.file.dialog.title"));
    descriptor.setDescription(message("select.phing.build.file.dialog.description"));
    final VirtualFile[] files = FileChooser.chooseFiles(descriptor, myProject, null);
    if (files.length == 0) {
      return;
    }

    ApplicationManager.getApplication().invokeLater(() -> {
      // myPhingState is read when the deferred runnable executes, not when the chooser closes.
      PhingStateService phingState = myPhingState;
      ArrayList<VirtualFile> ignoredFiles = new ArrayList<>();
      for (final VirtualFile file : files) {
        try {
          phingState.addBuildFile(file);
        }
        catch (InvalidPhingFileException e2) {
          ignoredFiles.add(file);
        }
      }
      if (ignoredFiles.size() != 0) {
        Messages.showWarningDialog(myProject, StringUtil
                                     .join(ignoredFiles, (ignoredFile) -> ignoredFile.getPresentableUrl(), "\n"),
                                   message("cannot.phing.phing.files.dialog.title"));
      }
    });
  }

  /**
   * Runs only a selection that canRunSelection accepts. If the Phing path is invalid, the settings
   * page is opened and the path is checked again; the run is abandoned if the path is still
   * invalid. A build-file node produces a null target name, and runBuild receives it as is.
   */
  private void runSelection() {
    if (!canRunSelection()) {
      return;
    }
    if (PhingStateService.isPhingPathInvalid(myPhingState.getPhingPath())) {
      askForPhingConfiguration(false);
      if (PhingStateService.isPhingPathInvalid(myPhingState.getPhingPath())) {
        return;
      }
    }
    PhingBuildFile buildFile = getCurrentBuildFile();
    // canRunSelection has already required exactly one selected path, which satisfies the
    // assertion in getTargetNameFromPath.
    TreePath[] paths = myTree.getSelectionPaths();
    String target = getTargetNameFromPath(paths);
    PhingExecutionHandler.runBuild(buildFile, target, null, PhingBuildListener.NULL, DataManager.getInstance().getDataContext(myTree));
  }

  /**
   * True only when exactly one row is selected and the build file enclosing the lead selection
   * path exists.
   */
  private boolean isSingleFileSelected() {
    final TreePath[] paths = myTree.getSelectionPaths();
    if (paths == null || paths.length != 1) {
      return false;
    }

    final PhingBuildFile file = getCurrentBuildFile();
    return file != null && file.exists();
  }

  /**
   * Every selected node must be either a target node or a build-file node, and its build file must
   * be the same object as the current build file. Because the identity is compared with != rather
   * than equals, a different PhingBuildFile instance for the same file is rejected. Any other kind
   * of node makes the result false.
   */
  private boolean canRunSelection() {
    if (myTree == null) {
      return false;
    }

    if (!isSingleFileSelected()) {
      return false;
    }

    final PhingBuildFile buildFile = getCurrentBuildFile();
    if (buildFile == null || !buildFile.exists()) {
      return false;
    }

    final TreePath[] paths = myTree.getSelectionPaths();
    if (paths == null) {
      return false;
    }

    for (final TreePath path : paths) {
      final DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
      PhingBuildFileNodeDescriptor buildFileNodeDescriptor;
      final Object userObject = node.getUserObject();
      if (userObject instanceof PhingTargetNodeDescriptor) {
        // Assumes that a target node's direct parent holds the build-file descriptor. The cast
        // fails if some other kind of node sits in between.
        buildFileNodeDescriptor = (PhingBuildFileNodeDescriptor)((DefaultMutableTreeNode)node.getParent()).getUserObject();
      }
      else if (userObject instanceof PhingBuildFileNodeDescriptor) {
        buildFileNodeDescriptor = (PhingBuildFileNodeDescriptor)userObject;
      }
      else {
        buildFileNodeDescriptor = null;
      }
      if (buildFileNodeDescriptor == null || buildFileNodeDescriptor.getBuildFile() != buildFile) {
        return false;
      }
    }
    return true;
  }

  private static final Logger LOG = Logger.getInstance(PhingExplorer.class);

  /**
   * Callers must pass a non-null array with at most one path, and the assertion logs a violation.
   * A single target node yields that target's name. A build-file node or an empty array yields
   * null.
   */
  @Nullable
  private static String getTargetNameFromPath(TreePath[] paths) {
    LOG.assertTrue(paths.length < 2);
    String target = null;
    if (paths.length == 1) {
      final Object o = ((DefaultMutableTreeNode)paths[0].getLastPathComponent()).getUserObject();
      if (o instanceof PhingTargetNodeDescriptor) {
        final PhingBuildTarget buildTarget = ((PhingTargetNodeDescriptor)o).getTarget();
        target = buildTarget.getName();
      }
    }
    return target;
  }

  @Nullable
  private PhingBuildFile getCurrentBuildFile() {
    Iterator<PhingBuildFile> iterator = getCurrentBuildFiles(true).iterator();
    return iterator.hasNext() ? iterator.next() : null;
  }

  @NotNull
  private Set<PhingBuildFile> getCurrentBuildFiles(boolean single) {
    if (myTree == null) {
      return Collections.emptySet();
    }
    TreePath[] paths;
    if (single) {
      final TreePath path = myTree.getSelectionPath();
      if (path == null) {
        return Collections.emptySet();
      }
      paths = new TreePath[]{path};
    }
    else {
      paths = myTree.getSelectionPaths();
      if (paths == null) {
        return Collections.emptySet();
      }
    }
    Set<PhingBuildFile> files = new HashSet<>(paths.length);
    for (TreePath path : paths) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
      while (node != null) {
        final Object userObject = node.getUserObject();
        if (userObject instanceof PhingBuildFileNodeDescriptor) {
          files.add(((PhingBuildFileNodeDescriptor)userObject).getBuildFile());
        }
        node = (DefaultMutableTreeNode)node.getParent();
      }
    }
    return files;
  }

  /**
   * Builds a new group on each invocation, but reuses the toolbar's RemoveAction and properties
   * action instances. The place string "PhingExplorerPopup" is what
   * PhingBuildFilePropertiesAction.update checks when deciding whether to hide itself.
   */
  private void popupInvoked(Component comp, int x, int y) {
    DefaultActionGroup group = new DefaultActionGroup();
    group.add(ActionManager.getInstance().getAction("RunPhingBuild"));
    group.add(ActionManager.getInstance().getAction("EditSource"));
    group.add(myRemoveAction);

    group.add(new ExecuteBeforeRunAction());
    group.add(new AssignShortcutAction());
    group.add(new HideAction());

    group.add(myPhingBuildFilePropertiesAction);
    final ActionPopupMenu popupMenu = ActionManager.getInstance().createActionPopupMenu("PhingExplorerPopup", group);
    final JPopupMenu component = popupMenu.getComponent();
    component.show(comp, x, y);
  }

  @Override
  public void uiDataSnapshot(@NotNull DataSink sink) {
    // The explorer, the tree expander and the help id are always published. The remaining keys are
    // published only when something is selected inside a build file.
    super.uiDataSnapshot(sink);
    final TreePath[] paths = myTree.getSelectionPaths();
    Object selection = TreeUtil.getLastUserObject(myTree.getLeadSelectionPath());
    PhingBuildFile buildFile = getCurrentBuildFile();
    sink.set(PHING_EXPLORER_KEY, this);
    sink.set(PlatformDataKeys.TREE_EXPANDER, myTreeExpander);
    sink.set(PlatformCoreDataKeys.HELP_ID, HELP_ID);

    if (paths == null) return;
    if (buildFile == null) return;

    // The run keys are set only for a selection that could be run directly, so the run action sees
    // the same rule that runSelection uses.
    if (canRunSelection()) {
      sink.set(PhingRunAction.SELECTED_BUILD_FILE, buildFile);
      sink.set(PhingRunAction.SELECTED_TARGET, getTargetNameFromPath(paths));
    }

    if (isSingleFileSelected() && selection instanceof PhingTargetNodeDescriptor) {
      // Computed lazily. It yields the target's descriptor only when that descriptor can navigate,
      // and null otherwise.
      sink.lazy(CommonDataKeys.NAVIGATABLE, () -> {
        final PhingBuildTarget buildTarget = ((PhingTargetNodeDescriptor)selection).getTarget();
        final Navigatable descriptor = buildTarget.getOpenFileDescriptor();
        if (descriptor != null && descriptor.canNavigate()) {
          return descriptor;
        }
        return null;
      });
    }

    // For each selected path only the nearest build-file ancestor is taken, and the walk stops
    // there through break. Null or invalid files are skipped. Duplicates are kept when several
    // selected nodes share a file. An empty result is returned as null rather than as an empty
    // array.
    sink.lazy(CommonDataKeys.VIRTUAL_FILE_ARRAY, () -> {
      ArrayList<VirtualFile> result = new ArrayList<>();
      for (TreePath path : paths) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
        while (node != null) {
          Object userObject = node.getUserObject();
          if (!(userObject instanceof PhingBuildFileNodeDescriptor)) {
            node = (DefaultMutableTreeNode)node.getParent();
            continue;
          }
          final PhingBuildFile file = ((PhingBuildFileNodeDescriptor)userObject).getBuildFile();
          if (file != null) {
            final VirtualFile virtualFile = file.getFile();
            if (virtualFile != null && virtualFile.isValid()) {
              result.add(virtualFile);
            }
          }
          break;
        }
      }

      return result.isEmpty() ? null : VfsUtilCore.toVirtualFileArray(result);
    });
  }

  private static FileChooserDescriptor createXmlDescriptor() {
    // Allows several files, excludes JAR contents and filters by the XML file type.
    return FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor().withExtensionFilter(XmlFileType.INSTANCE);
  }

  private final class AddAction extends AnAction {
    private AddAction() {
      super(messagePointer("add.phing.file.action.name"),
            messagePointer("add.phing.file.action.description"), ICON_ADD);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      addBuildFile();
    }
  }

  /**
   * Binds the Delete shortcut on the tree and unbinds it through a Disposable registered on the
   * explorer. The instance is created from createToolbarPanel, after myTree has been assigned.
   */
  private final class RemoveAction extends AnAction {
    private RemoveAction() {
      super(message("remove.phing.file.action.name"),
            message("remove.phing.file.action.description"), ICON_REMOVE);
      registerCustomShortcutSet(CommonShortcuts.getDelete(), myTree);
      Disposer.register(PhingExplorer.this, new com.intellij.openapi.Disposable() {
        @Override
        public void dispose() {
          unregisterCustomShortcutSet(myTree);
        }
      });
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      // Removes every build file enclosing any selected node after a single Yes/No confirmation.
      // The dialog text is the file's URL for one file, or a count message for several, and both
      // the size and the text are passed to the message.
      Set<PhingBuildFile> buildFilesSet = getCurrentBuildFiles(false);
      if (buildFilesSet.isEmpty()) {
        return;
      }
      final int size = buildFilesSet.size();

      String text;
      if (size == 1) {
        text = buildFilesSet.iterator().next().getPresentableUrl();
      }
      else {
        text = message("remove.0.files", size);
      }

      final int result = Messages.showYesNoDialog(myProject,
                                                  message("remove.the.reference.to.file.confirmation.text", size, text),
                                                  message("confirm.remove.dialog.title"), Messages.getQuestionIcon());
      if (result != Messages.YES) {
        return;
      }
      for (final PhingBuildFile phingBuildFile : buildFilesSet) {
        myPhingState.removeBuildFile(phingBuildFile);
      }
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
      // On the toolbar the action is enabled only when the selection lies inside a build file. In
      // other places it is always enabled, and actionPerformed then returns quietly if nothing is
      // selected.
      if ("PhingExplorerToolbar".equals(event.getPlace())) {
        event.getPresentation().setEnabled(getCurrentBuildFile() != null);
      }
      else {
        event.getPresentation().setEnabled(true);
      }
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      return ActionUpdateThread.BGT;
    }
  }

  /**
   * Marks or unmarks the selected targets as hidden, and turns on the global hide flag when
   * needed.
   */
  private final class HideAction extends AnAction {
    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
      List<PhingBuildTarget> targets = getSelectedTargets();
      if (targets.isEmpty()) {
        return;
      }

      // The choice depends on the global flag and on the first selected target only. If hiding is
      // already on, unmark is false, so each target is marked and its file's subtree is refreshed.
      // If hiding is off and the first target is already marked, all the targets are unmarked and
      // refreshed locally. If hiding is off and the first target is unmarked, all are marked, then
      // the flag is switched on and the whole tree is rebuilt once.
      boolean targetsAreHidden = myPhingState.isHideTargets();
      boolean unmark = !targetsAreHidden && unmarkToHideSelectedTargets(targets);
      boolean localUpdate = targetsAreHidden || unmark;

      for (PhingBuildTarget target : targets) {
        if (unmark) {
          target.getContextBuildFile().getTargetsToHide().remove(target.getName());
        }
        else {
          target.getContextBuildFile().addTargetToHide(target.getName());
        }

        if (localUpdate) {
          // Runs once per target, so several targets from the same file invalidate that file's
          // subtree repeatedly.
          invalidateForFile(target.getContextBuildFile());
        }
      }

      if (!localUpdate) {
        myPhingState.setHideTargets(true);
        myModel.invalidateAsync();
      }
    }

    @NotNull
    private List<PhingBuildTarget> getSelectedTargets() {
      final TreePath[] paths = myTree.getSelectionPaths();
      if (paths == null) {
        return Collections.emptyList();
      }

      List<PhingBuildTarget> targets = new ArrayList<>();

      for (TreePath path : paths) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
        while (node != null) {
          Object userObject = node.getUserObject();
          if (userObject instanceof PhingTargetNodeDescriptor) {
            targets.add(((PhingTargetNodeDescriptor)userObject).getTarget());
          }

          node = (DefaultMutableTreeNode)node.getParent();
        }
      }

      return targets;
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
      List<PhingBuildTarget> selectedTargets = getSelectedTargets();
      final Presentation presentation = event.getPresentation();
      if (selectedTargets.isEmpty()) {
        presentation.setVisible(false);
      }
      else {
        presentation.setVisible(true);
        if (unmarkToHideSelectedTargets(selectedTargets)) {
          presentation.setText(messagePointer("hide.action.text.unmark"));
        }
        else {
          presentation.setText(messagePointer("hide.action.text.mark"));
        }
      }
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      return ActionUpdateThread.BGT;
    }

    /**
     * Requires a non-empty list, and both callers check for that beforehand.
     */
    private static boolean unmarkToHideSelectedTargets(List<PhingBuildTarget> selectedTargets) {
      PhingBuildTarget firstTarget = selectedTargets.get(0);
      return firstTarget.getContextBuildFile().getTargetsToHide().contains(firstTarget.getName());
    }
  }

  /**
   * Locates the node whose object is this build file and invalidates its path with the flag set to
   * true. If no such node is found, nothing happens.
   */
  private void invalidateForFile(PhingBuildFile buildFile) {
    TreeNode node = TreeUtil.findNodeWithObject(buildFile, myModel, myModel.getRoot());
    if (node != null) {
      TreePath pathFromRoot = TreeUtil.getPathFromRoot(node);
      myModel.invalidate(pathFromRoot, true);
    }
  }

  /**
   * When hiding is on (selected), the "show" text is returned; otherwise the "hide" text is
   * returned.
   */
  private static @NlsActions.ActionText String getShowTargetsActionText(boolean isSelected) {
    if (isSelected) {
      return message("show.all.targets.action.text.show");
    }
    else {
      return message("show.all.targets.action.text.hide");
    }
  }

  private static @NlsActions.ActionDescription String getShowTargetsActionDescription(boolean isSelected) {
    if (isSelected) {
      return message("show.all.targets.action.description.show");
    }
    else {
      return message("show.all.targets.action.description.hide");
    }
  }

  /**
   * The toggle's selected state is the global hide flag. The initial text comes from that flag at
   * construction time, and setSelected updates the text and description to match the new state.
   */
  private final class ShowAllTargetsAction extends ToggleAction {
    private ShowAllTargetsAction() {
      super(getShowTargetsActionText(myPhingState.isHideTargets()), getShowTargetsActionDescription(myPhingState.isHideTargets()),
            PhingIcons.Target_hiding);
    }

    @Override
    public boolean isSelected(@NotNull AnActionEvent event) {
      return myPhingState.isHideTargets();
    }

    @Override
    public void setSelected(@NotNull AnActionEvent event, boolean flag) {
      event.getPresentation().setText(getShowTargetsActionText(flag));
      event.getPresentation().setDescription(getShowTargetsActionDescription(flag));
      // The asynchronous rebuild is requested before the flag is stored.
      myModel.invalidateAsync();
      myPhingState.setHideTargets(flag);
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      return ActionUpdateThread.BGT;
    }
  }

  /**
   * Looks only at the node of getSelectionPath itself. Unlike getSelectedTargets there is no
   * ancestor walk, so selecting a build-file row returns null.
   */
  @Nullable
  private PhingBuildTarget getSelectedTarget() {
    Object userObject = null;
    final TreePath path = myTree.getSelectionPath();
    if (path != null) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
      if (node != null) {
        userObject = node.getUserObject();
      }
    }
    if (userObject instanceof PhingTargetNodeDescriptor) {
      return ((PhingTargetNodeDescriptor)userObject).getTarget();
    }
    return null;
  }

  private final class ExecuteBeforeRunAction extends AnAction {
    private ExecuteBeforeRunAction() {
      super(messagePointer("phing.executes.before.run.debug.acton.name"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      PhingExecuteBeforeRunDialog dialog = new PhingExecuteBeforeRunDialog(myProject, getSelectedTarget());
      dialog.show();
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      final Presentation presentation = e.getPresentation();
      final PhingBuildTarget target = getSelectedTarget();
      final TreePath[] paths = myTree.getSelectionPaths();
      // Enabled only for exactly one selected target whose context file exists. In context menus a
      // disabled entry is hidden rather than greyed out.
      presentation.setEnabled(target != null && paths != null && paths.length == 1 && target.getContextFile().exists());
      if (e.isFromContextMenu()) {
        presentation.setVisible(presentation.isEnabled());
      }
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      return ActionUpdateThread.BGT;
    }
  }

  private final class PhingBuildFilePropertiesAction extends AnAction {

    private PhingBuildFilePropertiesAction() {
      super(message("build.file.properties.action.name"),
            message("build.file.properties.action.description"),
            AllIcons.Actions.Properties);
      registerCustomShortcutSet(CommonShortcuts.ALT_ENTER, PhingExplorer.this);
    }

    @Override
    public void update(@NotNull final AnActionEvent event) {
      final Presentation presentation = event.getPresentation();
      // Enabled for a single selected row inside an existing build file. In the explorer popup it
      // is hidden when disabled; elsewhere it is greyed out.
      presentation.setEnabled(isSingleFileSelected());
      if ("PhingExplorerPopup".equals(event.getPlace())) {
        presentation.setVisible(presentation.isEnabled());
      }
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      return ActionUpdateThread.BGT;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      askForPhingConfiguration(true);
    }
  }

  /**
   * With full set to true, this opens the build file's properties dialog. With false, it opens the
   * Phing settings page, which is how runSelection asks for a valid Phing path. After OK, the tree
   * is rebuilt and highlighting restarts for the build file's PSI. Without a current build file
   * the method does nothing, and runSelection's recheck of the path then aborts the run.
   */
  private void askForPhingConfiguration(boolean full) {
    PhingBuildFile currentBuildFile = getCurrentBuildFile();
    if (currentBuildFile == null) return;
    boolean isOk;
    if (full) {
      final DialogWrapper dialog = new PhingPropertiesDialog(currentBuildFile);
      isOk = dialog.showAndGet();
    }
    else {
      isOk = ShowSettingsUtil.getInstance().editConfigurable(currentBuildFile.getProject(), new PhingConfigurable(currentBuildFile.getProject()));
    }
    if (isOk) {
      myModel.invalidateAsync();
      final PsiFile psiFile = PsiManager.getInstance(myProject).findFile(currentBuildFile.getFile());
      if (psiFile != null) {
        DaemonCodeAnalyzer.getInstance(myProject).restart(psiFile);
      }
    }
  }

  private static final class NodeRenderer extends ColoredTreeCellRenderer {
    @Override
    public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
                                      int row, boolean hasFocus) {
      final Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
      // Node descriptors render themselves. Any other user object falls back to the tree's text
      // conversion in the regular style.
      if (userObject instanceof PhingNodeDescriptor) {
        final PhingNodeDescriptor descriptor = (PhingNodeDescriptor)userObject;
        descriptor.customize(this);
      }
      else {
        @NlsSafe String fragment = tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
        append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
      }
    }
  }

  private final class AssignShortcutAction extends AnAction {
    private AssignShortcutAction() {
      super(messagePointer("phing.explorer.assign.shortcut.action.name"),
            messagePointer("phing.explorer.assign.shortcut.action.description"));
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      final Presentation presentation = e.getPresentation();
      final PhingBuildTarget target = getSelectedTarget();
      final TreePath[] paths = myTree.getSelectionPaths();
      // Enabled only when one target is selected, its context file exists and an action is
      // registered under the id computed for that target. A disabled entry is hidden in context
      // menus.
      presentation.setEnabled(target != null && paths != null && paths.length == 1 && target.getContextFile().exists() &&
                              ActionManager.getInstance().getAction(PhingActionIdUtils.getActionId(target)) != null);
      if (e.isFromContextMenu()) {
        presentation.setVisible(presentation.isEnabled());
      }
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      return ActionUpdateThread.BGT;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      final PhingBuildTarget target = getSelectedTarget();
      if (target == null) return;
      // Opens the keymap dialog focused on the action id computed for this target, which is the
      // same id that update checked.
      new EditKeymapsDialog(myProject, PhingActionIdUtils.getActionId(target)).show();
    }
  }
}
