/*
 * Builds the tree of callers shown when a signature change is propagated: each node holds a PHP
 * function and its children are the functions that reference it. computeCallers uses
 * PhpChangeSignatureUsageSearcher.processAllUsages to visit those references and collects the
 * function that encloses each one. It skips the node's own function and those in myCalled, and for
 * non-constructors it also skips parent:: calls made from an override. customizeRendererText draws
 * the generated declaration followed by the owning class and the file.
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

  protected List<Function> computeCallers() {
    final List<Function> result = new ArrayList<Function>();
    // For a constructor, the override search and the parent:: filter below are both turned off.
    final boolean isConstructor = myMethod instanceof Method &&
                                  ((Method)myMethod).getMethodType(true) == Method.MethodType.CONSTRUCTOR;
    CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>() {
      @Override
      protected boolean accept(PsiReference reference) {
        PsiElement element = reference.getElement();
        // A reference that has no enclosing function, such as one at file top level, yields no
        // caller.
        PsiElement parent = PhpPsiUtil.getParentByCondition(element, true, Function.INSTANCEOF);
        if (parent != null && parent instanceof Function) {
          Function parentFunction = (Function)parent;
          // The contains check lists a caller only once when it references the method several
          // times.
          if (!isAlreadyAdded(parentFunction) && !result.contains(parentFunction) &&
              (isConstructor || !isReferenceFromChild(element, parentFunction))) {
            result.add(parentFunction);
          }
        }
        // Returning false keeps the reference search going so that every caller is collected.
        return false;
      }
    };

    PhpChangeSignatureUsageSearcher.processAllUsages(myMethod, isConstructor, finder);
    return result;
  }


  /**
   * True only for a parent:: call inside a method with the same method name, for example B::foo
   * calling parent::foo(); such a call comes from an override, not from an independent caller.
   */
  public static boolean isReferenceFromChild(@Nullable PsiElement element, @Nullable final Function parent) {
    if (parent instanceof Method && element instanceof MethodReference) {
      MethodReference reference = (MethodReference)element;
      final PhpExpression classReference = reference.getClassReference();
      if (classReference != null && PhpLangUtil.equalsClassNames("parent", classReference.getName())) {
        if (PhpLangUtil.equalsMethodNames(reference.getName(), parent.getName())) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean isAlreadyAdded(Function function) {
    return myMethod.equals(function) || myCalled.contains(function);
  }

  protected void customizeRendererText(ColoredTreeCellRenderer renderer) {
    String functionView = PhpFunctionCodeGenerator.DECLARATION.generate(myMethod);
    // Disabled nodes are drawn with the excluded text style.
    SimpleTextAttributes attributes = isEnabled() ? new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN,
                                                                             UIUtil.getTreeForeground())
                                                  : SimpleTextAttributes.EXCLUDED_ATTRIBUTES;
    renderer.append(functionView, attributes);

    String path = getPathToMethod(myMethod);
    renderer.append("  (" + path + ")", new SimpleTextAttributes(SimpleTextAttributes.STYLE_ITALIC, Color.GRAY));
  }

  /**
   * A method in a class with FQN \A\B in file x.php gives "\A\B in x.php"; a plain function gives
   * "in x.php". Only a trailing backslash is trimmed from the FQN, and a method without a class
   * gives " in x.php".
   */
  private static String getPathToMethod(Function function) {
    StringBuilder path = new StringBuilder();

    if (function instanceof Method) {
      PhpClass clazz = ((Method)function).getContainingClass();
      String fqn = clazz == null ? "" : clazz.getFQN();
      path.append(fqn == null ? "" : StringUtil.trimEnd(fqn, "\\")).append(" ");
    }

    path.append("in ").append(function.getContainingFile().getName());
    return path.toString();
  }
}
