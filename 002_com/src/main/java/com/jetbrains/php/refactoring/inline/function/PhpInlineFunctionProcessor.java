/*
 * Inlines a PHP function or method body at its call sites as an IDE refactoring with a usage
 * preview and a conflict check. findUsages returns either the one chosen call or every project
 * reference, preprocessUsages gathers context conflicts, and performRefactoring runs invokeProcess
 * inside a local history action. For each call, createReplacement rebuilds the function text in a
 * detached document: parameters become argument text, default values or guard variables; names are
 * adjusted for imports; returns become either the inlined expression or assignments to a result
 * variable. doReplacement then inserts guards and body statements before the calling statement,
 * replaces the call, renames clashing written variables, adds imports and returns the ranges to
 * reformat. The shared referenceResolver collects class references during these steps and imports
 * them into the calling scope at the end of each call's inlining.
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
import com.intellij.openapi.util.Pair;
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
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.codeStyle.PhpUnnecessaryParenthesesInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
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
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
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
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceParameter.PhpIntroduceParameterHandler;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableNameSuggestionProvider;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableSettings;
import com.jetbrains.php.refactoring.makeStatic.PhpMakeStaticHandler;
import com.jetbrains.php.refactoring.makeStatic.PhpMakeStaticProcessor;
import com.jetbrains.php.refactoring.makeStatic.PhpMakeStaticSettingsBatch;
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

public class PhpInlineFunctionProcessor extends BaseRefactoringProcessor {
  /**
   * Marks references with copyable user data so that they can be found again after wrapWithBraces
   * rebuilds their statement; only a non-null value matters.
   */
  private static final Key<String> PHP_INLINE_MARK_KEY = Key.create("");

  /**
   * The function whose body is inlined; after a full inline it is deleted when
   * myIsDeleteTheDeclaration is set.
   */
  private final Function myFunction;
  /**
   * The call the user started from; findUsages asserts it is non-null when only this usage is
   * inlined.
   */
  @Nullable
  private final FunctionReference myReference;
  /**
   * When true, only myReference is inlined and invokeProcess takes its single-usage branch, which
   * never deletes the declaration.
   */
  private final boolean myInlineThisFunctionUsageOnly;
  /**
   * Only read by the all-usages branch of invokeProcess, after every reference has been replaced.
   */
  private final boolean myIsDeleteTheDeclaration;

  /**
   * Shared across all calls of one run: it collects class references from guard assignments and
   * from the function, and later imports them into the caller's scope.
   */
  final PhpClassReferenceResolver referenceResolver =
    new PhpClassReferenceResolver();

  public PhpInlineFunctionProcessor(Project project, Function function, @Nullable FunctionReference reference,
                                    boolean invokeThisOnly, boolean isDeleteTheDeclaration) {
    super(project);

    this.myFunction = function;
    this.myReference = reference;
    this.myInlineThisFunctionUsageOnly = invokeThisOnly;
    this.myIsDeleteTheDeclaration = isDeleteTheDeclaration;
  }

  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    // The preview shows the inlined function as the one processed element, whatever usages were
    // found.
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        PsiElement[] elements = new PsiElement[]{myFunction};
        return elements;
      }

      @Override
      public String getProcessedElementsHeader() {
        return RefactoringBundle.message("all.invocations.in.project");
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    // Single-usage mode skips the search entirely and wraps the chosen call as the only usage.
    if (myInlineThisFunctionUsageOnly) {
      assert myReference != null;
      UsageInfo[] infos = new UsageInfo[] {new UsageInfo(myReference.getElement())};
      return infos;
    }
    GlobalSearchScope scope = GlobalSearchScope.projectScope(myFunction.getProject());
    ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(myFunction, scope, false);
    // Each found reference becomes one UsageInfo; references that are not calls, such as entries
    // in a use list, are also returned and are handled later in doReplacement.
    return ReferencesSearch.search(searchParameters).findAll().stream().map(UsageInfo::new).toArray(UsageInfo[]::new);
  }

  @Override
  protected void performRefactoring(UsageInfo @NotNull [] usages) {
    // Groups all edits under one labelled local history action; finish runs in finally so the
    // action is closed even when inlining throws.
    LocalHistoryAction a = LocalHistory.getInstance().startAction(getCommandName());
    try {
      invokeProcess(usages, myInlineThisFunctionUsageOnly, myIsDeleteTheDeclaration);
    }
    finally {
      a.finish();
    }
  }

  @Override
  protected @NlsSafe @NotNull String getCommandName() {
    return PhpBundle.message("refactoring.inline.function.command", getElementDescription());
  }

  /**
   * Returns the references to inline, replacing every call whose statement is the unbraced body of
   * a control statement or an else by its copy inside the new braces. All references are marked
   * first, because wrapping puts a copy of the statement into the tree; the visitor then finds the
   * copies by the mark. For example, in if ($a) foo(); the statement becomes if ($a) { foo(); }
   * and the new foo() reference is returned in place of the old one. References with no enclosing
   * statement are dropped from the result.
   */
  public static Collection<FunctionReference> addBraces(Collection<? extends FunctionReference> references) {
    Collection<FunctionReference> newReferences = new ArrayList<>();
    for (FunctionReference functionReference : references) {
      functionReference.putCopyableUserData(PHP_INLINE_MARK_KEY, "");
    }
    for (FunctionReference functionReference : references) {
      Statement statement = PhpPsiUtil.getParentByCondition(functionReference, Statement.INSTANCEOF);
      if (statement == null) continue;
      PsiElement parent = statement.getParent();
      if (parent instanceof ControlStatement || parent instanceof Else) {
        PhpRefactoringUtil.wrapWithBraces(functionReference.getProject(), statement).accept(new PhpRecursiveElementVisitor() {
          @Override
          public void visitPhpFunctionCall(FunctionReference reference) {
            // The mark is cleared on each collected copy so that it does not linger in the tree
            // and is not collected again.
            if (reference.getCopyableUserData(PHP_INLINE_MARK_KEY) != null) {
              newReferences.add(reference);
              reference.putCopyableUserData(PHP_INLINE_MARK_KEY, null);
            }
            super.visitPhpFunctionCall(reference);
          }
        });
      }
      else {
        newReferences.add(functionReference);
      }
    }
    // Clears the mark from the originals, so no later copy of these elements carries it.
    for (FunctionReference functionReference : references) {
      functionReference.putCopyableUserData(PHP_INLINE_MARK_KEY, null);
    }
    return newReferences;
  }

  /**
   * Single-usage mode wraps the one reference, inlines it, and commits and reformats the produced
   * ranges; it never deletes the declaration. Otherwise every call usage is wrapped and inlined,
   * and the declaration is deleted only after all of them have been replaced.
   */
  public void invokeProcess(UsageInfo[] usages, boolean inlineThisOnly, boolean deleteDeclaration) {
    if (inlineThisOnly) {
      // Relies on addBraces returning at least one element, that is, on the chosen call lying
      // inside a statement.
      FunctionReference functionReference = addBraces(new SmartList<>(myReference)).iterator().next();
      PsiFile file = functionReference.getContainingFile();
      Collection<TextRange> rangeToReformat = new ArrayList<>(doReplacement(functionReference, true));
      commitAndFormat(myProject, file, rangeToReformat);
    }
    else {
      // Depth-first, right-to-left order processes inner and later calls before outer and earlier
      // ones, so that replacing one call does not invalidate or shift usages that are still
      // pending.
      CommonRefactoringUtil.sortDepthFirstRightLeftOrder(usages);

      Collection<FunctionReference> bracedFunctionReferences = new ArrayList<>();
      for (UsageInfo usage : usages) {
        // Usages that are not function references are not inlined at all.
        if (usage.getElement() instanceof FunctionReference) {
          bracedFunctionReferences.add((FunctionReference)usage.getElement());
        }
      }
      bracedFunctionReferences = addBraces(bracedFunctionReferences);
      doReplacement(bracedFunctionReferences);
      if (deleteDeclaration) {
        myFunction.delete();
      }
    }
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    for (UsageInfo usage : refUsages.get()) {
      if (usage.getElement() instanceof FunctionReference) {
        conflicts.putAllValues(PhpInlineFunctionHandler.validateFunctionContext(myFunction, (FunctionReference)usage.getElement()));
      }
    }
    return showConflicts(conflicts, refUsages.get());
  }

  /**
   * A reference inside a use list is an import of the function, so that import statement is
   * deleted instead of inlined. Every other call is inlined, and its file is committed and
   * reformatted at once, before the next reference is processed.
   */
  public void doReplacement(Collection<FunctionReference> functionReferences) {
    for (FunctionReference functionReference : functionReferences) {
      PsiElement useStatement = PhpPsiUtil.getParentByCondition(functionReference, true, PhpUseList.INSTANCEOF);
      if (useStatement != null) {
        useStatement.delete();
        continue;
      }
      PsiFile file = functionReference.getContainingFile();
      Collection<TextRange> ranges = doReplacement(functionReference, false);

      commitAndFormat(myProject, file, ranges);
    }
  }

  /**
   * Maps each written parameter index to a fresh variable name, based on the parameter name, that
   * differs from the names declared at the call site and from all parameter names of the function.
   * These names hold copies of the arguments, so assignments inside the inlined body do not change
   * the caller's variables.
   */
  @NotNull
  private static Map<Integer, String> createAssignmentsHeader(@NotNull Collection<Integer> parametersIndicesWithWriteAccess,
                                                              @NotNull Function function,
                                                              @NotNull FunctionReference functionReference) {
    Map<Integer, String> guardingAssignments = new HashMap<>();
    for (Integer index : parametersIndicesWithWriteAccess) {
      guardingAssignments.put(index,
                              getUniqueName(functionReference, function.getParameters()[index].getName(),
                                            ContainerUtil.set(function.getParameters())));
    }
    return guardingAssignments;
  }

  /**
   * Returns the indices of by-value parameters that are assigned somewhere in the body.
   * By-reference parameters are excluded because writes to them must reach the caller's variable.
   * For function f($a, &$b) { $a++; $b = 1; } the result is {0}.
   */
  @NotNull
  private static Collection<Integer> collectParametersIndicesWithWriteAccess(@NotNull final Function function) {
    final Collection<Integer> result = new HashSet<>();
    final Parameter[] parameters = function.getParameters();
    function.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        // Stops checking once every parameter index is already in the result.
        if (result.size() == parameters.length) return;
        for (int i = 0; i < parameters.length; i++) {
          if (!result.contains(i) && !parameters[i].isPassByRef()
              && variable.resolve() == parameters[i] && variable.isWriteAccess()) {
            result.add(i);
          }
        }
        super.visitPhpVariable(variable);
      }
    });
    return result;
  }

  /**
   * Runs make-static on a copy of the method, so the declaration in the project is left unchanged.
   * Fields are never passed separately; the object is passed as a parameter under
   * instanceVariableName only when that name is non-null.
   */
  private static Method makeStatic(@NotNull Method method, @Nullable String instanceVariableName) {
    PhpMakeStaticSettingsBatch.MakeStaticSettingsBuilder settingsBuilder =
      new PhpMakeStaticSettingsBatch.MakeStaticSettingsBuilder()
        .setPassedByFields(false)
        .setPassedByObject(instanceVariableName != null)
        .setObjectName(instanceVariableName);
    PhpMakeStaticSettingsBatch settings = settingsBuilder.build();
    settings.setMethod(method);
    return PhpMakeStaticProcessor.doMakeStatic(method.getProject(), (Method)method.copy(), settings);
  }

  @Nullable
  private static Statement introduceVariable(@NotNull PsiElement expression) {
    try {
      PhpIntroduceVariableHandler handler = new PhpIntroduceVariableHandler();
      PhpIntroduceContext context = handler.getIntroduceContext(null, expression);
      return PhpIntroduceVariableHandler
        .getVariableDeclaration(context, getIntroduceVariableSettings(context), context.getElementDeclarationText());
    }
    catch (PhpIntroduceBaseHandler.RefactoringErrorException ignored) {
      return null;
    }
  }

  @NotNull
  private static PhpIntroduceVariableSettings getIntroduceVariableSettings(PhpIntroduceContext context) {
    final PhpIntroduceVariableNameSuggestionProvider nameSuggestionProvider =
      new PhpIntroduceVariableNameSuggestionProvider(context, PhpIntroduceVariableHandler.getOccupiedElements(context));
    return new PhpIntroduceVariableSettings() {
      @Override
      public boolean isReplaceAllOccurrences() {
        return false;
      }

      @Override
      public boolean isEmbedVariable() {
        return false;
      }

      @Override
      public String getName() {
        return ArrayUtil.getFirstElement(nameSuggestionProvider.getSuggestedNames());
      }
    };
  }

  /**
   * Returns the statement to insert and the variable name to use as the object for an instance
   * method call. Both are null when the body never needs the object, or when all usages are
   * inlined and the qualifier is itself a call to this method. A qualifier that is a named element
   * is reused by name and needs no statement. Any other qualifier, such as getFoo() in
   * getFoo()->bar(), is assigned to a new variable first.
   */
  private static Pair<Statement, String> introduceVariableIfNeeded(@NotNull Method method,
                                                                   @NotNull PhpExpression expression,
                                                                   boolean inlineThisOnly) {
    if (!PhpMakeStaticHandler.processInternalUsages(method).isObjectIsNeeded()) return Pair.empty();
    if (!inlineThisOnly && expression instanceof MethodReference && ((MethodReference)expression).isReferenceTo(method)) {
      return Pair.empty();
    }
    if (expression instanceof PhpNamedElement) return Pair.pair(null, ((PhpNamedElement)expression).getName());
    Statement statement = introduceVariable(expression);
    AssignmentExpression assignmentExpression = PsiTreeUtil.getChildOfType(statement, AssignmentExpression.class);
    // These asserts require that introduceVariable succeeded and produced an assignment to a
    // variable.
    assert assignmentExpression != null;
    assert assignmentExpression.getVariable() != null;
    return Pair.pair(statement, assignmentExpression.getVariable().getName());
  }

  /**
   * Produces everything that replaces one call: the statements to insert before the calling
   * statement, the expression that replaces the call, the guard assignments, and the elements to
   * import with their aliases.
   */
  private ReplacementData createReplacement(InlineInputData inputData,
                                            Map<Integer, String> guardingAssignments,
                                            boolean inlineThisOnly) {
    final ArrayList<PsiElement> functionsStatements = new ArrayList<>();
    boolean isMethod = inputData.myFunction instanceof Method;
    PhpExpression reference = inputData.getClassReference();
    // Only non-static methods called on a qualifier other than $this are rewritten. Calls on $this
    // keep the body as it is, because it stays valid in the caller.
    if (isMethod && reference != null && !PhpLangUtil.isThisReference(reference)) {
      Method method = (Method)inputData.myFunction;
      if (!method.isStatic()) {
        Pair<Statement, String> variable = introduceVariableIfNeeded(method, reference, inlineThisOnly);
        if (variable.first != null) {
          functionsStatements.add(variable.first);
        }
        else if (PhpSideEffectDetector.canContainSideEffect(reference)) {
          PsiElement sideEffectExpression = PhpPsiUtil.unparenthesize(reference);
          Statement sideEffectStatement = PhpPsiElementFactory.createStatement(sideEffectExpression.getProject(),
                                                                               sideEffectExpression.getText() + ";");
          functionsStatements.add(sideEffectStatement);
        }
        // From here on the static copy is inlined; a null variable.second means the object is not
        // passed to it.
        inputData = new InlineInputData(inputData.myFunctionReference, makeStatic(method, variable.second));
      }
    }

    Parameter[] parameters = inputData.myFunction.getParameters();
    Map<RangeMarker, String> replaceMap = new HashMap<>();
    Collection<PhpNamedElement> namedElementsToImport = new LinkedHashSet<>();
    Map<PhpNamedElement, String> aliases = new HashMap<>();
    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(inputData.myFunctionReference);
    Set<String> usedNames = collectUsedNames(scopeHolder);
    // The function text is edited in a detached document. Every range is shifted left by the
    // function's start offset so that it is relative to this text.
    Document document = new DocumentImpl(inputData.myFunction.getText());
    processInternalReferences(inputData, guardingAssignments, document, parameters, replaceMap, namedElementsToImport, aliases,
                              scopeHolder, usedNames);
    // One statement $guard = argument; per guarded parameter that has an argument; the resolver
    // also collects class references inside them.
    Collection<Statement> statementsList = collectAssignmentStatements(inputData, guardingAssignments);
    referenceResolver.processElements(statementsList);

    // Replacements are kept as range markers and applied in one pass; markers follow document
    // edits, so the order of the HashMap does not shift ranges that are applied later.
    replaceMap.forEach((e, v) -> document.replaceString(e.getStartOffset(), e.getEndOffset(), v));

    // Reparses the edited text as a method or a function, so the returns can be found in the
    // result.
    Function functionReplacement = isMethod
                                   ? PhpPsiElementFactory.createMethod(myProject, document.getText())
                                   : PhpPsiElementFactory.createFunction(myProject, document.getText());

    GroupStatement groupStatement = (GroupStatement)PhpPsiUtil.getChildByCondition(functionReplacement, GroupStatement.INSTANCEOF);
    assert groupStatement != null;
    PsiElement[] groupStatementStatements = groupStatement.getStatements();
    Collection<PhpReturn> returnStatements = new ArrayList<>();
    // Collects every return in the body but none inside closures, which return from the closure
    // and not from the inlined function.
    functionReplacement.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpReturn(PhpReturn returnStatement) {
        returnStatements.add(returnStatement);
        super.visitPhpReturn(returnStatement);
      }

      @Override
      public void visitPhpFunction(Function function) {
        if (function.isClosure()) return;
        super.visitPhpFunction(function);
      }
    });
    PsiElement toInline = null;
    // With several returns, or with one return that is not the body's last statement, the result
    // cannot be a single expression. Each return with an argument becomes an assignment to a
    // unique variable named after the function, and the call is replaced by that variable; for a
    // function f, return 1; becomes $f=1; and the call becomes $f. Returns without an argument are
    // kept as they are.
    if (returnStatements.size() > 1 ||
        (returnStatements.size() == 1 && !(groupStatementStatements[groupStatementStatements.length - 1] instanceof PhpReturn))) {
      String returnVar = getUniqueName(inputData.myFunctionReference, inputData.myFunction.getName(), new HashSet<>());
      returnStatements.forEach(e -> {
        PsiElement returnArgument = e.getArgument();
        if (returnArgument != null) {
          e.replace(PhpPsiElementFactory.createStatement(myProject, "$" + returnVar + "=" + returnArgument.getText() + ";"));
        }
      });
      toInline = PhpPsiElementFactory.createFromText(myProject, PhpExpression.class, "$" + returnVar);
    }
    // Reformats the rebuilt function before its statements are copied, so the inserted code
    // carries formatted text.
    functionReplacement = (Function)CodeStyleManager.getInstance(myProject).reformat(functionReplacement);

    GroupStatement groupStatementToInline =
      (GroupStatement)PhpPsiUtil.getChildByCondition(functionReplacement, GroupStatement.INSTANCEOF);
    assert groupStatementToInline != null;
    PsiElement[] statements = groupStatementToInline.getStatements();
    int last = statements.length - 1;
    // A single return that is the last statement gives the expression to inline directly, and that
    // statement is not copied; a bare return; yields a null expression.
    boolean lastReturn = returnStatements.size() == 1 && statements[last] instanceof PhpReturn;
    if (lastReturn) {
      toInline = ((PhpReturn)statements[last]).getArgument();
    }
    // Walks the children of the body block: it skips the opening brace and the whitespace after
    // it, then copies each child except the trailing return. The closing brace, which has no next
    // sibling, and the whitespace just before it are dropped; whitespace and comments between
    // statements are kept.
    PsiElement child = groupStatementToInline.getFirstChild();
    child = child.getNextSibling();
    if (child instanceof PsiWhiteSpace)
      child = child.getNextSibling();
    for (; child != null; child = child.getNextSibling()) {
      if (!lastReturn || child != statements[last]) {
        PsiElement sibling = child.getNextSibling();
        if (sibling == null || child instanceof PsiWhiteSpace && sibling == groupStatementToInline.getLastChild()) continue;
        functionsStatements.add(child);
      }
    }
    PsiDocumentManager.getInstance(myProject).commitDocument(document);

    // myIsReturn is true whenever the body contained at least one return, including a bare one.
    return new ReplacementData(toInline, functionsStatements, returnStatements.size() >= 1, statementsList, namedElementsToImport,
                               aliases);
  }

  @NotNull
  private Collection<Statement> collectAssignmentStatements(@NotNull InlineInputData inputData,
                                                            @NotNull Map<Integer, String> guardingAssignments) {
    // Parameters whose argument is missing get no guard statement.
    return ContainerUtil.mapNotNull(guardingAssignments.keySet(), key -> getAssignmentStatement(inputData, guardingAssignments, key));
  }

  /**
   * Builds $guard = argument; for one parameter; for the guard name x1 and the argument $y + 1 the
   * result is $x1 = $y + 1;, and the result is null when the call passes no argument at that
   * index.
   */
  @Nullable
  private Statement getAssignmentStatement(@NotNull InlineInputData inputData, @NotNull Map<Integer, String> guardingAssignments, int parameterIndex){
    PsiElement argument = PhpIntroduceParameterHandler
      .getArgumentByParameterIndex(inputData.myFunction.getParameters(), inputData.parameterExpressions, parameterIndex);
    return argument != null ? PhpPsiElementFactory.createStatement(myProject, String
      .format("$%s = %s;", guardingAssignments.get(parameterIndex), argument.getText())) : null;
  }

  /**
   * Visits the function and records text replacements in replaceMap for parameter uses, calls to
   * plain functions, constants and class references. namedElementsToImport and aliases are filled
   * here for doReplacement to import, and usedNames grows with every alias that is chosen.
   */
  private void processInternalReferences(InlineInputData inputData,
                                         Map<Integer, String> guardingAssignments,
                                         Document document,
                                         Parameter[] parameters,
                                         Map<RangeMarker, String> replaceMap,
                                         Collection<PhpNamedElement> namedElementsToImport,
                                         Map<PhpNamedElement, String> aliases,
                                         PhpPsiElement scopeHolder,
                                         Set<String> usedNames) {
    inputData.myFunction.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        // counter is the parameter index, matched by resolve identity. A passed argument replaces
        // the use; otherwise the default value does; a parameter with neither is left as written.
        int counter = 0;
        for (final PsiElement parameter : parameters) {
          if (variable.resolve() == parameter) {
            if (counter < inputData.parameterExpressions.length && inputData.parameterExpressions[counter] != null) {
              replaceParameterWithArgumentValue(variable, counter);
            }
            else {
              replaceParameterUsageWithDefaultValue(variable, counter);
            }

          }
          counter++;
        }

        super.visitPhpVariable(variable);
      }

      // Rewrites a default value such as Foo::BAR so that its class part is valid at the call
      // site, using getNameForClassReference; for a class resolving to \A\Foo, with auto-import
      // off and the call in another namespace, it becomes \A\Foo::BAR. Other defaults are returned
      // unchanged.
      private PsiElement replaceDefaultValueWithContextIndependent(PsiElement element) {
        if (element instanceof MemberReference) {
          PhpExpression expression = ((MemberReference)element).getClassReference();
          if (expression instanceof ClassReference) {
            PsiElement resolve = ((ClassReference)expression).resolve();
            if (resolve instanceof PhpClass) {
              String name = getNameForClassReference((PhpClass)resolve, scopeHolder);
              return PhpPsiElementFactory.createFromText(myProject, MemberReference.class,
                                                         name + element.getText().substring(expression.getTextLength()));
            }
          }
        }
        return element;
      }

      // A guarded parameter is replaced by its guard variable; otherwise by the argument's text.
      private void replaceParameterWithArgumentValue(Variable variable, int counter) {
        replaceMap
          .put(document.createRangeMarker(variable.getTextRange().shiftLeft(inputData.myFunction.getTextRange().getStartOffset())),
               guardingAssignments.get(counter) != null
               ? PhpPsiElementFactory.createVariable(myProject, guardingAssignments.get(counter), true).getText()
               : getReplacementText(variable, inputData.parameterExpressions[counter]));
      }

      private void replaceParameterUsageWithDefaultValue(Variable variable, int counter) {
        PsiElement value = parameters[counter].getDefaultValue();
        if (value != null) {
          replaceMap
            .put(document.createRangeMarker(variable.getTextRange().shiftLeft(inputData.myFunction.getTextRange().getStartOffset())),
                 guardingAssignments.get(counter) != null
                 ? PhpPsiElementFactory.createVariable(myProject, guardingAssignments.get(counter), true).getText()
                 : getReplacementText(variable, replaceDefaultValueWithContextIndependent(value)));
        }
      }

      // Inside a string literal, for example "Hello $name", a string argument is spliced in by its
      // contents without quotes, so 'World' gives "Hello World"; the search for an enclosing
      // literal stops at the statement. A new expression is parenthesized so that member access on
      // it still parses, as in (new A())->m().
      private String getReplacementText(Variable variable, PsiElement value) {
        if (value instanceof StringLiteralExpression &&
            PhpPsiUtil.getParentByCondition(variable, false, StringLiteralExpression.INSTANCEOF, Statement.INSTANCEOF) != null) {
          return ((StringLiteralExpression)value).getContents();
        }
        if (value instanceof NewExpression) {
          value = PhpCodeEditUtil.parenthesize(value);
        }
        return value.getText();
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference functionReference) {
        final PsiElement resolve = functionReference.resolve();
        if (resolve instanceof Function) {
          Function function = (Function)resolve;
          // Method calls are left as written; only calls to plain functions get namespace-adjusted
          // names.
          if (!(function instanceof Method)) {
            prepareReplacementWithImport(functionReference, function, usedNames);
          }
        }
        super.visitPhpFunctionCall(functionReference);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference constantReference) {
        // The null constant is neither renamed nor visited further.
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
        String name = classReference.getName();
        ASTNode nameNode = classReference.getNameNode();
        if (name != null && nameNode != null) {
          PsiElement resolve = classReference.resolve();
          if (resolve instanceof PhpClass) {
            // The range runs from the start of the reference through its name node, so a qualified
            // name such as \A\Foo is replaced as a whole.
            TextRange nameRange = new TextRange(classReference.getTextRange().getStartOffset(), nameNode.getTextRange().getEndOffset());
            String className = getNameForClassReference((PhpClass)resolve, scopeHolder);
            replaceMap.put(document.createRangeMarker(nameRange.shiftLeft(inputData.myFunction.getTextRange().getStartOffset())),
                           className);
          }
        }
        super.visitPhpClassReference(classReference);
      }

      // With auto-import on, an element seen for the first time is recorded for import under its
      // short name, or under an alias when that name is already imported; later references reuse
      // the same name. With auto-import off, the short name is used when the element's namespace
      // equals the call's namespace, and the fully qualified name otherwise.
      private void prepareReplacementWithImport(PhpReference reference, PhpNamedElement resolve, Set<String> usedNames) {
        ASTNode nameNode = reference.getNameNode();
        assert nameNode != null;
        TextRange nameRange = new TextRange(reference.getTextRange().getStartOffset(), nameNode.getTextRange().getEndOffset());
        String notImportedName =
          resolve.getNamespaceName().equals(inputData.myFunctionReference.getNamespaceName()) ? resolve.getName() : resolve.getFQN();
        if (PhpCodeInsightUtil.isAutoImportEnabled(scopeHolder)) {
          String importedName;
          // add returns false for an element that was already recorded, whose alias, if it has
          // one, must be reused.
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
          replaceMap.put(document.createRangeMarker(nameRange.shiftLeft(inputData.myFunction.getTextRange().getStartOffset())),
                         importedName);
        }
        else {
          replaceMap.put(document.createRangeMarker(nameRange.shiftLeft(inputData.myFunction.getTextRange().getStartOffset())),
                         notImportedName);
        }
      }

      @Nullable
      String getAliasName(@Nullable Collection<String> usedNames, @NotNull String name) {
        if (usedNames != null) {
          String aliasName = name;
          int counter = 1;
          while (usedNames.contains(aliasName)) {
            aliasName = name + counter++;
          }
          usedNames.add(aliasName);
          return aliasName;
        }
        return null;
      }
    });
  }

  @NotNull
  private String getNameForClassReference(PhpClass resolve, PhpPsiElement scopeHolder) {
    String className = resolve.getFQN();
    if (PhpCodeInsightUtil.isAutoImportEnabled(scopeHolder)) {
      className = resolve.getName();
    }
    else if (PhpCodeInsightUtil.isSameNamespace(scopeHolder, className)) {
      className = resolve.getName();
    }
    return className;
  }

  @NotNull
  private static Set<String> collectUsedNames(PhpPsiElement scopeHolder) {
    Set<String> usedNames = new HashSet<>();
    List<PhpUseList> useLists = null;
    if (scopeHolder != null) {
      useLists = PhpCodeInsightUtil.collectImports(scopeHolder);
    }
    if (useLists != null) {
      for (PhpUseList list : useLists) {
        for (PhpUse declaration : list.getDeclarations()) {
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
   * Returns variableName, or a variant of it produced by PhpNameUtil.unique, that differs from
   * every name declared at position and from the given parameter names.
   */
  public static String getUniqueName(PsiElement position, String variableName, Set<? extends Parameter> parameters) {
    Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(position, false, null);
    Set<String> usedNames = declarations.stream().map(element -> element.getName()).collect(Collectors.toSet());
    Set<String> strings = ContainerUtil.map2Set(parameters, parameter -> parameter.getName());
    usedNames.addAll(strings);
    List<String> name = new SmartList<>(variableName);
    PhpNameUtil.unique(name, usedNames);
    return name.get(0);
  }

  /**
   * Adds a use statement unless the element lies in the scope's namespace; functions and constants
   * need the function and const keywords, and other elements get none.
   */
  public static void importIfNeeded(@NotNull final PhpPsiElement scopeForUseOperator, final PhpNamedElement namedElement, String alias) {
    final String fqn = namedElement.getFQN();
    if (PhpCodeInsightUtil.isSameNamespace(scopeForUseOperator, fqn)) return;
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
   * Inlines one call. The order of steps is: build guard names and the replacement, import the
   * recorded elements, insert the guards and body statements before the calling statement, replace
   * or delete the call, rename clashing variables, and import class references. Returns the ranges
   * of the inserted guards and of the inlined expression for reformatting.
   */
  public Collection<TextRange> doReplacement(@NotNull FunctionReference functionReference, boolean inlineThisOnly) {
    Document document = PsiDocumentManager.getInstance(myProject).getDocument(functionReference.getContainingFile());
    Collection<Integer> parametersIndicesWithWriteAccess = collectParametersIndicesWithWriteAccess(myFunction);
    Map<Integer, String> guardingAssignments = createAssignmentsHeader(parametersIndicesWithWriteAccess, myFunction, functionReference);

    InlineInputData inputData = new InlineInputData(functionReference, myFunction);
    ReplacementData functionReplacement = createReplacement(inputData, guardingAssignments, inlineThisOnly);

    Statement statement = PhpPsiUtil.getParentByCondition(functionReference, Statement.INSTANCEOF);
    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(functionReference);
    // The call must be inside a statement, in a file with a document, and in a scope that can hold
    // use statements.
    assert statement != null && document != null && scopeHolder != null;
    referenceResolver.processElement(myFunction);
    for (PhpNamedElement namedElement : functionReplacement.myNamedElementsToImport) {
      importIfNeeded(scopeHolder, namedElement, functionReplacement.myAliases.get(namedElement));
    }
    // Variables passed to by-reference parameters are excluded from the clash set, so writes in
    // the inlined body keep reaching the caller's variable. Names are compared case-insensitively.
    Set<String> parameterNamesPassedByRef = getParameterNamesPassedByRef(inputData);
    Set<String> variablesWithUsedNames =
      StreamEx.of(VariableImpl.collectDeclarations(functionReference, false, null))
        .map(PsiNamedElement::getName)
        .filter(Predicates.not(parameterNamesPassedByRef::contains))
        .collect(PhpStringUtil.toCaseInsensitiveSet());
    PsiElement parent = statement.getParent();
    // Every guard is inserted before the calling statement in turn, so their order is kept; each
    // inserted range is recorded for reformatting.
    Collection<TextRange> rangeToReformat = functionReplacement.myGuardingAssignemnts.stream()
      .map(guardingAssignment -> parent.addBefore(guardingAssignment, statement))
      .map(PsiElement::getTextRange)
      .collect(Collectors.toList());

    @NotNull Collection<PsiElement> replacedStatements = replaceStatements(functionReference, functionReplacement, statement, parent, rangeToReformat);
    // Only inserted variables whose names match declarations already at the call site are
    // candidates for renaming.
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

  @NotNull
  private static Collection<PsiElement> replaceStatements(@NotNull FunctionReference functionReference,
                                                          ReplacementData functionReplacement,
                                                          Statement statement,
                                                          PsiElement parent,
                                                          Collection<TextRange> rangeToReformat) {
    // Inserts each body statement before the calling statement, which keeps their order. When a
    // result exists, the call is replaced by the parenthesized expression, and the parentheses are
    // dropped if the inspection deems them unnecessary: $x = (1 + 2); becomes $x = 1 + 2;, while
    // (1 + 2) * 3 keeps them. Without an expression, the whole calling statement is deleted, as
    // with foo(); for a function that returns nothing.
    Collection<PsiElement> replacedStatements = new ArrayList<>(functionReplacement.myFunctionStatements.size() + 1);
    if (!functionReplacement.myFunctionStatements.isEmpty()) {
      for (PsiElement statementToAdd : functionReplacement.myFunctionStatements) {
        replacedStatements.add(parent.addBefore(statementToAdd, statement));
      }
    }

    if (functionReplacement.myIsReturn && functionReplacement.myExpressionToInline != null) {
      ParenthesizedExpression replacedWrappedInParenthesized =
        (ParenthesizedExpression)functionReference.replace(PhpCodeEditUtil.parenthesize(functionReplacement.myExpressionToInline));
      PsiElement replacedExpression = replacedWrappedInParenthesized;
      if (PhpUnnecessaryParenthesesInspection.isParensUnnecessary(replacedWrappedInParenthesized)) {
        replacedExpression = replacedWrappedInParenthesized.replace(functionReplacement.myExpressionToInline);
        replacedStatements.add(replacedExpression);
      }
      else {
        replacedStatements.add(replacedWrappedInParenthesized);
      }
      // replacedExpression is the element actually left in the tree, so the recorded range matches
      // the final text.
      rangeToReformat.add(replacedExpression.getTextRange());
    }
    else if (functionReplacement.myExpressionToInline == null) {
      statement.delete();
    }
    return replacedStatements;
  }


  /**
   * Only groups with at least one write are renamed; every occurrence in a group gets the same
   * fresh name, computed at its first occurrence.
   */
  private void renameVariablesWithWriteAccessToUniqueNames(MultiMap<String, Variable> variablesMap) {
    for (Map.Entry<String, Collection<Variable>> entry : variablesMap.entrySet()) {
      Collection<Variable> variables = entry.getValue();
      if (variables.stream().noneMatch(RWAccess::isWriteAccess)) continue;

      final String uniqueName = getUniqueName(ContainerUtil.getFirstItem(variables), entry.getKey(), Collections.emptySet());
      final Variable variableForReplacement = PhpPsiElementFactory.createVariable(myProject, uniqueName, true);

      variables.forEach(variable -> variable.replace(variableForReplacement));
    }
  }


  /**
   * @return map
   * key: name of variable
   * value: <code>Collection</code> of variable occurrences with name from the key
   */
  @NotNull
  private static MultiMap<String, Variable> getReplacedVariablesGroupedByName(Collection<PsiElement> replacedStatements,
                                                                                     Collection<String> variableNames) {
    MultiMap<String, Variable> replacedVariablesWithExistingNames = MultiMap.create();
    for (PsiElement replacedStatement : replacedStatements) {
      // Elements that have left the tree since insertion are skipped; the search also includes the
      // statement element itself.
      if (!replacedStatement.isValid()) continue;
      PsiTreeUtil.findChildrenOfAnyType(replacedStatement, false, Variable.class).stream()
        .filter(v -> variableNames.contains(v.getName()))
        .forEach(v -> replacedVariablesWithExistingNames.putValue(v.getName(), v));
    }
    return replacedVariablesWithExistingNames;
  }

  /**
   * Commits the PSI edits to the document and unblocks it before reformatting each given range;
   * when the file has no document, nothing is done.
   */
  public static void commitAndFormat(@NotNull Project project, final PsiFile file, final Collection<? extends TextRange> rangeToReformat) {
    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    if (document != null) {
      PsiDocumentManager.getInstance(file.getProject()).commitDocument(document);
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
      if (rangeToReformat != null) {
        rangeToReformat.forEach(range -> {
          CodeStyleManager.getInstance(project).reformatText(file, range.getStartOffset(), range.getEndOffset());
        });
      }
    }
  }

  @NotNull
  String getElementDescription() {
    return PhpInlineFunctionPresenter.getElementDescription(myFunction, false);
  }
}
