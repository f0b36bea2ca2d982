/*
 * Marks recursive calls to PHP functions and methods in the editor gutter. All the work happens in
 * the slow marker pass, where each element that is the name of a call is checked. A call counts as
 * recursive only when its name matches the nearest enclosing function and it resolves to that same
 * function, and at most one marker is added per statement. Method calls are first screened by
 * their receiver, and markers carry a fixed icon and tooltip with no click action.
 */
package com.jetbrains.php.codeInsight;

import com.google.common.annotations.VisibleForTesting;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRecursiveCallLineMarkerProvider extends LineMarkerProviderDescriptor {

  /**
   * Returns null so no marker is computed in the fast pass; recursion needs resolving, which is
   * left to collectSlowLineMarkers.
   */
  @Nullable
  public LineMarkerInfo getLineMarkerInfo(@NotNull PsiElement element) {
    return null;
  }

  @Override
  public void collectSlowLineMarkers(@NotNull List<PsiElement> elements, @NotNull Collection<LineMarkerInfo> result) {
    // Holds statements that already have a marker, so several recursive calls in one statement
    // yield a single icon.
    Set<Statement> visited = ContainerUtil.newTroveSet();

    for (PsiElement element : elements) {
      // Lets the daemon abort this loop when highlighting is cancelled.
      ProgressManager.checkCanceled();
      PsiElement parent = element.getParent();

      // Only the name token of a call is matched, so each call is considered once rather than once
      // per child element.
      if (parent instanceof FunctionReference && ((PhpReference)parent).getNameNode() == element) {
        FunctionReference functionReference = (FunctionReference)parent;
        // The search for the enclosing statement stops at a function boundary.
        Statement statement = PhpPsiUtil.getParentByCondition(parent, true, Statement.INSTANCEOF, Function.INSTANCEOF);

        if (!visited.contains(statement) && isRecursiveMethodCall(functionReference)) {
          visited.add(statement);
          result.add(new PhpRecursiveMethodCallMarkerInfo(element));
        }
      }
    }
  }

  private static boolean isRecursiveMethodCall(@NotNull FunctionReference functionReference) {
    String name = functionReference.getName();
    if (StringUtil.isEmpty(name)) return false;

    // The receiver check runs before resolve, so method calls that cannot target the enclosing
    // method are rejected without resolving them.
    if (functionReference instanceof MethodReference && !isRecursionPossible((MethodReference)functionReference)) return false;

    // The search for the enclosing function stops at a namespace, so a call outside any function
    // gets null and is rejected.
    Function function = PhpPsiUtil.getParentByCondition(functionReference, true, Function.INSTANCEOF, PhpNamespace.INSTANCEOF);
    if (function == null || !PhpLangUtil.equalsFunctionNames(name, function.getName())) return false;

    PsiElement resolved = functionReference.resolve();
    // The name check above is a cheap filter; identity with the resolved target settles it, so a
    // same-named function elsewhere does not count.
    return resolved == function;
  }

  /**
   * Checks if it's possible that the {@code methodReference} references the enclosing method:
   * it is called on $this, it is a call on self:: or static::, or it is a static call
   * on the enclosing class by name.
   */
  private static boolean isRecursionPossible(@NotNull MethodReference methodReference) {
    PhpExpression expression = methodReference.getClassReference();
    if (expression instanceof Variable) {
      if ("this".equals(expression.getName())) return true;
    }
    else if (expression instanceof ClassReference) {
      String name = expression.getName();
      if ("self".equals(name) || "static".equals(name))  return true;

      // Example: inside method bar of class Foo, Foo::bar() passes here, while parent::bar() and
      // Other::bar() fall through to false.
      if (methodReference.getReferenceType() == PhpModifier.State.STATIC) {
        PhpClass phpClass = PhpPsiUtil.getParentByCondition(methodReference, true, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
        if (phpClass != null && PhpLangUtil.equalsClassNames(name, phpClass.getName())) return true;
      }
    }
    return false;
  }

  @NotNull
  public String getName() {
    return "Recursive call";
  }

  @Nullable
  public Icon getIcon() {
    return AllIcons.Gutter.RecursiveMethod;
  }

  @VisibleForTesting
  public static class PhpRecursiveMethodCallMarkerInfo extends LineMarkerInfo<PsiElement> {
    private PhpRecursiveMethodCallMarkerInfo(@NotNull final PsiElement functionReference) {
      // The tooltip is always "Recursive call", there is no navigation handler, and the icon is
      // aligned to the right of the gutter.
      super(functionReference,
            functionReference.getTextRange(),
            AllIcons.Gutter.RecursiveMethod,
            11,
            callee -> "Recursive call",
            null,
            GutterIconRenderer.Alignment.RIGHT);
    }

    /**
     * It is not clickable!
     */
    @Override
    public GutterIconRenderer createGutterRenderer() {
      return new LineMarkerGutterIconRenderer<PsiElement>(this) {
        @Nullable
        @Override
        public AnAction getClickAction() {
          return null;
        }
      };
    }
  }
}
