/*
 * Turns a selected expression into a new parameter of its enclosing function. doRefactoring first
 * records which constant and function names in the context resolve to which declarations. It then
 * replaces the expression, adds the parameter, and fixes the doc comment. Next it finds every
 * reference to the function and appends the original expression text as a last argument at each
 * call site. On that argument an ImportingVisitor applies import fixes for the recorded names.
 * Finally the remaining occurrences are replaced.
 */
package com.jetbrains.php.refactoring.introduce.introduceParameter;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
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
import com.jetbrains.php.refactoring.introduce.inplace.PhpInplaceIntroduceFacade;
import com.jetbrains.php.refactoring.introduce.inplace.PhpParameterInplaceIntroduceFacade;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableSettings;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIntroduceParameterHandler extends PhpIntroduceVariableHandler {

  private static void processUsages(PhpIntroduceContext introduceContext, Project project, Collection<PsiReference> references,
                                    Map<String, Constant> constantReferenceToDeclaration, Map<String, Function> functionCallToDeclaration) {
    for (PsiReference reference : references) {
      processUsage(introduceContext, project, reference, constantReferenceToDeclaration, functionCallToDeclaration);
    }
  }

  /**
   * Handles one call site by appending the extracted expression's source text as a new final
   * argument. References that are neither function calls nor callbacks nested in one are left
   * untouched.
   */
  private static void processUsage(PhpIntroduceContext introduceContext, Project project, PsiReference reference,
                                   Map<String, Constant> constantReferenceToDeclaration,
                                   Map<String, Function> functionCallToDeclaration) {
    PsiElement element = introduceContext.getLogicalElement();
    String text = element.getText();

    // A callback reference points at the function from inside another call's arguments. It is
    // swapped for the nearest enclosing FunctionReference, so that call's argument list is the one
    // extended.
    if (reference instanceof PhpCallbackReferenceBase) {
      PsiElement parent = PhpPsiUtil.getParentByCondition(reference.getElement(), FunctionReference.INSTANCEOF);
      if (parent instanceof PsiReference) {
        reference = (PsiReference)parent;
      }
    }

    if (reference instanceof FunctionReference) {
      FunctionReference fr = (FunctionReference)reference;
      ParameterList frParameterList = fr.getParameterList();
      if (frParameterList != null) {
        int parametersLength = frParameterList.getParameters().length;
        // Builds a parseable snippet around the existing argument text. For arguments "$x" and
        // extracted text "PI * 2" it yields "foo($x, PI * 2);", and with no arguments just "foo(PI
        // * 2);". The name foo serves only as a wrapper for parsing.
        String newParameterListText = "<?php \n foo(" + frParameterList.getText() +
                                      ((parametersLength > 0) ? ", " : "") +
                                      text + ");";
        ParameterList parameterList = PhpPsiElementFactory.createFirstFromText(project, ParameterList.class, newParameterListText);

        if (parameterList != null) {
          frParameterList.replace(parameterList);

          PsiElement[] newParams = fr.getParameters();
          // Only the newly appended last argument is visited, so names in it get imports where
          // this call site needs them.
          newParams[newParams.length - 1].accept(new ImportingVisitor(constantReferenceToDeclaration, functionCallToDeclaration));
        }
      }
    }
  }

  @Override
  public String getRefactoringName() {
    return PhpBundle.message("refactoring.extract.parameter.name");
  }

  @NotNull
  @Override
  protected PhpIntroduceParameterPresenter getPresenter(PhpIntroduceContext introduceContext) {
    return new PhpIntroduceParameterPresenter(new PhpIntroduceParameterDialog(introduceContext.getProject()), this, introduceContext);
  }

  /**
   * Walks a copied expression and, for each constant reference or function call whose name was
   * recorded before the refactoring, applies the matching import quick fix with the recorded
   * declaration.
   */
  static class ImportingVisitor extends PhpRecursiveElementVisitor {
    Map<String, Constant> constReferenceToDeclaration;
    Map<String, Function> functionCallToDeclaration;

    public ImportingVisitor(Map<String, Constant> refToDecl,
                            Map<String, Function> functionCallToDeclaration) {
      this.constReferenceToDeclaration = refToDecl;
      this.functionCallToDeclaration = functionCallToDeclaration;
    }

    @Override
    public void visitPhpConstantReference(ConstantReference reference) {
      // Lookup is by name only. If two names resolved to different declarations, the map holds the
      // one put last.
      Constant def = constReferenceToDeclaration.get(reference.getName());
      if (def != null) {
        PhpImportConstantQuickFix.INSTANCE.applyFix(reference.getProject(), reference, def);
      }
      super.visitPhpConstantReference(reference);
    }

    @Override
    public void visitPhpFunctionCall(FunctionReference reference) {
      Function def = functionCallToDeclaration.get(reference.getName());
      if (def != null) {
        PhpImportFunctionQuickFix.INSTANCE.applyFix(reference.getProject(), reference, def);
      }
      super.visitPhpFunctionCall(reference);
    }
  }

  @Override
  protected boolean isSupportedExpression(@NotNull PsiElement expression) {
    // Only expressions that PHP accepts as a parameter value can be extracted.
    return PhpCodeValidationUtil.isAllowedAsParameterValue(expression);
  }

  @Override
  protected boolean isSupportedScope(@NotNull PsiElement scope, @NotNull PsiElement expression) {
    return true;
  }

  @Nullable
  @Override
  protected PsiElement findScope(@NotNull PsiElement element) {
    // The scope is the nearest enclosing function or method, or null when there is none.
    return PsiTreeUtil.getParentOfType(element, Function.class, Method.class);
  }

  @Override
  protected PsiElement doRefactoring(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    final String name = settings.getName();
    Project project = introduceContext.getProject();

    final Parameter parameter = PhpPsiElementFactory.createParameter(project, name);
    PsiElement physicalElement = introduceContext.getPhysicalElement();
    PsiElement expression = getNewExpressionForOriginalElement(introduceContext, settings);

    // The enclosing function is taken before the replacement below changes the tree. When it is
    // null, no parameter is added and call sites are not touched.
    Function f = (Function)PhpPsiUtil.getParentByCondition(introduceContext.getPhysicalElement(), Function.INSTANCEOF);

    final Map<String, Constant> constReferenceToDeclaration = new THashMap<>();
    final Map<String, Function> functionCallToDeclaration = new THashMap<>();
    // This collection must run before physicalElement is replaced, while the extracted expression
    // is still in the context. Otherwise the names inside it would no longer be found and resolved
    // to their declarations.
    introduceContext.getContext().accept(new PhpRecursiveElementVisitor() {

      @Override
      public void visitPhpConstantReference(ConstantReference constantReference) {
        PsiElement resolve = constantReference.resolve();
        if (resolve instanceof Constant) {
          constReferenceToDeclaration.put(constantReference.getName(), (Constant)resolve);
        }

        super.visitPhpConstantReference(constantReference);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference functionReference) {
        PsiElement resolve = functionReference.resolve();
        if (resolve instanceof Function) {
          functionCallToDeclaration.put(functionReference.getName(), (Function)resolve);
        }

        super.visitPhpFunctionCall(functionReference);
      }
    });

    // Holds the result of the replacement, returned only when there is no enclosing function.
    PsiElement result = physicalElement.replace(expression);

    if (f != null) {
      PsiElement parameterList = PhpPsiUtil.getChildOfType(f, PhpElementTypes.PARAMETER_LIST);
      // When there is a function, the returned element becomes whatever addParameter yields
      // instead of the replaced expression.
      result = PhpChangeSignatureProcessor.addParameter(parameterList, parameter);
      PhpChangeSignatureUsageProcessor.fixPhpDoc(f, false);

      // Collects all references up front and then rewrites every call site, so each one passes the
      // original expression as the new argument.
      Collection<PsiReference> references = ReferencesSearch.search(f).findAll();
      processUsages(introduceContext, project, references, constReferenceToDeclaration, functionCallToDeclaration);

      replaceOccurrences(introduceContext, settings, expression);
    }

    return result;
  }

  @Nullable
  @Override
  protected PhpInplaceIntroduceFacade<PhpIntroduceVariableSettings> getInplaceIntroducer(@NotNull PhpIntroduceContext context) {
    return new PhpParameterInplaceIntroduceFacade(context);
  }

}
