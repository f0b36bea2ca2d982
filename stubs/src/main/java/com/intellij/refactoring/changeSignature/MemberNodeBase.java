// Stand-in for the IDE platform's MemberNodeBase: a node of the callers tree that change signature shows for propagating a change.
package com.intellij.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.ColoredTreeCellRenderer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;


public abstract class MemberNodeBase<M extends PsiElement> extends com.intellij.ui.CheckedTreeNode {
  protected final M myMethod;
  protected final Set<M> myCalled;
  protected final Project myProject;
  protected final Runnable myCancelCallback;
  private boolean myChildrenComputed;

  protected MemberNodeBase(M method, Set<M> called, Project project, Runnable cancelCallback) {
    super(method);
    myMethod = method;
    myCalled = called;
    myProject = project;
    myCancelCallback = cancelCallback;
  }

  protected abstract MemberNodeBase<M> createNode(M caller, HashSet<M> called);

  protected abstract List<M> computeCallers();

  protected abstract void customizeRendererText(ColoredTreeCellRenderer renderer);

  /** Which callers get a node (all unless the node says otherwise). */
  protected com.intellij.openapi.util.Condition<M> getFilter() {
    return caller -> true;
  }

  public M getMember() {
    return myMethod;
  }

  /** Adds a node for each caller, the first time the children are asked for. */
  public void buildChildren() {
    if (myChildrenComputed) return;
    myChildrenComputed = true;
    HashSet<M> called = new HashSet<>(myCalled);
    called.add(myMethod);
    for (M caller : computeCallers()) {
      if (getFilter().value(caller)) add(createNode(caller, called));
    }
  }
}
