/*
 * Shows a tree of proposed changes, rebuilding its model whenever setChanges replaces the list.
 * rebuildTree builds the model with the tree's grouping, expands the default nodes on the first
 * non-empty fill, and selects the first node when nothing is selected. The data snapshot exposes
 * both the full set and the checked set of patch changes to actions. installDiffPreview attaches a
 * read-only editor diff that follows the tree's selection and is disposed with the given
 * disposable.
 */
package com.jetbrains.php.rector.ui;

import com.intellij.diff.impl.DiffEditorViewer;
import com.intellij.diff.impl.DiffRequestProcessor;
import com.intellij.diff.util.DiffUserDataKeys;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeViewDiffRequestProcessor;
import com.intellij.openapi.vcs.changes.ChangesTreeEditorDiffPreview;
import com.intellij.openapi.vcs.changes.patch.AbstractFilePatchInProgress;
import com.intellij.openapi.vcs.changes.ui.ChangesTree;
import com.intellij.openapi.vcs.changes.ui.DefaultChangesTreeDiffPreviewHandler;
import com.intellij.openapi.vcs.changes.ui.TreeHandlerChangesTreeTracker;
import com.intellij.openapi.vcs.changes.ui.TreeHandlerDiffRequestProcessor;
import com.intellij.openapi.vcs.changes.ui.TreeHandlerEditorDiffPreview;
import com.intellij.openapi.vcs.changes.ui.TreeModelBuilder;
import com.intellij.openapi.vcs.changes.ui.VcsTreeModelData;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.util.ui.tree.TreeUtil;
import com.jetbrains.php.rector.RectorBundle;
import com.jetbrains.php.rector.RectorDataKeys;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RectorChangesTree extends ChangesTree {

  private List<? extends Change> myChanges;
  private ChangesTreeEditorDiffPreview myDiffPreview;

  public RectorChangesTree(@NotNull Project project, @NotNull List<? extends Change> changes, boolean showCheckboxes,
                           boolean highlightProblems) {
    super(project, showCheckboxes, highlightProblems);
    setKeepTreeState(true);
    myChanges = changes;
    getEmptyText().setText(RectorBundle.message("status.text.no.changes.suggested.by.rector"));
  }

  public void rebuildTree() {
    // This is read before the model is replaced, so defaults expand only when the tree goes from
    // empty to non-empty and later rebuilds keep the user's expansion.
    boolean wasEmpty = getAllPatchChanges().isEmpty();

    updateTreeModel(buildTreeModel());
    if (!getAllPatchChanges().isEmpty() && wasEmpty) expandDefaults();
    // An existing selection is left as is; only an empty selection falls back to the first node.
    if (getSelectionCount() == 0) {
      TreeUtil.selectFirstNode(this);
    }
  }

  /**
   * Collects the PatchChange user objects from all nodes; nodes holding other objects are skipped.
   */
  @NotNull
  private List<AbstractFilePatchInProgress.PatchChange> getAllPatchChanges() {
    //noinspection unchecked
    return VcsTreeModelData.all(this).userObjects(AbstractFilePatchInProgress.PatchChange.class);
  }

  @Override
  public void uiDataSnapshot(@NotNull DataSink sink) {
    super.uiDataSnapshot(sink);
    // The included changes are the checked ones, while RECTOR_CHANGES carries every patch change,
    // so a consumer can tell a partial selection from the whole set.
    sink.set(RectorDataKeys.RECTOR_INCLUDED_CHANGES,
             VcsTreeModelData.included(this).userObjects(AbstractFilePatchInProgress.PatchChange.class));
    sink.set(RectorDataKeys.RECTOR_CHANGES, getAllPatchChanges());
  }

  public void setChanges(List<? extends Change> changes) {
    myChanges = changes;
    rebuildTree();
  }

  @NotNull
  private DefaultTreeModel buildTreeModel() {
    // An empty list yields the empty model, which makes the empty text set in the constructor
    // appear.
    if (myChanges.isEmpty()) return TreeModelBuilder.buildEmpty();
    final TreeModelBuilder builder = new TreeModelBuilder(myProject, getGrouping());
    builder.insertChanges(myChanges, builder.myRoot);
    return builder.build();
  }

  public void installDiffPreview(@NotNull Disposable disposable) {
    myDiffPreview = new MyDiffPreview(myProject, this);
    Disposer.register(disposable, myDiffPreview);
  }

  private static class MyDiffPreview extends TreeHandlerEditorDiffPreview {
    private final Project myProject;

    private MyDiffPreview(@NotNull Project project, @NotNull RectorChangesTree tree) {
      super(tree, DefaultChangesTreeDiffPreviewHandler.INSTANCE);
      myProject = project;
    }

    @Override
    protected @NotNull DiffEditorViewer createViewer() {
      DiffRequestProcessor processor = new TreeHandlerDiffRequestProcessor("Run", getTree(), getHandler());
      // Forces the diff to be read-only, so proposed changes cannot be edited in the preview.
      processor.putContextUserData(DiffUserDataKeys.FORCE_READ_ONLY, true);
      // Ties the viewer to the tree so that the diff shown follows the selection.
      new TreeHandlerChangesTreeTracker(getTree(), (DiffEditorViewer)processor, getHandler(), true).track();
      return (DiffEditorViewer)processor;
    }

    @Override
    public String getEditorTabName(ChangeViewDiffRequestProcessor.@Nullable Wrapper wrapper) {
      // A null wrapper gives a null tab name.
      return wrapper != null ? wrapper.getPresentableName() : null;
    }

    @Override
    public void returnFocusToTree() {
      // Returning focus activates the tool window with id Run; if there is no such window, nothing
      // happens.
      ToolWindow toolWindow = ToolWindowManager.getInstance(myProject).getToolWindow("Run");
      if (toolWindow != null) {
        toolWindow.activate(null);
      }
    }
  }
}
