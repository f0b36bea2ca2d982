/*
 * Builds one node of the change-signature caller tree for a PHP function. computeCallers searches
 * the function's usages and keeps each enclosing function not yet in the tree, and createNode
 * wraps each of those as a child node of the same type. isAlreadyAdded checks the node's own
 * function and myCalled, so a function already on the path is not offered again.
 * customizeRendererText and the static render helpers draw a node as its generated declaration
 * followed by a grey italic location.
 */
package com.jetbrains.php.refactoring.changeSignature;

import org.jetbrains.annotations.NotNull;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.changeSignature.MemberNodeBase;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class PhpMethodNode extends MemberNodeBase<Function> {
  protected PhpMethodNode(Function method, Set<Function> called, Project project, Runnable cancelCallback) {
    super(method, called, project, cancelCallback);
  }

  /**
   * Called by the base class to build a child node; the project and cancel callback are passed on
   * unchanged, so every node in the tree shares them.
   */
  protected MemberNodeBase<Function> createNode(Function caller, HashSet<Function> called) {
    return new PhpMethodNode(caller, called, myProject, myCancelCallback);
  }

  protected List<Function> computeCallers() {
    final List<Function> result = new ArrayList<>();
    // Only a method whose type is CONSTRUCTOR counts, so a plain function is never a constructor;
    // the flag steers both the usage search and whether parent:: calls are kept.
    final boolean isConstructor = myMethod instanceof Method && ((Method)myMethod).getMethodType(false) == Method.MethodType.CONSTRUCTOR;
    final CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>() {
      protected boolean accept(PsiReference reference) {
        final PsiElement element = reference.getElement();
        // A reference counts through the nearest enclosing function or method, not the element
        // itself; a reference with none, such as top-level file code, fails the check below and is
        // dropped.
        final PsiElement parent = PhpPsiUtil.getParentByCondition(element, true, Function.INSTANCEOF);
        if (parent instanceof Function) {
          final Function parentFunction = (Function)parent;

          // Skips functions already in the tree and adds each caller once even when it holds
          // several references; for a non-constructor, a call like parent::save() inside an
          // overriding save is dropped.
          if (!isAlreadyAdded(parentFunction) && !result.contains(parentFunction) && (isConstructor || !isReferenceFromChild(element, parentFunction))) {
            result.add(parentFunction);
          }
        }
        // Returning false means nothing is ever recorded as found, so the search goes on over
        // every usage and result fills as a side effect.
        return false;
      }
    };
    PhpChangeSignatureUsageSearcher.processAllUsages(myMethod, isConstructor, finder);
    return result;
  }

  /**
   * True only when a method calls parent:: with its own name, e.g. method save containing
   * parent::save() gives true, while parent::load() or self::save() give false; null arguments
   * give false.
   */
  public static boolean isReferenceFromChild(@Nullable PsiElement element, @Nullable Function parent) {
    if (parent instanceof Method && element instanceof MethodReference) {
      final MethodReference reference = (MethodReference)element;
      final PhpExpression classReference = reference.getClassReference();
      return classReference != null && PhpLangUtil.equalsClassNames("parent", classReference.getName()) &&
             PhpLangUtil.equalsMethodNames(reference.getName(), parent.getName());
    }
    return false;
  }

  private boolean isAlreadyAdded(Function function) {
    return myMethod.equals(function) || myCalled.contains(function);
  }

  protected void customizeRendererText(final ColoredTreeCellRenderer renderer) {
    String functionView = PhpFunctionCodeGenerator.DECLARATION.generate(myMethod);
    final SimpleTextAttributes attributes = isEnabled()
                                            ? new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN,
                                                                       UIUtil.getTreeForeground())
                                            : SimpleTextAttributes.EXCLUDED_ATTRIBUTES;
    renderer.append(functionView, attributes);
    String path = getPathToMethod(myMethod);
    renderer.append("  (" + path + ")", new SimpleTextAttributes(SimpleTextAttributes.STYLE_ITALIC, Color.GRAY));
  }

  /** Renders a function as the caller tree shows it: its declaration, then where it is. */
  public static void doRenderMethod(@NotNull ColoredTreeCellRenderer renderer, @NotNull Function function, boolean enabled,
                                    @NotNull PhpFunctionCodeGenerator generator) {
    doAppend(renderer, enabled, generator.generate(function));
    renderer.append("  (" + getPathToMethod(function) + ")", new SimpleTextAttributes(SimpleTextAttributes.STYLE_ITALIC, Color.GRAY));
  }

  /** Appends the text plain, or in the excluded style when the node is off. */
  public static void doAppend(@NotNull ColoredTreeCellRenderer renderer, boolean enabled, @NotNull String text) {
    renderer.append(text, enabled ? new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, UIUtil.getTreeForeground())
                                  : SimpleTextAttributes.EXCLUDED_ATTRIBUTES);
  }

  /**
   * For a method: the class FQN with one trailing backslash trimmed, then a space, then the
   * localized "in" message and the file name; a missing class leaves just the space, and a plain
   * function shows only the file part.
   */
  @Nls
  private static String getPathToMethod(Function function) {
    final HtmlBuilder path = new HtmlBuilder();
    if (function instanceof Method) {
      final PhpClass clazz = ((Method)function).getContainingClass();
      final String fqn = clazz == null ? "" : clazz.getFQN();
      path.append(StringUtil.trimEnd(fqn, "\\"));
      path.append(" ");
    }
    path.append(PhpBundle.message("in")).append(" ");
    path.append(function.getContainingFile().getName());
    return path.toString();
  }
}
