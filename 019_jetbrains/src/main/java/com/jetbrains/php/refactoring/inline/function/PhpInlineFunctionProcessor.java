/*
 * Inlines a PHP function into its call sites, either at one chosen reference or at the project
 * references found by search, optionally deleting the declaration afterwards. findUsages gathers
 * the references, preprocessUsages reports context conflicts, and performRefactoring runs
 * invokeProcess inside a local history action. Calls that are the braceless body of a control
 * statement or else are first wrapped in braces by addBraces. Each reference then goes through
 * doReplacement, which rewrites the function's text in a scratch document, re-parses it, and
 * splices its statements in before the calling statement. Written parameters get guarding
 * assignments to fresh variables, returns become the inlined expression or a result variable, and
 * a shared class reference resolver adds imports at the end.
 */
package com.jetbrains.php.refactoring.inline.function;

import com.google.common.base.Predicates;
import com.intellij.history.LocalHistory;
import com.intellij.history.LocalHistoryAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.codeStyle.PhpUnnecessaryParenthesesInspection;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.RWAccess;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpAliasImporter;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;
import com.jetbrains.php.refactoring.introduce.introduceParameter.PhpIntroduceParameterHandler;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Refactoring processor that drives the inline function flow through the BaseRefactoringProcessor
 * hooks. The two flags are fixed at construction and read by findUsages and performRefactoring.
 */
public class PhpInlineFunctionProcessor extends BaseRefactoringProcessor {
  /**
   * Marker kept as copyable user data, so it survives the PSI copies made when a statement is
   * wrapped in braces. A non-null value means the reference still has to be collected.
   */
  private static final Key<String> PHP_INLINE_MARK_KEY = Key.create("");
  private final Function myFunction;  // function to inline
  @Nullable private final FunctionReference myReference; // reference to inline, required when only this usage is inlined

  /**
   * When true, only myReference is inlined and no project search is run.
   */
  private final boolean myInlineThisFunctionUsageOnly;
  /**
   * Only honoured in the all-usages branch of invokeProcess; the single-usage path never deletes
   * the function.
   */
  private final boolean myIsDeleteTheDeclaration;

  public PhpInlineFunctionProcessor(final Project project,
                                    final Function function,
                                    @Nullable final FunctionReference reference,
                                    final boolean invokeThisOnly, final boolean isDeleteTheDeclaration) {
    super(project);
    myFunction = function;
    myReference = reference;
    myInlineThisFunctionUsageOnly = invokeThisOnly;
    myIsDeleteTheDeclaration = isDeleteTheDeclaration;
  }

  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return new PsiElement[]{myFunction};
      }

      @Override
      public String getProcessedElementsHeader() {
        return RefactoringBundle.message("all.invocations.in.project");
      }
    };
  }

  /**
   * Yields exactly one usage for the chosen reference in single mode. Otherwise it yields every
   * reference to myFunction that the search finds within the project scope.
   */
  @Override
  protected UsageInfo @NotNull [] findUsages() {
    if (myInlineThisFunctionUsageOnly) {
      // Single mode depends on the constructor having been given a reference.
      assert myReference != null;
      return new UsageInfo[]{new UsageInfo(myReference.getElement())};
    }
    GlobalSearchScope scope = GlobalSearchScope.projectScope(myFunction.getProject());
    ReferencesSearch.SearchParameters searchParameters =
      new ReferencesSearch.SearchParameters(myFunction, scope, false);
    return ReferencesSearch.search(searchParameters)
      .findAll()
      .stream()
      .map(UsageInfo::new)
      .toArray(UsageInfo[]::new);
  }

  @Override
  protected void performRefactoring(UsageInfo @NotNull [] usages) {
    // The local history action groups all edits of this inline under the command name; finishing
    // it in finally closes it even if inlining throws.
    final LocalHistoryAction action = LocalHistory.getInstance().startAction(getCommandName());
    try {
      invokeProcess(usages, myInlineThisFunctionUsageOnly, myIsDeleteTheDeclaration);
    }
    finally {
      action.finish();
    }
  }

  @Override
  protected @NotNull @NlsSafe String getCommandName() {
    return PhpBundle.message("refactoring.inline.function.command", getElementDescription());
  }

  /**
   * Returns references that are still valid to edit. A reference whose statement is the direct,
   * braceless child of a control statement or else (for example `if ($x) foo();`) gets that
   * statement wrapped in braces. Wrapping yields new PSI, so the marked copy is collected in place
   * of the stale original. References with no enclosing Statement are dropped from the result.
   */
  public static Collection<FunctionReference> addBraces(Collection<? extends FunctionReference> references) {
    final Collection<FunctionReference> newReferences = new ArrayList<>();
    // All references are marked before any wrapping, so a copy made for one statement still
    // carries marks for every reference inside it.
    for (FunctionReference it : references) {
      it.putCopyableUserData(PHP_INLINE_MARK_KEY, "");
    }
    for (FunctionReference it : references) {
      Statement parent = PhpPsiUtil.getParentByCondition(it, Statement.INSTANCEOF);
      if (parent != null) {
        PsiElement statementParent = parent.getParent();

        if (!(statementParent instanceof ControlStatement) && !(statementParent instanceof Else)) {
          newReferences.add(it);
        }
        else {
          // The visitor walks the freshly braced block and takes each marked call it meets. It
          // clears the mark on each so that the same copy is not collected twice.
          PhpRefactoringUtil.wrapWithBraces(it.getProject(), parent).accept(new PhpRecursiveElementVisitor() {
            @Override
            public void visitPhpFunctionCall(FunctionReference reference) {
              if (reference.getCopyableUserData(PHP_INLINE_MARK_KEY) != null) {
                newReferences.add(reference);
                reference.putCopyableUserData(PHP_INLINE_MARK_KEY, null);
              }

              super.visitPhpFunctionCall(reference);
            }
          });
        }
      }
    }
    // Originals that were kept unwrapped still carry the mark; it is cleared here so the key
    // leaves nothing behind on the PSI.
    for (FunctionReference it : references) {
      it.putCopyableUserData(PHP_INLINE_MARK_KEY, null);
    }
    return newReferences;
  }

  /**
   * Single mode braces the one reference, inlines it and then reformats the changed ranges of its
   * file. All-usages mode sorts the usages, keeps only function references, braces them and
   * inlines each one. It deletes the declaration last, after no reference is left to read it.
   */
  public void invokeProcess(final UsageInfo[] usages, final boolean inlineThisOnly, final boolean deleteTheDeclaration) {
    if (inlineThisOnly) {
      FunctionReference functionReference = addBraces(new SmartList<>(myReference)).iterator().next();
      final PsiFile file = functionReference.getContainingFile();
      final Collection<TextRange> rangeToReformat = new ArrayList<>(doReplacement(functionReference));
      commitAndFormat(myProject, file, rangeToReformat);
    }
    else {
      // Deepest and rightmost usages are handled first, so the edits at one call site do not shift
      // or invalidate usages that are still waiting, such as an outer call whose argument holds an
      // inner call.
      CommonRefactoringUtil.sortDepthFirstRightLeftOrder(usages);
      Collection<FunctionReference> bracedFunctionReferences = new ArrayList<>();
      for (UsageInfo it : usages) {
        if (it.getElement() instanceof FunctionReference) {
          bracedFunctionReferences.add((FunctionReference)it.getElement());
        }
      }
      bracedFunctionReferences = addBraces(bracedFunctionReferences);
      doReplacement(bracedFunctionReferences);
      if (deleteTheDeclaration) {
        myFunction.delete();
      }
    }
  }

  /**
   * Gathers the problems that validateFunctionContext reports for every function reference usage
   * into one map. showConflicts then decides whether the refactoring continues.
   */
  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    final MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    for (UsageInfo it : refUsages.get()) {
      if (it.getElement() instanceof FunctionReference) {
        conflicts.putAllValues(PhpInlineFunctionHandler.validateFunctionContext(myFunction, (FunctionReference)it.getElement()));
      }
    }
    return showConflicts(conflicts, refUsages.get());
  }

  /**
   * Shared across all references handled by this processor: it is fed the guarding assignments and
   * the function, then asked to import references under each call's parent.
   */
  final PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();

  /**
   * A reference found inside a use list (an import of the function itself) cannot be inlined, so
   * the whole use list is deleted instead. Every other reference is inlined and its file is
   * committed and reformatted right away.
   */
  public void doReplacement(final Collection<FunctionReference> functionReferences) {
    for (FunctionReference it : functionReferences) {
      PsiElement use = PhpPsiUtil.getParentByCondition(it, true, PhpUseList.INSTANCEOF);
      if (use != null) {
        use.delete();
        continue;
      }
      final PsiFile file = it.getContainingFile();
      final Collection<TextRange> ranges = doReplacement(it);
      commitAndFormat(myProject, file, ranges);
    }
  }

  /**
   * Maps each written parameter index to a variable name for its guarding assignment. The name
   * starts from the parameter's name and is made unique against the names visible at the call site
   * and all the function's parameter names. For example, a written `$count` gives a name other
   * than `$count` if the caller already declares one.
   */
  private static @NotNull Map<Integer, String> createAssignmentsHeader(@NotNull Collection<Integer> parametersIndicesWithWriteAccess,
                                                                       @NotNull Function function,
                                                                       @NotNull FunctionReference functionReference) {
    Map<Integer, String> guardingAssignments = new HashMap<>();
    for (Integer it : parametersIndicesWithWriteAccess) {
      guardingAssignments
        .put(it, getUniqueName(functionReference, function.getParameters()[it].getName(), ContainerUtil.set(function.getParameters())));
    }
    return guardingAssignments;
  }

  /**
   * Returns the indices of non-reference parameters that the body writes to. These need a local
   * copy so that inlining does not overwrite the caller's argument. By-reference parameters are
   * left out because writes to them are meant to reach the argument.
   */
  private static @NotNull Collection<Integer> collectParametersIndicesWithWriteAccess(@NotNull Function function) {
    final Collection<Integer> result = new HashSet<>();
    final Parameter[] parameters = function.getParameters();
    function.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        // Stops scanning once every parameter is already known to be written.
        if (result.size() == parameters.length) {
          return;
        }
        for (int i = 0; i < parameters.length; i++) {
          if (!result.contains(i) && !parameters[i].isPassByRef() && variable.resolve() == parameters[i] && variable.isWriteAccess()) {
            result.add(i);
          }
        }
        super.visitPhpVariable(variable);
      }
    });
    return result;
  }

  /**
   * Builds the inline body for one call. The function's text is copied into a scratch document and
   * internal references are rewritten through range markers. The result is parsed back into a
   * function, returns are turned into the expression to inline, and the body statements are listed
   * with the braces and trailing whitespace removed.
   */
  private ReplacementData createReplacement(final InlineInputData inputData, Map<Integer, String> guardingAssignments) {
    Parameter[] parameters = inputData.myFunction.getParameters();
    final Map<RangeMarker, String> replaceMap = new HashMap<>();
    final Ref<Boolean> parentInlined = new Ref<>();
    parentInlined.set(false);
    final Collection<PhpNamedElement> namedElementsToImport = new LinkedHashSet<>();
    final Map<PhpNamedElement, String> aliases = new HashMap<>();
    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(inputData.myFunctionReference);
    Set<String> usedNames = collectUsedNames(scopeHolder);
    // A detached copy of the function text, so the edits never touch the real declaration. Offsets
    // into it are PSI offsets minus the function's start offset.
    final Document document = new DocumentImpl(inputData.myFunction.getText());

    // find all internal references
    processInternalReferences(inputData, guardingAssignments, document, parameters, replaceMap, namedElementsToImport,
                              aliases, scopeHolder, usedNames);

    // The guarding assignments are built here so the shared resolver can process them before they
    // are inserted at the call site.
    final Collection<Statement> statementsList = collectAssignmentStatements(inputData, guardingAssignments);
    referenceResolver.processElements(statementsList);

    // The map is unordered, but each range marker moves with earlier replacements, so the order of
    // application does not matter while the ranges do not overlap.
    replaceMap.forEach((e, v) -> document.replaceString(e.getStartOffset(), e.getEndOffset(), v));

    Function functionReplacement = PhpPsiElementFactory.createFunction(myProject, document.getText());
    GroupStatement groupStatement = (GroupStatement)PhpPsiUtil.getChildByCondition(functionReplacement, GroupStatement.INSTANCEOF);
    assert groupStatement != null;


    PsiElement[] groupStatementStatements = groupStatement.getStatements();
    Collection<PhpReturn> returnStatements = new ArrayList<>();
      // Collects return statements of the rewritten function but does not descend into closures,
      // whose returns belong to the closure and not to the inlined body.
      functionReplacement.accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpReturn(PhpReturn returnStatement) {
          returnStatements.add(returnStatement);
          super.visitPhpReturn(returnStatement);
        }

        @Override
        public void visitPhpFunction(Function function) {
          if (function.isClosure()) {
            return;
          }
          super.visitPhpFunction(function);
        }
      });
    PsiElement toInline = null;
    // A result variable is needed when there are several returns, or when a single return is not
    // the last body statement. For `if ($x) return 1; return 2;` in `foo`, the returns become
    // `$foo=1;` and `$foo=2;` and the call is replaced by `$foo`. A lone final `return $a + 1;` is
    // inlined directly.
    if (returnStatements.size() > 1 || (returnStatements.size() == 1 && !(groupStatementStatements[groupStatementStatements.length - 1] instanceof PhpReturn))) {
      String returnVar =
        getUniqueName(inputData.myFunctionReference, inputData.myFunction.getName(), new HashSet<>());
      returnStatements.forEach(e -> {
        PsiElement returnArgument = e.getArgument();
        // A bare `return;` has no value to assign and is left as it is.
        if (returnArgument != null) {
          e.replace(PhpPsiElementFactory.createStatement(myProject, "$" + returnVar + "=" + returnArgument.getText() + ";"));
        }
      });
      toInline = PhpPsiElementFactory.createFromText(myProject, PhpExpression.class, "$" + returnVar);
    }
    // Reformatting may hand back a different element, so the group statement and its statements
    // are read again from the result.
    functionReplacement = (Function)CodeStyleManager.getInstance(myProject).reformat(functionReplacement);

    GroupStatement groupStatementToInline = (GroupStatement)PhpPsiUtil.getChildByCondition(functionReplacement,
                                                                                           GroupStatement.INSTANCEOF);
    assert groupStatementToInline != null;

    PsiElement[] statements = groupStatementToInline.getStatements();
    int last = statements.length - 1;

    PsiElement child;
    // True only for a single return that is still the last statement. Its argument becomes the
    // inlined expression (null for `return;`), and the return itself is kept out of the copied
    // statements.
    boolean lastReturn = returnStatements.size() == 1 && statements[last] instanceof PhpReturn;
    if (lastReturn) {
      toInline = ((PhpReturn)statements[last]).getArgument();
    }
    // Skips the opening brace and the whitespace right after it.
    child = groupStatementToInline.getFirstChild();
    child = child.getNextSibling();
    if (child instanceof PsiWhiteSpace) {
      child = child.getNextSibling();
    }
    ArrayList<PsiElement> functionsStatements = new ArrayList<>();
    // Keeps every child that has a next sibling, which drops the closing brace. It also drops the
    // whitespace just before that brace and, when lastReturn holds, the final return.
    while (child != null) {
      if (!lastReturn || child != statements[last]) {
        final PsiElement sibling = child.getNextSibling();
        if (sibling != null) {
          if (!(child instanceof PsiWhiteSpace) || sibling != groupStatementToInline.getLastChild()) {
            functionsStatements.add(child);
          }
        }
      }
      child = child.getNextSibling();
    }
    PsiDocumentManager.getInstance(myProject).commitDocument(document);
    // myIsReturn is set whenever at least one return exists, even if it was turned into an
    // assignment.
    return new ReplacementData(toInline, functionsStatements, returnStatements.size() >= 1, statementsList, namedElementsToImport,
                               aliases);
  }

  /**
   * @return Statement list of $_local_var_name = $_used_in_expr_var_name;
   */
  private @NotNull Collection<Statement> collectAssignmentStatements(@NotNull InlineInputData inputData,
                                                                     @NotNull Map<Integer, String> guardingAssignments) {
    // Builds one `$guard = argumentText;` statement per written parameter. Parameters with no
    // argument at the call site get no statement.
    @NotNull List<Statement> list =
      ContainerUtil.mapNotNull(guardingAssignments.keySet(), key -> getAssignmentStatement(inputData, guardingAssignments, key));
    return list;
  }

  private @Nullable Statement getAssignmentStatement(@NotNull InlineInputData inputData,
                                                     @NotNull Map<Integer, String> guardingAssignments,
                                                     int parameterIndex) {
    // The argument for a parameter index is looked up among the call's parameter expressions. It
    // is null when the call supplies none.
    PsiElement argument =
      PhpIntroduceParameterHandler.getArgumentByParameterIndex(inputData.myFunction.getParameters(), inputData.parameterExpressions,
                                                               parameterIndex);
    return argument != null
           ? PhpPsiElementFactory.createStatement(myProject,
      String.format("$%s = %s;", guardingAssignments.get(parameterIndex), argument.getText()))
           : null;
  }

  /**
   * Walks the original function and records, in replaceMap, text replacements for the scratch
   * document. These cover parameter uses, default values, calls to plain functions, constants and
   * class references, so the body reads correctly at the call site.
   */
  private void processInternalReferences(final InlineInputData inputData,
                                         final Map<Integer, String> guardingAssignments,
                                         final Document document,
                                         final Parameter[] parameters,
                                         final Map<RangeMarker, String> replaceMap,
                                         final Collection<PhpNamedElement> namedElementsToImport,
                                         final Map<PhpNamedElement, String> aliases,
                                         final PhpPsiElement scopeHolder,
                                         final Set<String> usedNames) {
    inputData.myFunction.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        // counter is the parameter index. A variable resolving to a parameter is replaced by that
        // call's argument, or by the default value when the call passes fewer arguments or a null
        // slot.
        int counter = 0;
        for (PsiElement it : parameters) {
          if (variable.resolve() == it) {
            if (counter < inputData.parameterExpressions.length && inputData.parameterExpressions[counter] != null) {
              replaceParameterWithArgumentValue(variable, counter);
            }
            else {
              //Replace parameter usage with default value
              replaceParameterUsageWithDefaultValue(variable, counter);
            }
          }
          counter++;
        }
        super.visitPhpVariable(variable);
      }

      // For a default such as `Foo::BAR` whose class part resolves to a class, the class part is
      // rewritten with a name valid at the call site. The text after it, such as `::BAR`, is kept.
      // Any other default is used unchanged.
      private PsiElement replaceDefaultValueWithContextIndependent(PsiElement element) {
        if (element instanceof MemberReference) {
          PhpExpression expression = ((MemberReference)element).getClassReference();
          if (expression instanceof ClassReference) {
            final PsiElement resolve = ((ClassReference)expression).resolve();
            if (resolve instanceof PhpClass) {
              String name = getNameForClassReference((PhpClass)resolve, scopeHolder);
              return PhpPsiElementFactory.createFromText(myProject, MemberReference.class,
                                                         name + element.getText().substring(expression.getTextLength()));
            }
          }
        }
        return element;
      }

      // A written parameter is replaced by its guarding variable. Otherwise the argument text is
      // pasted in, so `$n * 2` called with `$a + 1` yields `$a + 1 * 2`.
      private void replaceParameterWithArgumentValue(Variable variable, int counter) {
        replaceMap.put(
          document.createRangeMarker(variable.getTextRange().shiftLeft(inputData.myFunction.getTextRange().getStartOffset())),
          guardingAssignments.get(counter) != null
          ? PhpPsiElementFactory.createVariable(myProject, guardingAssignments.get(counter), true).getText()
          : getReplacementText(variable, inputData.parameterExpressions[counter])
        );
      }

      // A parameter with neither an argument nor a default gets no replacement and keeps its name.
      private void replaceParameterUsageWithDefaultValue(Variable variable, int counter) {
        PsiElement value = parameters[counter].getDefaultValue();
        if (value != null) {
          //Insert default value of parameter
          replaceMap.put(
            document.createRangeMarker(variable.getTextRange().shiftLeft(inputData.myFunction.getTextRange().getStartOffset())),
            guardingAssignments.get(counter) != null
            ? PhpPsiElementFactory.createVariable(myProject, guardingAssignments.get(counter), true).getText()
            : getReplacementText(variable, replaceDefaultValueWithContextIndependent(value))
          );
        }
      }

      // Inside a string literal, such as `"Hi $n"`, a string literal argument such as `'Bob'` is
      // inserted without its quotes, giving `"Hi Bob"`. The search for an enclosing literal stops
      // at the enclosing statement.
      private String getReplacementText(Variable variable, PsiElement value) {
        if (value instanceof StringLiteralExpression) {
          if (PhpPsiUtil.getParentByCondition(variable, false, StringLiteralExpression.INSTANCEOF, Statement.INSTANCEOF) != null) {
            return ((StringLiteralExpression)value).getContents();
          }
        }
        return value.getText();
      }

      // Only calls that resolve to plain functions are renamed. Method calls are left as written.
      @Override
      public void visitPhpFunctionCall(FunctionReference functionReference) {
        PsiElement resolve = functionReference.resolve();
        if (resolve instanceof Function) {
          Function function = (Function)resolve;
          if (!(function instanceof Method)) {
            prepareReplacementWithImport(functionReference, function, usedNames);
          }
        }

        super.visitPhpFunctionCall(functionReference);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference constantReference) {
        // The `null` constant is skipped entirely, and its children are not visited.
        if (!PhpLangUtil.isNull(constantReference)) {
          PsiElement resolve = constantReference.resolve();
          if (resolve instanceof PhpNamedElement) {
            prepareReplacementWithImport(constantReference, (PhpNamedElement)resolve, usedNames);
          }
          super.visitPhpConstantReference(constantReference);
        }
      }

      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        final String name = classReference.getName();
        final ASTNode nameNode = classReference.getNameNode();
        // The replaced range runs from the start of the reference to the end of its name, which
        // covers any namespace qualifier in front of the name.
        if (name != null && nameNode != null) {
          final PsiElement resolve = classReference.resolve();
          if (resolve instanceof PhpClass) {
            TextRange nameRange =
              new TextRange(classReference.getTextRange().getStartOffset(), nameNode.getTextRange().getEndOffset());
            String className = getNameForClassReference((PhpClass)resolve, scopeHolder);
            replaceMap.put(
              document.createRangeMarker(nameRange.shiftLeft(inputData.myFunction.getTextRange().getStartOffset())),
              className
            );
          }
        }
        super.visitPhpClassReference(classReference);
      }

      // Replaces a function or constant name, including its qualifier, with a name valid at the
      // call site. With auto-import on, the short name is used. If an existing import already
      // takes that name, an alias is chosen once per element and reused, and the element is queued
      // for import. Otherwise the short name is used within the call's namespace and the fully
      // qualified name elsewhere.
      private void prepareReplacementWithImport(PhpReference reference, PhpNamedElement resolve, Set<String> usedNames) {
        final ASTNode nameNode = reference.getNameNode();
        assert nameNode != null;
        TextRange nameRange =
          new TextRange(reference.getTextRange().getStartOffset(), nameNode.getTextRange().getEndOffset());
        final String notImportedName;
        // The namespace is compared with that of the call site, not with that of the function
        // being inlined.
        if (resolve.getNamespaceName().equals(inputData.myFunctionReference.getNamespaceName())) {
          notImportedName = resolve.getName();
        }
        else {
          notImportedName = resolve.getFQN();
        }
        if (PhpCodeInsightUtil.isAutoImportEnabled(scopeHolder)) {
          String importedName;
          if (namedElementsToImport.add(resolve)) {
            String elementName = resolve.getName();
            if (usedNames.contains(elementName)) {
              String aliasName = getAliasName(usedNames, elementName);
              importedName = aliasName;
              aliases.put(resolve, aliasName);
            }
            else {
              importedName = elementName;
            }
          }
          else {
            String aliasName = aliases.get(resolve);
            importedName = aliasName != null ? aliasName : resolve.getName();
          }
          replaceMap
            .put(document.createRangeMarker(nameRange.shiftLeft(inputData.myFunction.getTextRange().getStartOffset())), importedName);
        }
        else {
          replaceMap
            .put(document.createRangeMarker(nameRange.shiftLeft(inputData.myFunction.getTextRange().getStartOffset())), notImportedName);
        }
      }

      // Appends 1, 2, … until the name is free: with `foo` and `foo1` taken, `foo2` is returned.
      // The alias is then reserved, so a later element with the same short name gets the next
      // number.
      @Nullable String getAliasName(@Nullable Collection<String> usedNames, @NotNull String name) {
        if (usedNames != null) {
          String aliasName = name;
          for (int counter = 1; usedNames.contains(aliasName); counter++) {
            aliasName = name + counter;
          }
          usedNames.add(aliasName);
          return aliasName;
        }
        else {
          return null;
        }
      }
    });
  }

  /**
   * With auto-import on, the short name is used and qualification is left to the import step.
   * Otherwise the short name is used only when the class is in the scope's namespace, and the
   * fully qualified name is used elsewhere.
   */
  private @NotNull String getNameForClassReference(PhpClass resolve, PhpPsiElement scopeHolder) {
    final String className;
    if (PhpCodeInsightUtil.isAutoImportEnabled(scopeHolder)) {
      className = resolve.getName();
    }
    else {
      if (PhpCodeInsightUtil.isSameNamespace(scopeHolder, resolve.getFQN())) {
        className = resolve.getName();
      }
      else {
        className = resolve.getFQN();
      }
    }
    return className;
  }

  /**
   * Names already bound by the scope's use declarations, taking an alias in place of the imported
   * name when one is given. The set is empty when there is no scope. It is compared
   * case-sensitively.
   */
  private static @NotNull Set<String> collectUsedNames(PhpPsiElement scopeHolder) {
    Set<String> usedNames = new HashSet<>();
    List<PhpUseList> useLists = null;
    if (scopeHolder != null) {
      useLists = PhpCodeInsightUtil.collectImports(scopeHolder);
    }
    if (useLists != null) {
      for (PhpUseList list : useLists) {
        PhpUse[] declarations = list.getDeclarations();
        for (PhpUse declaration : declarations) {
          String name = declaration.getName();
          String aliasName = declaration.getAliasName();
          if (aliasName != null) {
            usedNames.add(aliasName);
          }
          else {
            usedNames.add(name);
          }
        }
      }
    }
    return usedNames;
  }

  /**
   * Create name which is unique for name visibility of position and parameters
   *
   * @return unique variable name
   */
  public static String getUniqueName(PsiElement position, String variableName, Set<? extends Parameter> parameters) {
    // Names to avoid are the declarations visible at the position plus the given parameter names.
    // PhpNameUtil.unique rewrites the single-entry list in place, and its first entry is the
    // result.
    Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(position, false, null);
    Set<String> usedNames = declarations.stream().map(element -> element.getName()).collect(Collectors.toSet());
    final Set<String> strings = ContainerUtil.map2Set(parameters, parameter -> parameter.getName());
    usedNames.addAll(strings);
    final List<String> name = new SmartList<>(variableName);
    PhpNameUtil.unique(name, usedNames);

    return name.get(0);
  }

  /**
   * Adds a use statement for an element outside the scope's namespace. Functions and constants get
   * their `function` or `const` keyword, and other elements get none.
   */
  public static void importIfNeeded(@NotNull PhpPsiElement scopeForUseOperator, PhpNamedElement namedElement, String alias) {
    String fqn = namedElement.getFQN();
    if (PhpCodeInsightUtil.isSameNamespace(scopeForUseOperator, fqn)) {
      return;
    }
    String importKeyword = null;
    if (namedElement instanceof Function) {
      importKeyword = "function";
    }
    else if (namedElement instanceof Constant) {
      importKeyword = "const";
    }
    PhpAliasImporter.insertUseStatementWithKeyword(importKeyword, fqn, alias, scopeForUseOperator);
  }


  /**
   * Inlines one call in a fixed order. It builds the replacement, adds imports, and records the
   * caller's declared names. Then it inserts guarding assignments and body statements before the
   * calling statement, replaces the call, renames clashing written variables, and lets the
   * resolver import references. It returns the ranges to reformat.
   */
  public Collection<TextRange> doReplacement(final @NotNull FunctionReference functionReference) {
    final Document document = PsiDocumentManager.getInstance(myProject).getDocument(functionReference.getContainingFile());
    Collection<Integer> parametersIndicesWithWriteAccess = collectParametersIndicesWithWriteAccess(myFunction);
    Map<Integer, String> guardingAssignments =
      createAssignmentsHeader(parametersIndicesWithWriteAccess, myFunction, functionReference);
    final InlineInputData inputData = new InlineInputData(functionReference, myFunction);
    ReplacementData functionReplacement = createReplacement(inputData, guardingAssignments);
    Statement statement = PhpPsiUtil.getParentByCondition(functionReference, Statement.INSTANCEOF);
    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(functionReference);

    // The call must sit inside a statement, in a file with a document and a scope that can take
    // use statements.
    assert statement != null && document != null && scopeHolder != null;
    referenceResolver.processElement(myFunction);
    for (PhpNamedElement namedElement : functionReplacement.myNamedElementsToImport) {
      importIfNeeded(scopeHolder, namedElement, functionReplacement.myAliases.get(namedElement));
    }

    // Variables passed to by-reference parameters are excluded, so the inlined body keeps writing
    // to the caller's own variable instead of a renamed copy.
    final Set<String> parameterNamesPassedByRef = getParameterNamesPassedByRef(inputData);
    // The names are captured before insertion, so only variables that already exist at the call
    // site count as clashes. They are compared case-insensitively.
    final Set<String> variablesWithUsedNames = StreamEx.of(VariableImpl.collectDeclarations(functionReference, false, null))
      .map(PsiNamedElement::getName)
      .filter(Predicates.not(parameterNamesPassedByRef::contains))
      .collect(PhpStringUtil.toCaseInsensitiveSet());
    final PsiElement parent = statement.getParent();
    // Each guarding assignment goes just before the calling statement, in map order, and its range
    // is kept for reformatting.
    final Collection<TextRange> rangeToReformat =
      functionReplacement.myGuardingAssignemnts.stream().map((it) -> parent.addBefore(it, statement)).map(PsiElement::getTextRange)
        .collect(Collectors.toList());

    Collection<PsiElement> replacedStatements =
      replaceStatements(functionReference, functionReplacement, statement, parent, rangeToReformat);

    renameVariablesWithWriteAccessToUniqueNames(getReplacedVariablesGroupedByName(replacedStatements, variablesWithUsedNames));

    referenceResolver.importReferences(scopeHolder, parent);
    return rangeToReformat;
  }

  @NotNull
  private Set<String> getParameterNamesPassedByRef(InlineInputData inputData) {
    Set<String> parameterNamesPassedByRef = PhpStringUtil.createCaseInsensitiveSet();
    Parameter[] parameters = myFunction.getParameters();

    for (int i = 0; i < inputData.parameterExpressions.length; i++) {
      if (i < parameters.length) {
        Variable parameterExpression = ObjectUtils.tryCast(inputData.parameterExpressions[i], Variable.class);
        if (parameterExpression != null && parameters[i].isPassByRef()) {
          parameterNamesPassedByRef.add(parameterExpression.getName());
        }
      }
    }
    return parameterNamesPassedByRef;
  }

  /**
   * Copies the body statements in front of the calling statement, then puts the inlined expression
   * in place of the call. It returns the inserted elements so their variables can be checked for
   * clashes.
   */
  private static @NotNull Collection<PsiElement> replaceStatements(@NotNull FunctionReference functionReference,
                                                                   ReplacementData functionReplacement, Statement statement,
                                                                   PsiElement parent, Collection<TextRange> rangeToReformat) {
    Collection<PsiElement> replacedStatements = new ArrayList<>(functionReplacement.myFunctionStatements.size() + 1);
    if (!functionReplacement.myFunctionStatements.isEmpty()) {
      for (PsiElement it : functionReplacement.myFunctionStatements) {
        replacedStatements.add(parent.addBefore(it, statement));
      }
    }

    // The expression is first wrapped in parentheses and then unwrapped when they are unnecessary.
    // So `2 * foo()` becomes `2 * ($a + 1)`, while `$x = foo()` becomes `$x = $a + 1`.
    if (functionReplacement.myIsReturn && functionReplacement.myExpressionToInline != null) {
      ParenthesizedExpression replacedWrappedInParenthesized =
        (ParenthesizedExpression)functionReference.replace(PhpCodeEditUtil.parenthesize(functionReplacement.myExpressionToInline));
      if (PhpUnnecessaryParenthesesInspection.isParensUnnecessary(replacedWrappedInParenthesized)) {
        PsiElement replacedExpression = replacedWrappedInParenthesized.replace(functionReplacement.myExpressionToInline);
        replacedStatements.add(replacedExpression);
        rangeToReformat.add(replacedExpression.getTextRange());
      }
      else {
        replacedStatements.add(replacedWrappedInParenthesized);
        rangeToReformat.add(replacedWrappedInParenthesized.getTextRange());
      }
    }
    else if (functionReplacement.myExpressionToInline == null) {
      statement.delete();
    }
    return replacedStatements;
  }

  /**
   * A group of same-named variables is renamed only if one of them is written. Every occurrence
   * gets the same fresh name, unique at the first occurrence, so reads and writes stay linked.
   */
  private void renameVariablesWithWriteAccessToUniqueNames(MultiMap<String, Variable> variablesMap) {
    for (Map.Entry<String, Collection<Variable>> entry : variablesMap.entrySet()) {
      Collection<Variable> variables = entry.getValue();
      if (variables.stream().noneMatch(RWAccess::isWriteAccess)) {
        continue;
      }

      String uniqueName = getUniqueName(ContainerUtil.getFirstItem(variables), entry.getKey(), Collections.emptySet());
      Variable variableForReplacement = PhpPsiElementFactory.createVariable(myProject, uniqueName, true);
      variables.forEach(variable -> variable.replace(variableForReplacement));
    }
  }

  /**
   * Groups the variables inside the inserted code by name, keeping only names already declared at
   * the call site. Elements made invalid by later replacements are skipped.
   */
  private static @NotNull MultiMap<String, Variable> getReplacedVariablesGroupedByName(Collection<PsiElement> replacedStatements,
                                                                                       Collection<String> variableNames) {
    MultiMap<String, Variable> replacedVariablesWithExistingNames = MultiMap.create();
    for (PsiElement replacedStatement : replacedStatements) {
      if (!replacedStatement.isValid()) {
        continue;
      }

      PsiTreeUtil.findChildrenOfType(replacedStatement, Variable.class).stream()
        .filter(v -> variableNames.contains(v.getName()))
        .forEach(v -> replacedVariablesWithExistingNames.putValue(v.getName(), v));
    }

    return replacedVariablesWithExistingNames;
  }

  /**
   * Do reformatting of element related to textRange elem.
   *
   * @param project         owner of changes
   * @param file            element's root
   * @param rangeToReformat changed textRanges
   */
  public static void commitAndFormat(@NotNull Project project, PsiFile file, final Collection<? extends TextRange> rangeToReformat) {
    // The document is committed and unblocked before reformatting, so that formatting works on
    // up-to-date PSI. A file with no document is left untouched.
    final Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    if (document != null) {
      PsiDocumentManager.getInstance(file.getProject()).commitDocument(document);
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
      if (rangeToReformat != null) {
        rangeToReformat.forEach(
          range -> CodeStyleManager.getInstance(project).reformatText(file, range.getStartOffset(), range.getEndOffset()));
      }
    }
  }

  @NotNull
  String getElementDescription() {
    return PhpInlineFunctionPresenter.getElementDescription(myFunction, false);
  }
}
