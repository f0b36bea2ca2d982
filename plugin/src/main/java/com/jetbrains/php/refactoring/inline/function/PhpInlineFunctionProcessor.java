/*
 * Inlines a PHP function's body at its call sites, either at the one call the refactoring was
 * started on or at every reference in the project. The processor finds the usages, asks the
 * handler for conflicts at each call, and runs the edit inside one local history action. For each
 * call, the function text is copied into a scratch document and parameter uses and referenced
 * names are substituted there. The result is parsed back, returns are turned into an expression or
 * a result variable, and its statements and guard assignments go before the call's statement. The
 * call is then replaced by the result, needed imports are added and the touched ranges are
 * reformatted.
 */
package com.jetbrains.php.refactoring.inline.function;

import com.intellij.history.LocalHistory;
import com.intellij.history.LocalHistoryAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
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
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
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
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpAliasImporter;
import com.jetbrains.php.refactoring.PhpNameUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInlineFunctionProcessor extends BaseRefactoringProcessor {
  /**
   * Marks the calls being processed. It is stored as copyable user data so the mark survives the
   * copy made when addBraces moves a statement into a new group statement.
   */
  private static final Key<String> PHP_INLINE_MARK_KEY = Key.create("");

  private final Function myFunction;
  private final Editor myEditor;
  /**
   * The call the refactoring was started on; findUsages asserts it is non-null when only this call
   * is inlined.
   */
  private final @Nullable FunctionReference myReference;
  /**
   * When true only myReference is inlined; otherwise every reference found in project scope.
   */
  private final boolean myInlineThisFunctionUsageOnly;
  /**
   * Read only on the all-usages path of invokeProcess, after every call has been replaced.
   */
  private final boolean myIsDeleteTheDeclaration;

  public PhpInlineFunctionProcessor(final Project project,
                                    final Editor editor,
                                    final Function function,
                                    @Nullable final FunctionReference reference,
                                    final boolean invokeThisOnly,
                                    final boolean isDeleteTheDeclaration) {
    super(project);
    myFunction = function;
    myEditor = editor;
    myReference = reference;
    myInlineThisFunctionUsageOnly = invokeThisOnly;
    myIsDeleteTheDeclaration = isDeleteTheDeclaration;
  }

  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    // The usage view lists the function itself as the processed element, under the header for all
    // invocations in the project.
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

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    // Inlining just this call needs no search: the single usage is the call itself.
    if (myInlineThisFunctionUsageOnly) {
      assert(myReference != null);
      return new UsageInfo[]{new UsageInfo(myReference.getElement())};
    }
    else {
      // Project scope keeps references in library files out of the result.
      GlobalSearchScope scope = GlobalSearchScope.projectScope(myFunction.getProject());
      ReferencesSearch.SearchParameters searchParameters =
        new ReferencesSearch.SearchParameters(myFunction, scope, false);
      return ReferencesSearch.search(searchParameters).findAll().stream().map(s -> {
        return new UsageInfo(s);}).toArray(UsageInfo[]::new);
    }
  }

  @Override
  protected void performRefactoring(final UsageInfo @NotNull [] usages) {
    // Every edit made by invokeProcess falls under this one local history action, and finally ends
    // the action even when inlining throws.
    final LocalHistoryAction refactoringAction = LocalHistory.getInstance().startAction(getCommandName());
    try {
      invokeProcess(myProject, myEditor, myReference, myFunction, usages, myInlineThisFunctionUsageOnly, myIsDeleteTheDeclaration);
    }
    finally {
      refactoringAction.finish();
    }
  }

  @Override
  protected @NotNull String getCommandName() {
    // Gives, for example, the lowercase description "function foo" or "method A::foo" as the
    // command name.
    return PhpBundle.message("refactoring.inline.function.command", getElementDescription());
  }

  /**
   * Body statements are inserted before the statement holding a call, so that statement must sit
   * in a block. A statement that is the braceless body of a control statement or else, as in "if
   * ($a) echo f();", is wrapped into "if ($a) { echo f(); }". replace puts a copy into the tree,
   * so the copies of the calls are found by their mark and returned in place of the originals.
   * Calls in other statements are returned as they are, and a call with no enclosing statement is
   * left out of the result.
   */
  public static Collection<FunctionReference> addBraces(Collection<FunctionReference> references){
    Collection<FunctionReference> newReferences = new ArrayList<>();
    for (FunctionReference functionReference : references) {
      // All calls are marked before any wrapping, so the visitor can also pick up other marked
      // calls copied along with the same statement.
      functionReference.putCopyableUserData(PHP_INLINE_MARK_KEY, "");
    }

    for (FunctionReference functionReference : references) {
      Statement statement = PhpPsiUtil.getParentByCondition(functionReference, Statement.INSTANCEOF);
      if (statement != null) {
        PsiElement parent = statement.getParent();
        if (parent instanceof ControlStatement || parent instanceof Else) {
          GroupStatement groupStatement = (GroupStatement)PhpPsiElementFactory.createStatement(functionReference.getProject(), "{}");
          // The first child of the new group is its opening brace, so the statement lands between
          // the braces.
          groupStatement.addAfter(statement, groupStatement.getFirstChild());
          groupStatement = (GroupStatement)statement.replace(groupStatement);
          Statement newStatement = (Statement)groupStatement.getStatements()[0];
          newStatement.accept(new PhpRecursiveElementVisitor(){
            @Override
            public void visitPhpFunctionCall(FunctionReference reference) {
              if (reference.getCopyableUserData(PHP_INLINE_MARK_KEY) != null) {
                newReferences.add(reference);
                // The mark is cleared on each copy as it is collected, so no mark is left on the
                // new tree.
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
    }

    // Clears the marks on the original calls, which may still be in the tree when no wrapping was
    // needed.
    for (FunctionReference functionReference : references) {
      functionReference.putCopyableUserData(PHP_INLINE_MARK_KEY, null);
    }

    return newReferences;
  }

  /**
   * On the single-call path the call is first wrapped by addBraces, and the returned copy is the
   * one that is inlined. On the all-usages path the usages are sorted and wrapped before any
   * replacement. The declaration is deleted last, because every replacement reads its text and
   * parameters.
   */
  public static void invokeProcess(@NotNull final Project project,
                                   @NotNull final Editor editor,
                                   @Nullable FunctionReference functionReference,
                                   final Function function,
                                   final UsageInfo[] usages,
                                   final boolean inlineThisOnly,
                                   final boolean deleteDeclaration) {
    if (inlineThisOnly) {
      functionReference = addBraces(new SmartList<>(functionReference)).iterator().next();
      // The file is read before the replacement, since the call itself is replaced or deleted by
      // it.
      PsiFile file = functionReference.getContainingFile();
      Collection<TextRange> rangeToReformat = new ArrayList<>(doReplacement(project, functionReference, function));
      commitAndFormat(project, file, rangeToReformat);
    }
    else {
      // Deeper and later usages come first, so that inlining one call does not disturb the
      // positions or tree of calls still waiting, as in nested calls such as f(f(1)).
      CommonRefactoringUtil.sortDepthFirstRightLeftOrder(usages);

      Collection<FunctionReference> functionReferences = new ArrayList<>();
      for (UsageInfo usage : usages) {
        // Usages that are not function calls are skipped.
        if (usage.getElement() instanceof FunctionReference) {
          functionReferences.add((FunctionReference)usage.getElement());
        }
      }
      functionReferences = addBraces(functionReferences);
      doReplacement(project, functionReferences, function);
      if (deleteDeclaration) {
        function.delete();
      }
    }
  }

  /**
   * Collects the conflicts the handler reports for each call into one map; the result of
   * showConflicts decides whether the refactoring goes on.
   */
  @Override
  protected boolean preprocessUsages(@NotNull final Ref<UsageInfo[]> refUsages) {
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    for (UsageInfo usage : refUsages.get()) {
      if (usage.getElement() instanceof FunctionReference) {
        conflicts.putAllValues(PhpInlineFunctionHandler.validateFunctionContext(myFunction, (FunctionReference)usage.getElement()));
      }
    }
    return showConflicts(conflicts, refUsages.get());
  }

  public static void doReplacement(final Project project, Collection<FunctionReference> functionReferences, Function function) {
    for (FunctionReference functionReference : functionReferences) {
      // A call found inside a use list is not inlined; that whole use list is deleted.
      PsiElement useStatement = PhpPsiUtil.getParentByCondition(functionReference, true, PhpUseList.INSTANCEOF);
      if (useStatement != null){
        useStatement.delete();
      }
      else {
        // The file is taken before the call is replaced: the replaced call is in no file any more.
        PsiFile file = functionReference.getContainingFile();
        Collection<TextRange> ranges = doReplacement(project, functionReference, function);
        commitAndFormat(project, file, ranges);
      }
    }
  }

  /**
   * Gives each parameter the body writes a fresh variable name at the call site. The name starts
   * from the parameter's name and avoids the variables declared there as well as all the
   * function's parameter names. The map is keyed by parameter index, and a repeated index just
   * puts the same name again.
   */
  static Map<Integer, String> createAssignmentsHeader(Collection<Integer> access, Function function, FunctionReference functionReference){
    Map<Integer, String> guardingAssignments = new HashMap<>();
    for (Integer index : access) {
      String name = getUniqueName(functionReference, function.getParameters()[index].getName(), ContainerUtil.set(function.getParameters()));
      guardingAssignments.put(index, name);
    }
    return guardingAssignments;
  }

  /**
   * Returns the index of each parameter that the body assigns to, once for every write, so an
   * index can appear more than once. By-reference parameters are left out: a write to them must
   * reach the caller's variable, so they keep taking the argument text. Example: in "function
   * f($a, &$b) { $a = 1; $b = 2; }" only index 0 is collected.
   */
  static Collection<Integer> collectParametersWithWriteAccess(Function function) {
    Collection<Integer> result = new ArrayDeque<>();
    function.accept(new PhpRecursiveElementVisitor(){
      @Override
      public void visitPhpVariable(Variable variable) {
        Parameter[] parameters = function.getParameters();
        int counter = 0;
        for (Parameter parameter : parameters) {
          // The index comes from the position in the parameter list, so counter must advance for
          // every parameter, matched or not.
          if (variable.resolve() == parameter) {
            if (variable.isWriteAccess() && !parameter.isPassByRef()){
              result.add(counter);
            }
          }
          counter++;
        }
        super.visitPhpVariable(variable);
      }
    });
    return result;
  }

  /** The argument's text for a use of its parameter; an operation put where the parameter is an operand keeps its precedence
   * in parentheses (sq($y + 1) of $x * $x gives ($y + 1) * ($y + 1)). */
  private static String operandText(@NotNull Variable use, @NotNull PsiElement argument) {
    boolean operation = argument instanceof BinaryExpression || argument instanceof TernaryExpression || argument instanceof AssignmentExpression;
    // Only the direct parent is checked: "-$x" with argument "$a + $b" gives "-($a + $b)", while
    // "g($x)" gets the bare argument text.
    boolean operand = use.getParent() instanceof BinaryExpression || use.getParent() instanceof UnaryExpression;
    return operation && operand ? "(" + argument.getText() + ")" : argument.getText();
  }

  /**
   * Builds the body to inline for one call and returns it in a ReplacementData. Substitutions are
   * first recorded as range markers over a scratch document that holds only the function's text,
   * then applied together. The new text is parsed as a function, its returns are handled, and it
   * is reformatted. The result holds the body statements to insert, the expression that replaces
   * the call, the guard assignments, and the elements to import with their aliases.
   */
  static ReplacementData createReplacement(@NotNull Project project,  InlineInputData inputData, Map<Integer, String> guardingAssignments){
    String text = inputData.myFunction.getText();
    Document document = new DocumentImpl(text);
    Parameter[] parameters = inputData.myFunction.getParameters();
    Map<RangeMarker, String> replaceMap = new HashMap<>();
    Ref<Boolean> parentInlined = new Ref<>();
    parentInlined.set(false);
    Collection<PhpNamedElement> namedElementsToImport = new LinkedHashSet<>();
    Map<PhpNamedElement, String> aliases = new HashMap<>();

    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(inputData.myFunctionReference);
    Set<String> usedNames = new HashSet<>();
    List<PhpUseList> useLists = null;
    // Names already imported at the call site, taking the alias where there is one, are collected
    // so that a new import with a clashing name gets an alias.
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

    // Decides whether referenced names become imports with short names or are written qualified in
    // place.
    boolean isAutoImportEnabled = PhpCodeInsightUtil.isAutoImportEnabled(scopeHolder);

    inputData.myFunction.accept(new PhpRecursiveElementVisitor(){
      @Override
      public void visitPhpVariable(Variable variable) {
        int counter = 0;
        for (PsiElement parameter : parameters) {
          if (variable.resolve() == parameter) {
            // A parameter the body writes becomes the guard variable. Otherwise, with an argument,
            // it becomes the argument text; without one, the default value. A parameter with
            // neither is left unchanged.
            if (counter < inputData.parameterExpressions.length && inputData.parameterExpressions[counter] != null ||
                guardingAssignments.get(counter) != null) {
              // Positions are shifted by the function's start offset because the scratch document
              // begins with the function text. Example: for a function at offset 100, a variable
              // at 130..132 gets the marker 30..32.
              replaceMap.put(
                document.createRangeMarker(variable.getTextRange().shiftLeft(inputData.myFunction.getTextRange().getStartOffset())),
                guardingAssignments.get(counter) != null ? PhpPsiElementFactory.createVariable(project, guardingAssignments.get(counter), true).getText() :
                operandText(variable, inputData.parameterExpressions[counter]));
            }
            else {
              // A call that leaves out an argument uses the default: "function f($n = 10) { return
              // $n; }" called as f() inlines as 10.
              PsiElement value = parameters[counter].getDefaultValue();
              if (value != null) {
                replaceMap.put(
                  document.createRangeMarker(variable.getTextRange().shiftLeft(inputData.myFunction.getTextRange().getStartOffset())),
                  value.getText());
              }
            }
          }
          counter++;
        }
        super.visitPhpVariable(variable);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference functionReference) {
        PsiElement resolve = functionReference.resolve();
        if (resolve instanceof Function) {
          Function function = (Function)resolve;
          // Only plain functions get a name rewrite; method names are left as they are written.
          if (!(function instanceof Method)) {
            prepareReplacementWithImport(functionReference, function);
          }
        }
        super.visitPhpFunctionCall(functionReference);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference constantReference) {

        // A reference that PhpLangUtil.isNull reports is skipped together with its children, so it
        // is not treated as a constant to import.
        boolean isNull = PhpLangUtil.isNull(constantReference);

        if (!isNull) {

          PsiElement resolve = constantReference.resolve();
          if (resolve instanceof PhpNamedElement) {
            prepareReplacementWithImport(constantReference, (PhpNamedElement)resolve);
          }
          super.visitPhpConstantReference(constantReference);
        }
      }

      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        String name = classReference.getName();
        if (name != null) {
          PsiElement resolve = classReference.resolve();
          if (resolve instanceof PhpClass) {
            prepareReplacementWithImport(classReference, (PhpNamedElement)resolve);
          }
        }
        super.visitPhpClassReference(classReference);
      }

      // The replaced range runs from the start of the reference to the end of its name, so any
      // namespace qualifier in front of the name is rewritten with it. Without auto-import, the
      // short name is kept when the element's namespace equals the namespace the call reports, and
      // the FQN is used otherwise. With auto-import, the first use of an element registers it for
      // import, with an alias if its short name is taken. Later uses reuse that alias or name.
      public void prepareReplacementWithImport(final PhpReference reference, final PhpNamedElement resolve) {
        final ASTNode nameNode = reference.getNameNode();
        assert nameNode != null;
        final TextRange nameRange = new TextRange(reference.getTextRange().getStartOffset(), nameNode.getTextRange().getEndOffset());
        String notImportedName = resolve.getNamespaceName().equals(inputData.myFunctionReference.getNamespaceName()) ?
                                 resolve.getName() : resolve.getFQN();

        if (isAutoImportEnabled) {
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
          replaceMap.put(document.createRangeMarker(nameRange.shiftLeft(inputData.myFunction.getTextRange().getStartOffset())), importedName);
        }
        else {
          replaceMap.put(document.createRangeMarker(nameRange.shiftLeft(inputData.myFunction.getTextRange().getStartOffset())), notImportedName);
        }
      }

      // Appends 1, 2, … until the name is free: if Foo is taken the alias is Foo1, or Foo2 if Foo1
      // is taken too. The chosen alias goes into usedNames, so later aliases cannot pick it again.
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
        else {
          return null;
        }
      }

    });

    PsiElement toInline = null;
    Collection<Statement> statementsList = new ArrayList<>();

    // Each written parameter gets a statement such as "$x1 = <argument>;" to put before the call.
    // No statement is made where the call gives no argument and the parameter has no default. The
    // order follows the map's iteration.
    if (!guardingAssignments.isEmpty()){
      guardingAssignments.forEach((key, value) -> {
        // Guard statements use the original argument text (the default value where the call leaves the argument out),
        // not the substituted body text.
        PsiElement argument = key < inputData.parameterExpressions.length && inputData.parameterExpressions[key] != null
                              ? inputData.parameterExpressions[key] : parameters[key].getDefaultValue();
        if (argument != null) {
          statementsList.add(PhpPsiElementFactory.createStatement(project, String.format("$%s = %s;", guardingAssignments.get(key), argument.getText())));
        }
      });

    }

    // Range markers follow the edits, so each later replacement still lands on its text after
    // earlier ones change the length.
    replaceMap.forEach((e, v)->document.replaceString(e.getStartOffset(), e.getEndOffset(), v));
    Function functionReplacement = PhpPsiElementFactory.createFunction(project, document.getText());

    GroupStatement groupStatement = (GroupStatement)PhpPsiUtil.getChildByCondition(functionReplacement, GroupStatement.INSTANCEOF);

    assert groupStatement != null;
    PsiElement[] groupStatementStatements = groupStatement.getStatements();
    final Collection<PhpReturn> returnStatements = new ArrayList<>();

    // Returns inside closures belong to the closure, so closure bodies are not searched.
    functionReplacement.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpReturn(final PhpReturn returnStatement) {
        returnStatements.add(returnStatement);
        super.visitPhpReturn(returnStatement);
      }

      @Override
      public void visitPhpFunction(Function function) {
        if (function.isClosure()) return;
        super.visitPhpFunction(function);
      }
    });

    // remove return statements
    if (returnStatements.size() > 1 || (returnStatements.size() == 1 && !(groupStatementStatements[groupStatementStatements.length - 1] instanceof PhpReturn))) {
        String returnVar = getUniqueName(inputData.myFunctionReference, inputData.myFunction.getName(), new HashSet<>());
          returnStatements.forEach(e -> {
                PsiElement returnArgument = e.getArgument();
                if (returnArgument != null) {
                  e.replace(
                      PhpPsiElementFactory.createStatement(project, "$" + returnVar + "=" + returnArgument.getText() + ";"));
                }
              });
      toInline = PhpPsiElementFactory.createFromText(project, PhpExpression.class, "$" + returnVar);
    }

    // The function is reformatted before its children are taken, so the inserted statements and
    // whitespace carry formatted layout.
    functionReplacement = CodeStyleManager.getInstance(project).reformat(functionReplacement);

    GroupStatement groupStatementToInline = (GroupStatement)PhpPsiUtil.getChildByCondition(functionReplacement, GroupStatement.INSTANCEOF);
    assert groupStatementToInline != null;
    PsiElement[] statements = groupStatementToInline.getStatements();

    ArrayList<PsiElement> childrenList = new ArrayList<>();

    int last = statements.length - 1;

    // A single return that is the last statement gives its argument as the expression to inline
    // and is itself left out of the copied children. A bare return, or a body with no return at
    // all, leaves toInline null, and doReplacement then deletes the call's statement.
    boolean lastReturn = returnStatements.size() == 1 && statements[last] instanceof PhpReturn;

    if (lastReturn) {
      toInline = ((PhpReturn)statements[last]).getArgument();
    }

    // The opening brace is skipped, and so is whitespace right after it. Whitespace just before
    // the closing brace is dropped, as is the closing brace itself, since it has no next sibling.
    // Example: "{ $a = 1; return $a; }" yields "$a = 1;" and the whitespace after it.
    PsiElement child = groupStatementToInline.getFirstChild();
    child = child.getNextSibling();
    if (child instanceof PsiWhiteSpace) {
      child = child.getNextSibling();
    }
    for (; child != null; child = child.getNextSibling()) {
      if (!lastReturn ||  child != statements[last]){
        PsiElement sibling = child.getNextSibling();
        if (sibling != null && (!(child instanceof PsiWhiteSpace) || sibling != groupStatementToInline.getLastChild())){
          childrenList.add(child);
        }
      }
    }

    PsiDocumentManager.getInstance(project).commitDocument(document);

    // myIsReturn is true when the body held any return, even one that became an assignment.
    return new ReplacementData(toInline, childrenList, returnStatements.size() >= 1, statementsList, namedElementsToImport, aliases);
  }

  /**
   * Returns variableName made unique against the variables declared at position and the names of
   * the given parameters, using PhpNameUtil.unique.
   */
  public static String  getUniqueName(PsiElement position, String variableName, Set<Parameter> parameters) {
    Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(position, false, null);
    Set<String> usedNames = declarations.stream().map(l->l.getName()).collect(Collectors.toSet());
    Set<String> strings = ContainerUtil.map2Set(parameters, parameter -> getParameterName(parameter));
    usedNames.addAll(strings);
    List<String> name = ContainerUtil.newSmartList(variableName);
    PhpNameUtil.unique(name, usedNames);
    return name.get(0);
  }

  private static String getParameterName(Parameter parameter) {
    return parameter.getName();
  }

  /**
   * No use statement is added when the element's FQN is in the scope's namespace. Functions are
   * imported with "function", constants with "const" and classes with no keyword. The alias is
   * null unless the short name clashed at the call site.
   */
  public static void importIfNeeded(PhpPsiElement scopeForUseOperator, PhpNamedElement namedElement, String alias) {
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
   * Inlines one call and returns the ranges to reformat. Imports are added first, then the guard
   * assignments and the body statements are inserted, each right before the call's statement so
   * they keep their order. Last, the call is replaced by the result or its statement is deleted.
   */
  public static Collection<TextRange> doReplacement(@NotNull final Project project,
                                       @NotNull FunctionReference functionReference,
                                       Function function) {
    Document document = PsiDocumentManager.getInstance(project).getDocument(functionReference.getContainingFile());
    Collection<TextRange> rangeToReformat = new ArrayList<>();

    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(functionReference);

    Collection<Integer> writeAccess = collectParametersWithWriteAccess(function);
    Map<Integer, String> guardingAssignments = createAssignmentsHeader(writeAccess, function, functionReference);

    ReplacementData functionReplacement = createReplacement(project, new InlineInputData(functionReference, function), guardingAssignments);

    Statement statement = PhpPsiUtil.getParentByCondition(functionReference, Statement.INSTANCEOF);

    assert statement != null && document != null;

    // The marker is created before any insertion, so its start still points at the call's
    // statement after text is added before it.
    RangeMarker marker = document.createRangeMarker(statement.getTextRange());

    for (PhpNamedElement namedElement : functionReplacement.myNamedElementsToImport) {
      importIfNeeded(scopeHolder, namedElement, functionReplacement.myAliases.get(namedElement));
    }

    if (!functionReplacement.myGuardingAssignemnts.isEmpty()) {
      for (Statement guardingStatement : functionReplacement.myGuardingAssignemnts) {
        PsiElement element = statement.getParent().addBefore(guardingStatement, statement);
        rangeToReformat.add(element.getTextRange());
      }
    }

    if (!functionReplacement.myChildren.isEmpty()) {
      PsiElement firstElement = null;
      for (PsiElement child : functionReplacement.myChildren) {
        PsiElement element = statement.getParent().addBefore(child, statement);
        if (firstElement == null) {
          firstElement = element;
        }
      }
      // The range runs from the first inserted body element to the call's statement, covering
      // every inserted body statement.
      rangeToReformat.add(new TextRange(firstElement.getTextRange().getStartOffset(), marker.getStartOffset()));
    }

    if (functionReplacement.myIsReturn && functionReplacement.myExpressionToInline != null) {
      // The call becomes the result in parentheses, keeping the operators' precedence (10 - f() of "return $x + 1;" gives
      // 10 - ($x + 1)); they are dropped where they are not needed.
      PsiElement replaced = functionReference.replace(PhpCodeEditUtil.parenthesize(functionReplacement.myExpressionToInline));
      if (PhpUnnecessaryParenthesesInspection.isParensUnnecessary((ParenthesizedExpression)replaced)) {
        replaced = replaced.replace(functionReplacement.myExpressionToInline);
      }
      rangeToReformat.add(replaced.getTextRange());
    } else if (functionReplacement.myExpressionToInline == null) {
        // With no expression to inline, the whole statement holding the call is deleted, not just
        // the call.
        statement.delete();
    }

    return rangeToReformat;
  }

  /**
   * Commits the PSI changes to the document and runs the postponed operations so the document is
   * unblocked before the text-based reformatting. Ranges are reformatted in order. Nothing happens
   * when the file has no document.
   */
  public static void commitAndFormat(@NotNull final Project project, final PsiFile file, final Collection<TextRange> rangeToReformat) {
    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    if (document != null) {
      PsiDocumentManager.getInstance(file.getProject()).commitDocument(document);
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
      if (rangeToReformat != null) {
        rangeToReformat.forEach((range) -> {
          CodeStyleManager.getInstance(project).reformatText(file, range.getStartOffset(), range.getEndOffset());
        });
      }
    }
  }


  @NotNull String getElementDescription() {
    return getElementDescription(myFunction, false);
  }

  /**
   * Gives "method A::foo" for a method in class A, "method foo" for a method with no containing
   * class, and "function foo" otherwise. The first letter is capitalized when the text starts a
   * sentence.
   */
  public static @NotNull String getElementDescription(Function function, boolean capitalizeFirstLetter) {
    String description;
    if (function instanceof Method) {
       description = capitalizeFirstLetter ? "Method " : "method ";
      final PhpClass containingClass = ((Method)function).getContainingClass();
      if (containingClass != null) {
        description += containingClass.getName();
        description += "::";
      }
    }
    else {
      description = capitalizeFirstLetter ? "Function " : "function ";
    }
    return description + function.getName();
  }
}
