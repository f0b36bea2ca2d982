package com.jetbrains.php.lang.inspections;

import com.intellij.openapi.project.Project;
import com.intellij.refactoring.changeSignature.CallerChooserBase;
import com.intellij.refactoring.changeSignature.MemberNodeBase;
import com.intellij.util.Consumer;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.PhpFileType;

import java.util.HashSet;
import java.util.Set;

/**
 * The chooser of the members that a safe delete takes along: a tree of the members only the deleted
 * one uses; the subclass makes the nodes.
 */
public abstract class PhpSafeDeleteCallerChooserBase<M extends PhpClassMember> extends CallerChooserBase<M> {
  public static final PhpClassMember[] EMPTY_FUNCTIONS = new PhpClassMember[0];

  protected PhpSafeDeleteCallerChooserBase(M method, Project project, String title, Consumer<? super Set<M>> callback) {
    super(method, project, title, null, "dummy." + PhpFileType.INSTANCE.getDefaultExtension(), callback);
  }

  protected abstract MemberNodeBase<M> createNode(M element, HashSet<M> called, Runnable cancelCallback);

  @Override
  protected MemberNodeBase<M> createTreeNodeFor(M method, HashSet<M> called, Runnable cancelCallback) {
    return createNode(method, called, cancelCallback);
  }
}
