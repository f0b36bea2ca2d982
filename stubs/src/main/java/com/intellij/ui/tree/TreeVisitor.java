// Stand-in for the IDE platform's TreeVisitor (ui.tree): walks tree paths towards a target.
package com.intellij.ui.tree;

import com.intellij.util.Function;

import javax.swing.tree.TreePath;

public interface TreeVisitor {
  enum Action { INTERRUPT, CONTINUE, SKIP_CHILDREN, SKIP_SIBLINGS }

  Action visit(TreePath path);

  /** Compares the component a path's last node converts to with the target component. */
  abstract class ByComponent<C, T> implements TreeVisitor {
    private final C myComponent;
    private final Function<Object, ? extends T> myConverter;

    public ByComponent(C component, Function<Object, ? extends T> converter) {
      myComponent = component;
      myConverter = converter;
    }

    @Override
    public Action visit(TreePath path) {
      T component = myConverter.fun(path.getLastPathComponent());
      if (component == null) return Action.CONTINUE;
      if (matches(component, myComponent)) return Action.INTERRUPT;
      return contains(component, myComponent) ? Action.CONTINUE : Action.SKIP_CHILDREN;
    }

    protected boolean matches(T pathComponent, C thisComponent) {
      return pathComponent.equals(thisComponent);
    }

    protected abstract boolean contains(T pathComponent, C thisComponent);
  }
}
