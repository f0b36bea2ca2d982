/*
 * Drives a toolbar combo box that chooses which PHP versions a scratch eval runs on. The popup
 * offers an "all versions" entry, an end-of-life entry and one submenu per group in EVAL_VERSION.
 * Picking an entry sends its version parameter and a branch flag to the editor and stores the
 * entry's label in mySelectedLabel, which update then shows as the button text.
 */
package com.jetbrains.php.eval.scratch;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ex.ComboBoxAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.jetbrains.php.PhpBundle;

import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.containers.ContainerUtil.reverse;
import static java.util.stream.IntStream.of;
import static java.util.stream.IntStream.rangeClosed;

public class PhpEvalVersionsToRunComboBoxAction extends ComboBoxAction implements DumbAware {
  /**
   * Sent to the editor as the version parameter by the "include EOL" entry.
   */
  static final String EOL_VERSION = "eol";

  private final PhpEvalScratchFileEditorWithPreview myEditor;

  /**
   * Shared between the popup actions, which write it, and update, which reads it; it starts as the
   * "all versions" label.
   */
  private @Nls String mySelectedLabel;

  /**
   * Matched by reference in createPopupActionGroup, so only this exact list produces branch
   * actions.
   */
  public static final List<String> BRANCH_VERSIONS = List.of("git.master_jit", "git.master", "rfc.literals");

  /**
   * Each pair is a submenu title and its version names; the 8.0 and 7.4 groups list patch numbers
   * explicitly and leave some out, for example 8.0.4 and 7.4.17.
   */
  protected static final List<Pair<String, List<String>>> EVAL_VERSION = List.of(
    Pair.create("branches", BRANCH_VERSIONS),
    minorVersions("8.3", rangeClosed(0, 10)),
    minorVersions("8.2", rangeClosed(0, 22)),
    minorVersions("8.1", rangeClosed(0, 29)),
    minorVersions("8.0", of(28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 3, 2, 1, 0)),
    minorVersions("7.4", of(33, 32, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0)),
    minorVersions("7.3", rangeClosed(0, 33)),
    minorVersions("7.2", rangeClosed(0, 34)),
    minorVersions("7.1", rangeClosed(0, 33)),
    minorVersions("7.0", rangeClosed(0, 33)),
    minorVersions("5.6", rangeClosed(0, 40)),
    minorVersions("5.5", rangeClosed(0, 38)),
    minorVersions("5.4", rangeClosed(0, 45)),
    minorVersions("5.3", rangeClosed(0, 29)),
    minorVersions("5.2", rangeClosed(0, 17)),
    minorVersions("5.1", rangeClosed(0, 6)),
    minorVersions("5.0", rangeClosed(0, 5)),
    minorVersions("4.4", rangeClosed(0, 9)),
    minorVersions("4.3", rangeClosed(0, 11)));

  // Full version names of a major version, newest first.
  private static Pair<String, List<String>> minorVersions(String majorVersion, IntStream minorVersions) {
    // Sorting is numeric before the names are built, so for "8.3" with 0..10 the reversed list
    // runs "8.3.10", "8.3.9" … "8.3.0" rather than in text order.
    List<String> allVersions = minorVersions.sorted().mapToObj(i -> majorVersion + "." + i).toList();
    return Pair.create(majorVersion, reverse(allVersions));
  }

  public PhpEvalVersionsToRunComboBoxAction(PhpEvalScratchFileEditorWithPreview editor) {
    myEditor = editor;
    mySelectedLabel = PhpBundle.message("all.versions");
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update only copies a field into the presentation, so it can run off the UI thread.
    return ActionUpdateThread.BGT;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setText(mySelectedLabel);
  }

  @Override
  protected @NotNull DefaultActionGroup createPopupActionGroup(@NotNull JComponent button, @NotNull DataContext context) {
    final DefaultActionGroup actionGroup = new DefaultActionGroup();
    // A null version parameter is what tells the editor to use all versions.
    actionGroup.add(new EvalVersionsAction(null, PhpBundle.message("all.versions")));
    actionGroup.add(new EvalVersionsAction(EOL_VERSION, PhpBundle.message("include.eol.slow")));
    // Every group, "branches" included, becomes a popup submenu; only the "branches" entries are
    // EvalBranchVersion actions, so only picking a branch sets the branch flag to true.
    for (Pair<@NlsSafe String, List<String>> pair : EVAL_VERSION) {
      DefaultActionGroup group = new DefaultActionGroup(pair.getFirst(), true);
      for (String version : pair.second) {
        // An equal list built elsewhere would fail this identity check and yield plain version
        // actions.
        group.add(pair.second == BRANCH_VERSIONS ? new EvalBranchVersion(version) : new EvalVersionsAction(version));
      }
      actionGroup.add(group);
    }

    return actionGroup;
  }

  private class EvalVersionsAction extends DumbAwareAction {
    private final @Nullable String myVersionParameter;
    private final @Nls String myLabel;

    private EvalVersionsAction(@NotNull @NlsSafe String versionParameter) {
      // A single-version entry uses its version string as its label.
      this(versionParameter, versionParameter);
    }

    private EvalVersionsAction(@Nullable String versionParameter, @NotNull @Nls String label) {
      super(label, label, null);
      myVersionParameter = versionParameter;
      myLabel = label;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      myEditor.setVersion(myVersionParameter);
      mySelectedLabel = myLabel;
      // Every plain pick clears the branch flag; EvalBranchVersion sets it again only after this
      // method returns.
      myEditor.setBranchVersion(false);
      // Refreshes the button text at once instead of waiting for the next update pass.
      PhpEvalVersionsToRunComboBoxAction.this.update(e);
    }
  }

  private class EvalBranchVersion extends EvalVersionsAction {
    private EvalBranchVersion(@NotNull String versionParameter) {
      super(versionParameter);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      // The parent call resets the flag to false, so setting true must come after it.
      super.actionPerformed(e);
      myEditor.setBranchVersion(true);
    }
  }
}
