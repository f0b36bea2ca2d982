/*
 * Turns a selected expression into a new parameter of the enclosing function or method and passes
 * the expression's text at each call site. doRefactoring first records the declarations that
 * constant references and function calls in the context resolve to. It then replaces the
 * expression, appends the parameter, fixes the PhpDoc, rewrites every call found by reference
 * search, and replaces the other occurrences. ImportingVisitor runs on each appended argument and
 * uses the recorded declarations to add imports, so the copied names can refer to the same
 * declarations at the call site.
 */
package com.jetbrains.php.refactoring.introduce.introduceParameter;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpReferenceContributor;
import com.jetbrains.php.lang.inspections.quickfix.PhpImportConstantQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpImportFunctionQuickFix;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariablePresenter;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableSettings;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIntroduceParameterHandler extends PhpIntroduceVariableHandler {
  @Override
  public String getRefactoringName() {
    return PhpBundle.message("refactoring.introduce.parameter.name");
  }

  @NotNull
  protected PhpIntroduceParameterPresenter createPresenter(PhpIntroduceContext enclosingContext) {
    // Each presenter gets a fresh dialog bound to the context's project.
    return new PhpIntroduceParameterPresenter(new PhpIntroduceParameterDialog(enclosingContext.getProject()), this, enclosingContext);
  }

  @Override
  protected boolean isSupportedExpression(@NotNull PsiElement expression) {
    return PhpCodeValidationUtil.isAllowedAsParameterValue(expression);
  }

  @Override
  protected boolean isSupportedScope(@NotNull PsiElement scope, @NotNull PsiElement expression) {
    // Every scope is accepted; findScope already limits the scope to an enclosing function or
    // method.
    return true;
  }

  @Override
  @Nullable
  protected PsiElement findScope(@NotNull PsiElement element) {
    return PsiTreeUtil.getParentOfType(element, Function.class, Method.class);
  }

  @Override
  protected void doRefactoring(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings presenter) {
    final String name = presenter.getName();
    final Project project = introduceContext.getProject();
    final Parameter newParameter = PhpPsiElementFactory.createParameter(project, name);
    final PsiElement anchor = introduceContext.getPhysicalElement();
    final PsiElement newExpr = getNewExpressionForOriginalElement(introduceContext, presenter);
    final Function scopeFunction = PhpPsiUtil.getParentByCondition(introduceContext.getPhysicalElement(), Function.INSTANCEOF);
    final Map<String, Constant> constReferenceToDeclaration = new THashMap<>();
    final Map<String, Function> functionCallToDeclaration = new THashMap<>();
    // Resolution happens before anything is replaced, while the references still sit in their
    // original place. The maps are keyed by name, so when two references share a name but resolve
    // differently, the last one visited wins.
    introduceContext.getContext().accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpConstantReference(ConstantReference constantReference) {
        PsiElement declaration = constantReference.resolve();
        if (declaration instanceof Constant) {
          constReferenceToDeclaration.put(constantReference.getName(), (Constant)declaration);
        }
        super.visitPhpConstantReference(constantReference);
      }

      public void visitPhpFunctionCall(FunctionReference functionReference) {
        PsiElement functionRef = functionReference.resolve();
        if (functionRef instanceof Function) {
          functionCallToDeclaration.put(functionReference.getName(), (Function) functionRef);
        }
        super.visitPhpFunctionCall(functionReference);
      }
    });
    anchor.replace(newExpr);
    // With no enclosing function, only the selected expression is replaced; no parameter is added
    // and no call site changes.
    if (scopeFunction != null) {
      PsiElement anchor1 = PhpPsiUtil.getChildOfType(scopeFunction, PhpElementTypes.PARAMETER_LIST);
      PhpChangeSignatureProcessor.addParameter(anchor1, newParameter);
      PhpChangeSignatureUsageProcessor.fixPhpDoc(scopeFunction, false);
      // The search runs after the parameter is added, and call sites are rewritten before
      // replaceOccurrences handles the remaining occurrences.
      Collection<PsiReference> usages = ReferencesSearch.search(scopeFunction).findAll();
      processUsages(introduceContext, project, usages, constReferenceToDeclaration, functionCallToDeclaration);
      replaceOccurrences(introduceContext, presenter, newExpr);
    }
  }

  /**
   * Updates function calls: add new expression (new parameter) as last parameter
   */
  private static void processUsages(PhpIntroduceContext introduceContext, Project project, Collection<PsiReference> usages,
                                    Map<String, Constant> constantReferenceToDeclaration, Map<String, Function> functionCallToDeclaration) {
    for (PsiReference usage : usages) {
      processUsage(introduceContext, project, usage, constantReferenceToDeclaration, functionCallToDeclaration);
    }
  }

  private static void processUsage(PhpIntroduceContext introduceContext,
                                   Project project,
                                   PsiReference usage,
                                   Map<String, Constant> constantReferenceToDeclaration,
                                   Map<String, Function> functionCallToDeclaration) {
    PsiElement paramValue = introduceContext.getLogicalElement();
    // The argument is the expression's source text copied as it stands, so its names must be
    // importable at each call site; ImportingVisitor handles this.
    String newArgument = paramValue.getText();
    // A callback reference is swapped for the FunctionReference that encloses it, so that call's
    // argument list is extended instead. If no enclosing call is a PsiReference, the usage is left
    // as it was.
    if(usage instanceof PhpReferenceContributor.PhpCallbackReference) {
      PsiElement functionReference = PhpPsiUtil.getParentByCondition(usage.getElement(), FunctionReference.INSTANCEOF);
      if(functionReference instanceof PsiReference) {
        usage = (PsiReference)functionReference;
      }
    }
    // Usages that are not FunctionReferences are skipped and keep their old argument lists.
    if(usage instanceof FunctionReference) {
      FunctionReference fr = (FunctionReference)usage;
      ParameterList parameterList = fr.getParameterList();
      if(parameterList != null) {
        int cnt = parameterList.getParameters().length;
        // Rebuilds the argument list by parsing a dummy call. For example, existing "$a, 2" plus
        // argument "PI * 2" gives "foo($a, 2, PI * 2);", while an empty list gives "foo(PI * 2);"
        // with no leading comma.
        String text = "<?php \n foo(" + parameterList.getText() + (cnt > 0 ? ", " : "") + newArgument + ");";
        ParameterList newParameterList = PhpPsiElementFactory.createFirstFromText(project, ParameterList.class, text);
        // If parsing yields no ParameterList, the call is left unchanged.
        if(newParameterList != null) {
          parameterList.replace(newParameterList);
          // The list is fetched again after replace, and only the last parameter is visited, so
          // existing arguments get no import changes.
          PsiElement[] newParams = fr.getParameterList().getParameters();
          newParams[newParams.length - 1].accept(new ImportingVisitor(constantReferenceToDeclaration, functionCallToDeclaration));
        }
      }
    }
  }

  @NotNull
  @Override
  protected PhpIntroduceVariablePresenter getPresenter(PhpIntroduceContext enclosingContext) {
    return createPresenter(enclosingContext);
  }

  /**
   * Applies import quick fixes only to names recorded in doRefactoring; names missing from the
   * maps are left untouched.
   */
  static class ImportingVisitor extends PhpRecursiveElementVisitor {
    Map<String, Constant> constReferenceToDeclaration;
    Map<String, Function> functionCallToDeclaration;

    public ImportingVisitor(Map<String, Constant> constReferenceToDeclaration, Map<String, Function> functionCallToDeclaration) {
      this.constReferenceToDeclaration = constReferenceToDeclaration;
      this.functionCallToDeclaration = functionCallToDeclaration;
    }

    @Override
    public void visitPhpConstantReference(ConstantReference reference) {
      // Matches by name alone, using the declaration recorded at the original site rather than
      // resolving at the call site.
      Constant definition = constReferenceToDeclaration.get(reference.getName());
      if (definition != null) {
        PhpImportConstantQuickFix.INSTANCE.applyFix(reference.getProject(), reference, definition);
      }
      super.visitPhpConstantReference(reference);
    }

    public void visitPhpFunctionCall(FunctionReference reference) {
      Function definition = functionCallToDeclaration.get(reference.getName());
      if (definition != null) {
        PhpImportFunctionQuickFix.INSTANCE.applyFix(reference.getProject(), reference, definition);
      }
      super.visitPhpFunctionCall(reference);
    }
  }
}
