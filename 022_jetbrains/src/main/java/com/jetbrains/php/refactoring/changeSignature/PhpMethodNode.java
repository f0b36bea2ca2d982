/*
 * Builds one node of the caller tree used when changing a PHP function's signature. Each node asks
 * the usage searcher for the references to its function. It lifts each reference to the function
 * or method that encloses it and keeps that as a caller, unless it is the node's own function, is
 * already in the called set, or is a parent:: call from an override with the same name. Child
 * nodes come from createNode with the same project and cancel callback. Each node renders as its
 * declaration text followed by its class and file.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.changeSignature.MethodNodeBase;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ui.UIUtil;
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

import org.jetbrains.annotations.Nullable;

public class PhpMethodNode extends MethodNodeBase<Function> {

  protected PhpMethodNode(Function method, Set<Function> called, Project project, Runnable cancelCallback) {
    super(method, called, project, cancelCallback);
  }

  @Override
  protected MethodNodeBase<Function> createNode(Function caller, HashSet<Function> called) {
    return new PhpMethodNode(caller, called, myProject, myCancelCallback);
  }

  @Override
  protected List<Function> computeCallers() {
    final List<Function> result = new ArrayList<>();

    // Constructors are flagged once here, because they change how usages are searched and they
    // skip the parent:: filter below.
    final boolean isConstructor = myMethod instanceof Method && ((Method)myMethod).getMethodType(false) == Method.MethodType.CONSTRUCTOR;

    final CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>() {
      @Override
      protected boolean accept(PsiReference reference) {
        PsiElement element = reference.getElement();
        // The caller is the nearest Function strictly above the reference. A reference outside any
        // function gives null and is dropped.
        PsiElement parent = PhpPsiUtil.getParentByCondition(element, true, Function.INSTANCEOF);
        if (parent != null && parent instanceof Function) {
          final Function parentFunction = (Function) parent;
          // Without the constructor flag, a parent::name() call inside an override of name is not
          // counted as a caller.
          if (!isAlreadyAdded(parentFunction) && (isConstructor || !isReferenceFromChild(element, parentFunction))) {
            result.add(parentFunction);
          }
        }
        // Returning false means the processor never finds anything, so it keeps going and visits
        // every usage.
        return false;
      }
    };

    PhpChangeSignatureUsageSearcher.processAllUsages((Function)myMethod, isConstructor, finder);
    return result;
  }

  /**
   * True only for a parent::name() call made inside a method of the same name, such as
   * parent::foo() within foo. The word parent and the names are compared by PHP's rules. Any other
   * case, including null arguments, gives false.
   */
  public static boolean isReferenceFromChild(@Nullable PsiElement element, @Nullable Function parent) {
    if (parent instanceof Method && element instanceof MethodReference) {
      final MethodReference reference = (MethodReference) element;
      final PhpExpression classReference = reference.getClassReference();
      if (classReference != null && PhpLangUtil.equalsClassNames("parent", classReference.getName())) {
        return PhpLangUtil.equalsMethodNames(reference.getName(), parent.getName());
      }
    }
    return false;
  }

  private boolean isAlreadyAdded(Function function) {
    // Excludes the node's own function and any function already in the called set, so a recursive
    // chain does not add a function that is already on it.
    return ((Function)myMethod).equals(function) || myCalled.contains(function);
  }

  @Override
  protected void customizeRendererText(ColoredTreeCellRenderer renderer) {
    String functionView = PhpFunctionCodeGenerator.DECLARATION.generate((Function)myMethod);

    // Disabled nodes are drawn with the excluded style, and enabled ones with the tree's normal
    // foreground.
    final SimpleTextAttributes attributes = isEnabled()
                                            ? new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, UIUtil.getTreeForeground())
                                            : SimpleTextAttributes.EXCLUDED_ATTRIBUTES;

    renderer.append(functionView, attributes);

    String path = getPathToMethod((Function)myMethod);
    renderer.append("  (" + path + ")", new SimpleTextAttributes(SimpleTextAttributes.STYLE_ITALIC, Color.GRAY));
  }

  private static String getPathToMethod(Function function) {
    final StringBuilder path = new StringBuilder();

    if (function instanceof Method) {
      final PhpClass clazz = ((Method) function).getContainingClass();
      String fqn = (clazz == null) ? "" : clazz.getFQN();
      path.append((fqn == null) ? "" : StringUtil.trimEnd(fqn, "\\"));
      path.append(" ");
    }

    path.append("in ");
    path.append(function.getContainingFile().getName());

    return path.toString();
  }
}
