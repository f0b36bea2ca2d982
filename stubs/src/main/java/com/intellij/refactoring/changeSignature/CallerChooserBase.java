// Stand-in for the IDE platform's CallerChooserBase: the dialog that lets the user pick the callers a signature change
// is propagated to (nothing is shown; no caller is picked).
package com.intellij.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiElement;
import com.intellij.ui.treeStructure.Tree;

import java.util.HashSet;
import java.util.Set;
import com.intellij.util.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class CallerChooserBase<M extends PsiElement> extends DialogWrapper {
  protected final M myMethod;
  protected final Project myProject;
  private final Consumer<? super Set<M>> myCallback;
  private final Tree myTree = new Tree();

  protected CallerChooserBase(M method, Project project, String title, Tree previousTree, String fileName,
                              Consumer<? super Set<M>> callback) {
    super(project, true);
    myMethod = method;
    myProject = project;
    myCallback = callback;
    setTitle(title);
  }

  protected abstract MemberNodeBase<M> createTreeNodeFor(M method, HashSet<M> called, Runnable cancelCallback);

  protected abstract M[] findDeepestSuperMethods(M method);

  /** The tree of callers the dialog shows. */
  public Tree getTree() {
    return myTree;
  }

  @Override
  protected JComponent createCenterPanel() {
    return new JPanel();
  }

  @Override
  protected void doOKAction() {
    myCallback.consume(new HashSet<>());
    super.doOKAction();
  }
}
