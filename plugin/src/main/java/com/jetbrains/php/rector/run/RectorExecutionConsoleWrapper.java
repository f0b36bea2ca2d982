/*
 * Joins the process console and a changes panel in one Run tab and ties their lifetimes to this
 * wrapper. The constructor registers the console and the message bus connection under this
 * disposable, so disposing the wrapper releases both. The tree starts empty and is refilled each
 * time a change list is published.
 */
package com.jetbrains.php.rector.run;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Splitter;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.ScrollPaneFactory;
import com.jetbrains.php.rector.RectorChangesListener;
import com.jetbrains.php.rector.actions.RectorApplyAction;
import com.jetbrains.php.rector.ui.RectorChangesTree;

import java.awt.BorderLayout;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The Run tab of a Rector run: the process console beside the tree of suggested changes, with the
 * apply action above the tree. The tree follows what is published on RectorChangesListener.TOPIC.
 */
public class RectorExecutionConsoleWrapper implements ExecutionConsole {
  private final ConsoleViewImpl myConsole;
  private final JComponent myComponent;

  public RectorExecutionConsoleWrapper(@NotNull Project project, @NotNull ConsoleViewImpl console) {
    myConsole = console;
    // This registration disposes the console together with the wrapper, so dispose() below needs
    // no code of its own.
    Disposer.register(this, console);

    RectorChangesTree tree = new RectorChangesTree(project, Collections.emptyList(), true, false);
    tree.installDiffPreview(this);
    // The connection is owned by this wrapper, so updates stop once the tab is disposed; each
    // publish replaces the tree's whole change list.
    project.getMessageBus().connect(this).subscribe(RectorChangesListener.TOPIC, changes -> tree.setChanges(changes));

    DefaultActionGroup group = new DefaultActionGroup(new RectorApplyAction());
    ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("RectorChanges", group, true);
    // The apply action takes its data context from the tree rather than from whichever component
    // has focus.
    toolbar.setTargetComponent(tree);
    JPanel changesPanel = new JPanel(new BorderLayout());
    changesPanel.add(toolbar.getComponent(), BorderLayout.NORTH);
    changesPanel.add(ScrollPaneFactory.createScrollPane(tree), BorderLayout.CENTER);

    // False lays the two parts side by side, with the console first and the changes panel second.
    Splitter splitter = new Splitter(false);
    splitter.setFirstComponent(console.getComponent());
    splitter.setSecondComponent(changesPanel);
    myComponent = splitter;
  }

  @Override
  public @NotNull JComponent getComponent() {
    return myComponent;
  }

  @Override
  public JComponent getPreferredFocusableComponent() {
    // Focus goes to the console, not to the changes tree.
    return myConsole.getPreferredFocusableComponent();
  }

  /**
   * Nothing to release here: the console and the bus connection are registered as children of this
   * disposable.
   */
  @Override
  public void dispose() {
  }
}
