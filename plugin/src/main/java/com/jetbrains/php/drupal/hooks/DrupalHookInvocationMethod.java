/*
 * Models the PHP calls through which Drupal hooks are invoked: three procedural functions and
 * three module handler methods, each constant holding the call name, the zero-based index of the
 * argument that carries the hook name, and whether the call must be a method call. sameNameAndType
 * compares the name and call kind, suitsSlow adds a receiver type check for the module handler
 * constants, and getHookNamesFromInvocation reads constant string arguments as hook names. The
 * alter constants append "_alter" to what they read, and mayBeInvokedBy lets them accept only hook
 * names with that suffix.
 */
package com.jetbrains.php.drupal.hooks;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.Function;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/**
 * Functions and module handler methods through which Drupal hooks are invoked.
 */
public enum DrupalHookInvocationMethod {
  MODULE_INVOKE_ALL_6_7_8("module_invoke_all", 0, false),
  /**
   * The hook name is the second argument, so module_invoke('node', 'help') yields "help".
   */
  MODULE_INVOKE_6_7_8("module_invoke", 1, false),
  DRUPAL_ALTER_6_7_8("drupal_alter", 0, false) {
    @Override
    public boolean mayBeInvokedBy(String hookName) {
      // Only hook names with the suffix can come from this call; for example, "form_alter" passes
      // and "help" does not.
      return hookName.endsWith(ALTER_IMPL_SUFFIX);
    }

    @Nullable
    @Override
    public String[] getHookNamesFromInvocation(FunctionReference functionReference) {
      // Reuses the base extraction and appends the suffix, so drupal_alter('form', ...) yields
      // "form_alter"; null from the base method stays null.
      String[] shortHookName = super.getHookNamesFromInvocation(functionReference);
      if (shortHookName != null) {
        return ContainerUtil.map(shortHookName, new Function<String, String>() {
          @Override
          public String fun(String s) {
            return s + ALTER_IMPL_SUFFIX;
          }
        }, new String[shortHookName.length]);
      }
      return null;
    }
  },

  MODULE_HANDLER_INVOKE_ALL_8("invokeAll", 0, true) {
    @Override
    public boolean suitsSlow(FunctionReference reference) {
      // A matching name and call kind are not enough: a method named invokeAll on a receiver whose
      // type does not list ModuleHandlerInterface is rejected.
      return super.suitsSlow(reference) && isInModuleHandler(reference);
    }
  },
  MODULE_HANDLER_INVOKE_8("invoke", 1, true) {
    @Override
    public boolean suitsSlow(FunctionReference reference) {
      return super.suitsSlow(reference) && isInModuleHandler(reference);
    }
  },
  MODULE_HANDLER_ALTER_8("alter", 0, true) {
    @Override
    public boolean mayBeInvokedBy(String hookName) {
      return hookName.endsWith(ALTER_IMPL_SUFFIX);
    }

    @Nullable
    @Override
    public String[] getHookNamesFromInvocation(FunctionReference functionReference) {
      ParameterList parameterList = functionReference.getParameterList();
      if (parameterList == null) {
        return null;
      }
      PsiElement[] parameters = parameterList.getParameters();
      // A call with too few arguments to reach the hook argument yields no names.
      if (parameters.length <= getHookParameterNumber()) {
        return null;
      }
      PsiElement parameter = parameters[getHookParameterNumber()];
      if (parameter instanceof StringLiteralExpression) {
        // A literal with child elements, such as one with embedded variables, has no fixed text,
        // so no name is taken from it.
        if (parameter.getChildren().length != 0) {
          return null;
        }
        return new String[] {((StringLiteralExpression)parameter).getContents() + ALTER_IMPL_SUFFIX};
      }
      // The array form collects every constant string entry, so ->alter(['form', 'form_node'],
      // ...) yields "form_alter" and "form_node_alter"; other entries are skipped without error.
      if (parameter instanceof ArrayCreationExpression) {
        SmartList<String> list = new SmartList<String>();
        for (PsiElement child : parameter.getChildren()) {
          IElementType childType = child.getNode().getElementType();
          if (PhpElementTypes.ARRAY_VALUE == childType) {
            PsiElement[] valueChildren = child.getChildren();
            if (valueChildren.length == 1) {
              PsiElement valueChild = valueChildren[0];
              if (valueChild instanceof StringLiteralExpression && valueChild.getChildren().length == 0) {
                list.add(((StringLiteralExpression)valueChild).getContents() + ALTER_IMPL_SUFFIX);
              }
            }
          }
        }
        // An array without usable entries returns null, the same result as a missing or
        // non-literal argument.
        return list.isEmpty() ? null : ContainerUtil.toArray(list, new String[list.size()]);
      }
      return null;
    }

    @Override
    public boolean suitsSlow(FunctionReference reference) {
      return super.suitsSlow(reference) && isInModuleHandler(reference);
    }
  },
;

  @NonNls private static final String ALTER_IMPL_SUFFIX = "_alter";
  @NonNls private static final String MODULE_HANDLER_INTERFACE_FQN = "\\Drupal\\Core\\Extension\\ModuleHandlerInterface";

  private final String name;
  /**
   * Zero-based index into the call's arguments.
   */
  private final int hookParameterNumber;
  /**
   * True for module handler methods; a plain function call never matches such a constant, and a
   * method call never matches a function constant.
   */
  private final boolean isMethod;

  DrupalHookInvocationMethod(@NonNls String name, int hookParameterNumber, boolean isMethod) {
    this.name = name;
    this.hookParameterNumber = hookParameterNumber;
    this.isMethod = isMethod;
  }

  public boolean sameNameAndType(String name, FunctionReference reference) {
    // The name must match exactly and the kind of call must agree, so a function called invoke()
    // does not match MODULE_HANDLER_INVOKE_8.
    return this.name.equals(name) && isMethod == reference instanceof MethodReference;
  }

  protected int getHookParameterNumber() {
    return hookParameterNumber;
  }

  /**
   * By default every hook name is accepted; only the alter constants narrow it.
   */
  public boolean mayBeInvokedBy(String hookName) {
    return true;
  }

  /**
   * Returns a one-element array holding the literal's contents, or null when the argument is
   * missing, is not a string literal, or has no fixed text.
   */
  @Nullable
  public String[] getHookNamesFromInvocation(FunctionReference functionReference) {
    ParameterList parameterList = functionReference.getParameterList();
    if (parameterList == null) {
      return null;
    }
    PsiElement[] parameters = parameterList.getParameters();
    if (parameters.length <= getHookParameterNumber() || !(parameters[getHookParameterNumber()] instanceof StringLiteralExpression)) {
      return null;
    }
    if (parameters[getHookParameterNumber()].getChildren().length != 0) {
      return null;
    }
    return new String[] {((StringLiteralExpression) parameters[getHookParameterNumber()]).getContents()};
  }

  /**
   * By default there is no extra check; the module handler constants override this with a type
   * check on the receiver.
   */
  public boolean suitsSlow(@SuppressWarnings("UnusedParameters") FunctionReference reference) {
    return true;
  }

  private static boolean isInModuleHandler(FunctionReference functionReference) {
    if (!(functionReference instanceof MethodReference)) {
      return false;
    }
    MethodReference reference = (MethodReference)functionReference;
    PhpExpression expression = reference.getClassReference();
    if (expression == null) {
      return false;
    }
    PhpType type = expression.getType();
    // The receiver's type is resolved against the project before the check; a null result rejects
    // the call.
    type = type.global(reference.getProject());
    if (type == null) {
      return false;
    }
    // The check is an exact string match against the interface's fully qualified name within the
    // resolved type set.
    return type.getTypes().contains(MODULE_HANDLER_INTERFACE_FQN);
  }
}
