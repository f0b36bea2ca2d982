/*
 * Offers to rename, along with a method parameter, the parameter at the same position in the
 * methods above and below it in the class hierarchy. The factory decides whether it applies, and
 * stores its on/off choice in PhpRefactoringSettings. It then hands the element to
 * ParametersRenamer, whose constructor does all the work. That constructor finds the parameter's
 * index, walks the super methods and their overriders, then the method's own overriders, and
 * passes the matching parameters to AutomaticRenamer through myElements and suggestAllNames.
 */
package com.jetbrains.php.refactoring.rename.automaticRenamers;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.rename.naming.AutomaticRenamer;
import com.intellij.refactoring.rename.naming.AutomaticRenamerFactory;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ParametersRenamerFactory implements AutomaticRenamerFactory
{
  public ParametersRenamerFactory() {
  }

  /**
   * Accepts only a Parameter whose nearest enclosing Function is a Method, so a parameter of a
   * plain function is rejected.
   */
  public boolean isApplicable(PsiElement element) {
    if (!(element instanceof Parameter)) {
      return false;
    }

    Function function = PsiTreeUtil.getParentOfType(element, Function.class);
    return function != null && function instanceof Method;
  }

  public String getOptionName() {
    return RefactoringBundle.message("rename.parameters.hierarchy");
  }

  /**
   * The flag is global in PhpRefactoringSettings, so the choice made here carries over to later
   * renames.
   */
  public boolean isEnabled() {
    return PhpRefactoringSettings.getInstance().RENAME_PARAMETERS;
  }

  public void setEnabled(boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_PARAMETERS = enabled;
  }

  /**
   * The cast relies on isApplicable having accepted only Parameter elements; the usages are not
   * consulted.
   */
  public AutomaticRenamer createRenamer(PsiElement element, String newName, Collection<UsageInfo> usages) {
    return new ParametersRenamer((Parameter)element, newName);
  }

  public static class ParametersRenamer extends AutomaticRenamer
  {
    public ParametersRenamer(@NotNull Parameter parameter, @NotNull String newName) {
      final String name = parameter.getName();
      assert name != null;
      Project project = parameter.getProject();
      Method method = PsiTreeUtil.getParentOfType(parameter, Method.class);
      // The position is found by identity rather than by name; if the parameter is not in the
      // method's list, the renamer returns with no elements and no suggested names.
      int parameterIndex = -1;
      Parameter[] methodParameters = method.getParameters();
      for (int i = 0, methodParametersLength = methodParameters.length; i < methodParametersLength; i++) {
        Parameter param = methodParameters[i];
        if (param == parameter) {
          parameterIndex = i;
          break;
        }
      }
      if (parameterIndex == -1) {
        return;
      }

      final List<Parameter> params = new ArrayList<Parameter>();
      final List<Method> list = new ArrayList<Method>();
      final int finalParameterIndex = parameterIndex;
      // Collects each visited method and its parameter at the same position
      PhpClassHierarchyUtils.HierarchyClassMemberProcessor collectParameters =
        new PhpClassHierarchyUtils.HierarchyClassMemberProcessor()
        {
          public boolean process(PhpClassMember member, PhpClass klass, PhpClass overridingClass) {
            Method method = (Method)member;
            list.add(method);
            Parameter[] parameters = method.getParameters();
            // A method with too few parameters is still added to list, so its overriders get
            // walked, but it adds no parameter; returning true keeps the traversal going.
            if (parameters.length > finalParameterIndex) {
              params.add(parameters[finalParameterIndex]);
            }
            return true;
          }
        };

      // Super methods come first so the loop below can also reach sibling overriders of each
      // ancestor.
      PhpClassHierarchyUtils.processSuperMembers(method, collectParameters);
      // The loop iterates a copy because collectParameters appends to list while
      // processOverridingMembers runs, which would break iteration over the live list.
      for (Method curMethod : new ArrayList<Method>(list)) {
        PhpClassHierarchyUtils.processOverridingMembers(curMethod, PhpIndex.getInstance(project), collectParameters);
      }
      PhpClassHierarchyUtils.processOverridingMembers(method, PhpIndex.getInstance(project), collectParameters);
      myElements.addAll(params);
      // Derives a new name for each collected parameter from the old name and newName.
      suggestAllNames(name, newName);
    }

    public String getDialogTitle() {
      return "Rename parameters";
    }

    public String getDialogDescription() {
      return "Rename parameter in hierarchy to:";
    }

    public String entityName() {
      return "Parameter";
    }

    /**
     * Hierarchy parameters start checked in the rename dialog.
     */
    public boolean isSelectedByDefault() {
      return true;
    }
  }
}
