/*
 * Turns a chosen list of top-level functions into a new class. The constructor keeps the functions
 * from the given infos. findUsages collects every reference to them, and performMainRefactoring
 * creates the class through the member-extraction processor's createClass. It then passes the
 * functions and those references to the move-function processor, which rewrites them. If the class
 * cannot be created, nothing is moved.
 */
package com.jetbrains.php.refactoring.extractClass;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.move.function.PhpMoveFunctionProcessor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Extract Class for top-level functions: creates the new class in its own file and moves the chosen functions
 * into it as public static methods, calls rewritten to Class::function (the move-function refactoring's work).
 */
public class PhpExtractFunctionsToClassProcessor extends PhpBaseRefactoringProcessor {
  /**
   * Keeps the order of the infos it was built from, and duplicates are not removed.
   */
  private final List<Function> myFunctions = new ArrayList<>();
  private final String myClassName;
  private final String myNamespaceName;
  private final PhpFileCreationInfo myFileConfiguration;

  public PhpExtractFunctionsToClassProcessor(@NotNull Project project,
                                             @NotNull List<PhpFunctionInfo> functionInfos,
                                             @NotNull String className,
                                             @NotNull String namespaceName,
                                             @NotNull PhpFileCreationInfo fileConfiguration) {
    super(project);
    for (PhpFunctionInfo info : functionInfos) {
      myFunctions.add(info.getMember());
    }
    myClassName = className;
    myNamespaceName = namespaceName;
    myFileConfiguration = fileConfiguration;
  }

  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        // The usage view lists the functions being moved as the processed elements.
        return myFunctions.toArray(PsiElement.EMPTY_ARRAY);
      }

      @Override
      public String getProcessedElementsHeader() {
        return getCommandName();
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    List<UsageInfo> usages = new ArrayList<>();
    for (Function function : myFunctions) {
      // All scope includes libraries as well as project files. References to every function are
      // gathered into one list, and a function with no references adds nothing.
      ReferencesSearch.search(function, GlobalSearchScope.allScope(myProject)).findAll().forEach(r -> usages.add(new UsageInfo(r)));
    }
    return usages.toArray(UsageInfo.EMPTY_ARRAY);
  }

  @Override
  protected void performMainRefactoring(UsageInfo[] usages) {
    // This is null when no file was made or the file holds no class; createClass has already
    // logged an error, so the method just stops and leaves the functions and their callers
    // untouched.
    PhpClass newClass = PhpExtractMembersToClassProcessor.createClass(myProject, myClassName, myNamespaceName, myFileConfiguration);
    if (newClass == null) return;
    // The usages passed on are those found before the class existed; the move processor rewrites
    // each of them to the class-qualified call.
    new PhpMoveFunctionProcessor(myFunctions, newClass).moveFunctionsAsMethodsToClass(usages);
    // The new class is shown where the refactoring was started from an editor.
    if (FileEditorManager.getInstance(myProject).getSelectedTextEditor() != null) PhpCodeUtil.openRelatedFile(myProject, newClass);
  }

  @Override
  protected @NotNull String getCommandName() {
    // Uses the same command name as member extraction, so both forms of Extract Class show the
    // same title in undo and in the usage view.
    return PhpBundle.message("refactoring.extract.class.extract.to.class");
  }
}
