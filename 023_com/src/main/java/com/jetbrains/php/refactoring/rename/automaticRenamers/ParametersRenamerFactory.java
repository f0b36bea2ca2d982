/*
 * Adds a rename option that renames the matching parameter across a PHP method hierarchy whenever
 * a method parameter is renamed. The factory accepts only a parameter whose nearest enclosing
 * function is a method, and stores the on/off switch in the shared PhpRefactoringSettings. The
 * renamer finds the parameter's position in its method's list and collects the parameter at that
 * same position from super methods, from members overriding those super methods, and from members
 * overriding the method itself.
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
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Allows renaming parameters of inheritors methods
 */
public class ParametersRenamerFactory implements AutomaticRenamerFactory {

  @Override
  public boolean isApplicable(PsiElement element) {
    if (!(element instanceof Parameter)) return false;
    final Function function = PsiTreeUtil.getParentOfType(element, Function.class);
    return function instanceof Method;
  }

  @Override
  public String getOptionName() {
    return RefactoringBundle.message("rename.parameters.hierarchy");
  }

  @Override
  public boolean isEnabled() {
    return PhpRefactoringSettings.getInstance().RENAME_PARAMETERS;
  }

  @Override
  public void setEnabled(boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_PARAMETERS = enabled;
  }

  @Override
  public AutomaticRenamer createRenamer(PsiElement element, String newName, Collection<UsageInfo> usages) {
    return new ParametersRenamer((Parameter)element, newName);
  }

  public static class ParametersRenamer extends AutomaticRenamer {
    /**
     * All work happens in the constructor, so myElements and the suggested names are fixed when
     * the renamer is created.
     */
    public ParametersRenamer(@NotNull Parameter parameter, @NotNull String newName) {
      final String parameterName = parameter.getName();
      final Project project = parameter.getProject();

      final Method method = PsiTreeUtil.getParentOfType(parameter, Method.class);

      assert method != null;
      // Matching is by position, not by name: if the renamed parameter is second (index 1), then
      // each related method contributes its own second parameter, whatever it is called.
      final int parameterIndex = Arrays.asList(method.getParameters()).indexOf(parameter);
      // If the parameter is not found in its method's list, the constructor returns with
      // myElements empty and no names suggested.
      if (parameterIndex == -1) return;
      final List<Parameter> params = new ArrayList<>();
      final List<Method> list = new ArrayList<>();

      // Every visited method is recorded in list, even one too short to contribute a parameter, so
      // that its overriders are still walked below.
      PhpClassHierarchyUtils.HierarchyClassMemberProcessor collectParameters = (member, subClass, baseClass) -> {
        Method method1 = (Method)member;
        list.add(method1);
        Parameter[] parameters = method1.getParameters();
        // A method with fewer parameters is skipped: at index 2, a two-parameter override adds
        // nothing.
        if (parameters.length > parameterIndex) {
          params.add(parameters[parameterIndex]);
        }
        return true;
      };

      PhpClassHierarchyUtils.processSuperMembers(method, collectParameters);

      // The loop runs over a copy because collectParameters keeps appending to list during
      // processOverridingMembers, and changing the list being iterated would throw
      // ConcurrentModificationException.
      for (Method method1 : new ArrayList<>(list)) {
        PhpClassHierarchyUtils.processOverridingMembers(method1, PhpIndex.getInstance(project), collectParameters);
      }
      // Overriders of the starting method are visited last; the method's own parameter is added
      // only if one of these traversals returns the method itself.
      PhpClassHierarchyUtils.processOverridingMembers(method, PhpIndex.getInstance(project), collectParameters);

      myElements.addAll(params);
      // Suggestions are derived from the old and new name of the parameter the user renamed.
      suggestAllNames(parameterName, newName);
    }

    @Override
    public String getDialogTitle() {
      return "Rename Parameters";
    }

    @Override
    public String getDialogDescription() {
      return "Rename parameter in hierarchy to:";
    }

    @Override
    public String entityName() {
      return "Parameter";
    }

    @Override
    public boolean isSelectedByDefault() {
      return true;
    }
  }
}
