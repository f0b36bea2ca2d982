/*
 * Changes the declared type of a called function's parameter when an inspection flags an argument
 * of that call. The constructor stores the parameter index, the current type as text for the fix
 * name, and the new type. applyFix walks up from the flagged argument to its argument list and
 * then to the call, resolves the call to a Function and rewrites that parameter's type
 * declaration. Only on-the-fly fixes show both types in their name; batch runs use the family
 * name.
 */
package com.jetbrains.php.lang.inspections.quickfix.type;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * For an argument whose type the called function's parameter doesn't accept: changes the declared
 * type of that parameter (the index-th of the function the call resolves to) to the argument's
 * type.
 */
public class PhpChangeParameterTypeQuickFix implements LocalQuickFix {
  private final int myIndex;
  private final String myCurrentType;
  private final PhpType myNewType;
  private final boolean myOnTheFly;

  public PhpChangeParameterTypeQuickFix(@NotNull Project project, int index, @NotNull PhpType currentType, @NotNull PhpType newType,
                                        boolean isOnTheFly) {
    myIndex = index;
    // The current type is made global against the project and turned into text once, so getName
    // can show it later without a project.
    myCurrentType = currentType.global(project).toString();
    myNewType = newType;
    myOnTheFly = isOnTheFly;
  }

  @Override
  public @Nls @NotNull String getName() {
    // In batch mode every fix of this kind has the same family name, so the fixes can be grouped
    // and applied together.
    return myOnTheFly ? PhpBundle.message("quickfix.change.parameter.type.name", myCurrentType, myNewType.toString())
                      : getFamilyName();
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.change.parameter.type.family.name");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement argument = descriptor.getPsiElement();
    // Walks up two levels: the argument, then its list, then the call. Any other tree shape leaves
    // list or call null or unmatched, and the fix then does nothing.
    PsiElement list = argument != null ? argument.getParent() : null;
    PsiElement call = list != null ? list.getParent() : null;
    // a `new` resolves through its class reference to the class's constructor
    PhpReference reference = call instanceof NewExpression ? ((NewExpression)call).getClassReference()
                                                           : ObjectUtils.tryCast(call, FunctionReference.class);
    // The flagged element must sit directly in a ParameterList, and the call must give a
    // reference; otherwise nothing changes.
    if (!(list instanceof ParameterList) || reference == null) return;
    PsiElement resolved = reference.resolve();
    // A reference that resolves to nothing, or to something other than a function, leaves the code
    // unchanged.
    if (!(resolved instanceof Function)) return;
    // A missing parameter, or a parameter with no type declaration, leaves the function unchanged:
    // an existing type is replaced, and none is ever added.
    Parameter parameter = ((Function)resolved).getParameter(myIndex);
    PhpParameterType declaration = parameter != null ? parameter.getTypeDeclaration() : null;
    if (declaration != null) {
      declaration.update(myNewType);
    }
  }
}
