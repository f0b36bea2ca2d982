/*
 * Implements the PHP "introduce field" refactoring: it decides whether a selected expression may
 * become a class field, collects its other occurrences, and rewrites the PSI tree. doRefactoring
 * builds the replacement expression, inserts the field declaration at the class's
 * field-declaration anchor, and may add an initializing assignment to the current method or the
 * constructor. Only after that does it replace the selected element and, if requested, every
 * occurrence. A field reference is "self::$name" for a static field and "$this->name" otherwise.
 * New elements come from PHP text wrapped in a dummy "class A", parsed by the PSI factory and then
 * copied into the real class.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.inplace.PhpFieldInplaceIntroduceFacade;
import com.jetbrains.php.refactoring.introduce.inplace.PhpInplaceIntroduceFacade;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIntroduceFieldHandler
    extends PhpIntroduceBaseHandler<PhpIntroduceFieldSettings, PhpIntroduceFieldPresenter> {
  /**
   * True only for a Method declared static; a function, a define or null all give false, so they
   * count as non-static contexts.
   */
  public static boolean isStaticContext(PsiElement context) {
    return context instanceof Method && ((Method)context).isStatic();
  }

  private static String getFieldReferenceText(@NotNull PhpIntroduceFieldSettings settings) {
    return getFieldReferenceText(settings.isStatic(), settings.getName());
  }

  private static String getFieldReferenceText(boolean isStatic, @NotNull String name) {
    // Worked example: a static field "count" gives "self::$count", and an instance field gives
    // "$this->count".
    return isStatic ? "self::$" + name : "$this->" + name;
  }

  /**
   * class A {
   * <access level>
   * $name = <Declaration>;
   * }
   */
  @NotNull
  private static PsiElement getFieldDeclaration(PhpIntroduceContext introduceContext, PhpIntroduceFieldSettings settings) {
    // The selected expression becomes the field's default value only when the init place is
    // FIELD_DECLARATION; for any other place the declaration has no value and a separate init
    // statement assigns it.
    PsiElement fieldDeclaration = getFieldDeclaration(introduceContext,
                                                      settings,
                                                      settings.getInitPlace().equals(PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION),
                                                      settings.getName());
    return fieldDeclaration;
  }

  @NotNull
  public static PsiElement getFieldDeclaration(PhpIntroduceContext introduceContext, PhpIntroduceFieldSettings settings, boolean inFieldDeclaration, String name) {
    // For a private static field "count" with the value "5", this builds "class A{\nprivate static
    // $count  = 5;\n\n}", with two spaces before "=", which does not affect parsing.
    StringBuilder assignBuilder = new StringBuilder();
    assignBuilder.append("class A{\n");
    // An access value that matches none of the three cases adds no modifier at all.
    switch (settings.getAccess()) {
      case PUBLIC:
        assignBuilder.append("public ");
        break;
      case PRIVATE:
        assignBuilder.append("private ");
        break;
      case PROTECTED:
        assignBuilder.append("protected ");
        break;
    }
    if (settings.isStatic()) {
      assignBuilder.append("static ");
    }
    assignBuilder.append("$");
    assignBuilder.append(name);
    assignBuilder.append(" ");
    if (inFieldDeclaration) {
      assignBuilder.append(" = ");
      assignBuilder.append(introduceContext.getElementDeclarationText());

    }
    assignBuilder.append(";");
    assignBuilder.append("\n\n}");

    // Only the CLASS_FIELDS element is taken from the parsed dummy class; the caller inserts it
    // into the real class with addBefore.
    PsiElement element = PhpPsiElementFactory
      .createFromText(introduceContext.getProject(), PhpElementTypes.CLASS_FIELDS, assignBuilder.toString());

    return element;
  }

  /**
   * class A {
   * public function f() { <field reference> = <Initialization>; }
   * }
   */

  @NotNull
  public static Statement getFieldInitialization(PhpIntroduceContext introduceContext, boolean isStatic, String name) {
    // Builds a method f whose body holds a single assignment to the field reference, with the
    // selected expression's declaration text as its value.
    StringBuilder builder = new StringBuilder();
    builder.append("class A{\n");
    builder.append("public function f(){\n");
    builder.append(getFieldReferenceText(isStatic, name));
    builder.append(" = ");
    builder.append(introduceContext.getElementDeclarationText());
    builder.append(";");
    builder.append("\n\n");
    builder.append("}}");
    // The factory finds the ASSIGNMENT_EXPRESSION, and its parent is the enclosing statement that
    // also holds the trailing semicolon; the cast relies on that parent being a Statement.
    PsiElement parent = PhpPsiElementFactory.createPhpPsiFromText(introduceContext.getProject(),
                                                                  PhpElementTypes.ASSIGNMENT_EXPRESSION,
                                                                  builder.toString()).getParent();
    return (Statement)parent;
  }


  /**
   * Creates new expressions that will replace occurrences.
   * In static context it will be field reference (self::$name)
   * In other case it will reference with $this $this->name
   */
  @NotNull
  private static PsiElement getNewExpressionForOccurrences(PhpIntroduceContext introduceContext,
                                                           PhpIntroduceFieldSettings settings) {
    // The static form must be used in static methods, because $this cannot appear there.
    if (settings.isStatic()) {
      FieldReference newReference = PhpPsiElementFactory.createFieldReferenceUsingSelf(introduceContext.getProject(), settings.getName());
      return newReference;
    }
    else {
      FieldReference newReference = PhpPsiElementFactory.createFieldReferenceUsingThis(introduceContext.getProject(), settings.getName());
      return newReference;
    }
  }

  /**
   * Gets new expression that will replace original element.
   * In case of physical element it will be {@link #getNewExpressionForOccurrences}
   * otherwise the field reference is inserted into the enclosing binary expression, string or heredoc.
   */
  @NotNull
  private static PsiElement getNewExpressionForOriginalElement(PhpIntroduceContext introduceContext,
                                                               final PhpIntroduceFieldSettings settings) {
    // A physical context means the selection is a whole PSI element. Otherwise the selection is
    // only a text range inside a larger element, such as part of a binary expression, a string or
    // a heredoc, and the whole enclosing element is rebuilt with the field reference in place of
    // that range.
    if (introduceContext.isPhysical()) {
      return getNewExpressionForOccurrences(introduceContext, settings);
    }
    else if (introduceContext.getPhysicalElement() instanceof BinaryExpression) {
      PhpPsiElement exp = insertIntoBinaryExpression((BinaryExpression)introduceContext.getPhysicalElement(),
                                                     introduceContext.getLogicalElementRange(),
                                                     getFieldReferenceText(settings));
      return exp;
    }
    else if (introduceContext.getPhysicalElement().getNode().getElementType().equals(PhpElementTypes.STRING)) {
      // The embed setting decides whether the reference is written inside the string or the string
      // is split and joined to the reference by concatenation.
      if (settings.isEmbedVariable()) {
        PhpPsiElement exp = insertIntoStringByEmbeding((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                                       introduceContext.getLogicalElementRange(),
                                                       getFieldReferenceText(settings));
        return exp;
      }
      else {
        PhpPsiElement exp = insertIntoStringByConcatenation((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                                            introduceContext.getLogicalElementRange(),
                                                            getFieldReferenceText(settings));
        return exp;
      }
    }
    else if (introduceContext.getPhysicalElement().getNode().getElementType().equals(PhpElementTypes.HEREDOC)) {
      PhpPsiElement exp = insertIntoHeredoc((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                            introduceContext.getLogicalElementRange(),
                                            getFieldReferenceText(settings));
      return exp;
    }
    assert false : "Not supported element type: " + introduceContext.getPhysicalElement().getNode().getElementType().toString();
    return null;
  }

  /**
   * Puts statement in the appropriate place in a method block. Anchor - first occurrence (or main element) already defined in method
   * block.
   *
   * @param method                method where init statement should be placed.
   * @param initStatement         statement to add
   * @param settings              field settings
   * @param introduceContext here we need to know first occurrence
   * @return init statement
   */
  public static PsiElement putInitStatementInMethodBlock(@NotNull Method method,
                                                             @NotNull Statement initStatement,
                                                             @NotNull PhpIntroduceContext introduceContext,
                                                             @NotNull PhpIntroduceFieldSettings settings) {
    // The method's body block is its GroupStatement child; a method without a body would give null
    // here.
    GroupStatement methodBlock = PsiTreeUtil.getChildOfType(method, GroupStatement.class);
    // A block with no child elements has nowhere else to put the statement, so it goes after the
    // block's first child, at the start of the body.
    if (methodBlock.getChildren().length == 0) {
      return methodBlock.addAfter(initStatement, methodBlock.getFirstChild());
    }
    else {
      PsiElement anchor = findAnchorInMethodBlock(methodBlock, introduceContext, settings);
      // No top-level child of the block holds an occurrence, for example when a new constructor is
      // filled, so the statement goes at the start of the body.
      if (anchor == null) {
        return methodBlock.addAfter(initStatement, methodBlock.getFirstChild());
      }
      else {
        // The anchor is a direct child of the block, so its parent is the block itself. Adding the
        // statement before it makes the field assigned before its first use.
        return anchor.getParent().addBefore(initStatement, anchor);
      }
    }
  }

  /**
   * Finds appropriate anchor element for initialization statement: the first child of the method block
   * that contains an occurrence (or the main element).
   *
   * @param methodBlock   method block
   * @param introduceContext field info
   * @return anchor for init statement
   */
  @Nullable
  private static PsiElement findAnchorInMethodBlock(GroupStatement methodBlock, PhpIntroduceContext introduceContext, PhpIntroduceFieldSettings settings) {
    PsiElement[] occurrences;
    // With replace-all, the search looks at every occurrence plus the main element; otherwise it
    // looks at the main element alone.
    if (settings.isReplaceAllOccurrences()) {
      occurrences = ArrayUtil.append(introduceContext.getOccurrences(), introduceContext.getPhysicalElement());
    }
    else {
      occurrences = new PsiElement[]{introduceContext.getPhysicalElement()};
    }

    // Block children form the outer loop, so the earliest top-level statement that holds any
    // occurrence wins, whatever the order of the array. Worked example: an occurrence in the third
    // statement and the main element in the fifth give the third statement as anchor. Occurrences
    // in other methods match no child here.
    for (PsiElement child : methodBlock.getChildren()) {
      for (PsiElement occurrence : occurrences) {
        if (PsiTreeUtil.isAncestor(child, occurrence, false)) {
          return child;
        }
      }
    }
    return null;
  }

  /**
   * Replaces the selected element in the tree. When the source variable is itself being replaced,
   * the code works on its assignment instead.
   */
  private static void replaceOriginalElement(@NotNull PhpIntroduceContext context, @NotNull PsiElement newElement) {
    PsiElement physicalElement = context.getPhysicalElement();
    if (context.isToReplaceSourceElement()) {
      assert physicalElement instanceof Variable;
      AssignmentExpression assignment =
        PhpPsiUtil.getParentByCondition(physicalElement, AssignmentExpression.INSTANCEOF);
      if (assignment != null) {
        PsiElement statement = assignment.getParent();
        if (statement instanceof Statement) {
          // Deleting the statement leaves physicalElement detached, so nothing is left to replace.
          statement.getParent().deleteChildRange(statement, statement);
          return;
        }
        else {
          // When the assignment is nested inside a larger expression, such as an if condition, the
          // whole assignment expression is swapped for the field reference instead of deleting a
          // statement.
          physicalElement = assignment;
        }
      }
    }
    physicalElement.replace(newElement);
  }

  @Override
  @Nullable
  protected PsiElement findScope(@NotNull PsiElement element) {
    // The nearest enclosing element of the listed kinds decides the scope, so a function nested
    // inside a method wins over that method.
    PsiElement scope = PsiTreeUtil.getParentOfType(element, PhpClass.class, PhpFile.class, Function.class, Method.class, Global.class);
    if (scope instanceof Method) {
      // A method's scope is its class, because the class is where the new field is declared.
      return PsiTreeUtil.getParentOfType(scope, PhpClass.class);
    }
    else if (scope instanceof PhpFile || scope instanceof Function || scope instanceof Global) {
      // Code at file level, in a plain function or in a global statement has no class to hold the
      // field, so null is returned to mean no usable scope.
      return null;
    }
    return scope;
  }

  @Override
  protected boolean isSupportedExpression(@NotNull PsiElement expression) {
    // Key-value array elements ("key => value") cannot be extracted; every other element type
    // passes this check.
    return !PhpPsiUtil.isOfType(expression, PhpElementTypes.HASH_ARRAY_ELEMENT);
  }

  @Override
  protected boolean isSupportedScope(@NotNull PsiElement scope, @NotNull PsiElement expression) {
    // Inside a "static $x = ...;" statement, the declared variable itself is refused, while other
    // expressions in that statement, such as its initializer, stay allowed.
    Statement parent = (Statement)PsiTreeUtil.getParentOfType(expression, PhpStaticStatement.class);
    if (parent != null) {
      return !(expression instanceof Variable) || !((Variable)expression).isDeclaration();
    }
    return true;
  }

  @Override
  protected boolean isSupportedContext(@NotNull PsiElement context, @NotNull PsiElement logicalExpression, PsiElement physicalExpression) {
    // Physical means the logical expression is the same element as the physical one, not a range
    // inside it.
    boolean isPhysical = logicalExpression == physicalExpression;
    if (context instanceof PhpDefine) {
      return true;
    }
    else if (context instanceof Method) {
      // Only one case inside a method is refused: a part of a heredoc in a static method. Defines
      // are always allowed, and any other context, such as a plain function, is refused.
      if (((Method)context).isStatic() &&
          !isPhysical &&
          PhpElementTypes.HEREDOC.equals(physicalExpression.getNode().getElementType())) {
        return false;
      }
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  protected MultiMap<PsiElement, PsiElement> getOccurrences(@NotNull PsiElement scope,
                                                            @NotNull final PsiElement sample,
                                                            boolean isPhysical,
                                                            @NotNull final PsiElement sampleContext,
                                                            @NotNull TextRange elementRange,
                                                            @NotNull PhpIntroduceContext introduceContext) {
    // A Variable in a scope-holding context is matched through control flow rather than by text.
    // The code starts at the sample's access instruction, visits the instructions that follow it,
    // and keeps each access to a variable of the same name, all keyed by the sample's context.
    if (sampleContext instanceof PhpScopeHolder && sample instanceof Variable) {
      final PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction((Variable)sample, PhpAccessVariableInstruction.class);
      if (instruction != null) {

        final CharSequence variableName = ((Variable)sample).getNameCS();
        final MultiMap<PsiElement, PsiElement> occurrences = new MultiMap<PsiElement, PsiElement>();
        PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
            PhpPsiElement variable = instruction.getAnchor();
            if (variable instanceof Variable && PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variableName)) {
              occurrences.putValue(sampleContext, variable);
            }
            // Returning true keeps the walk going, so every following access is visited.
            return true;
          }
        });

        // Without an access instruction for the sample, the code falls through to the generic
        // text-based collector below.
        return occurrences;
      }
    }

    // The generic collector reads the flags computed once in init for each context it checks, and
    // processContext decides which contexts may hold occurrences.
    final PhpIntroduceBaseHandler<PhpIntroduceFieldSettings, PhpIntroduceFieldPresenter>.OccurrencesCollector collector =
      new PhpIntroduceBaseHandler<PhpIntroduceFieldSettings, PhpIntroduceFieldPresenter>
        .OccurrencesCollector(scope, sample, isPhysical, sampleContext, elementRange) {
        boolean isStaticContext;
        boolean isConstExpression;
        boolean isReferenceFree;

        @Override
        protected void init() {
          isStaticContext = PhpIntroduceFieldHandler.isStaticContext(mySampleContext);
          // In a static method, an occurrence elsewhere counts only if the sample is a valid field
          // default value. Reference-free is forced to false so it plays no part there.
          if (isStaticContext) {
            isReferenceFree = false;
            isConstExpression = PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(sample);
          }
          else {
            // In an instance method, occurrences in other methods are accepted only when the
            // sample is reference-free, so the moved value does not depend on the sample method's
            // own variables.
            isReferenceFree = PhpRefactoringUtil.isReferenceFreeExpression(sample);
            isConstExpression = false;
          }
        }

        @Override
        protected boolean processContext(PsiElement context) {
          // A false result rejects functions, classes and field declarations as contexts for
          // occurrences.
          if (PhpRefactoringUtil.isFunction(context) || context instanceof PhpClass || context instanceof Field) {
            return false;
          }
          if (context instanceof Method) {
            // A method whose static flag differs from the sample's context is rejected, because
            // the new reference form (self:: or $this->) would not fit there.
            if (isStaticContext != ((Method)context).isStatic()) {
              return false;
            }
            // The sample's own method is always accepted; other methods are accepted only if the
            // flag for the current kind of context holds.
            if (contextStack.peek() != mySampleContext) {
              return isStaticContext ? isConstExpression : isReferenceFree;
            }
          }
          return true;
        }
      };

    return collector.getOccurrences();
  }

  @Override
  @NotNull
  protected PhpIntroduceFieldPresenter getPresenter(PhpIntroduceContext introduceContext) {
    // The presenter ties the settings dialog, this handler and the context together.
    final PhpIntroduceFieldPresenter presenter = new PhpIntroduceFieldPresenter(new PhpIntroduceFieldDialog(introduceContext.getProject()),
                                                                                this, introduceContext);
    return presenter;
  }


  @Override
  protected String getRefactoringName() {
    return PhpBundle.message("refactoring.extract.field.name");
  }


  @Override
  protected PsiElement doRefactoring(PhpIntroduceContext introduceContext,
                                     PhpIntroduceFieldSettings settings) {
    // The replacement for the original element is built while that element is still unchanged in
    // the tree.
    super.doRefactoring(introduceContext, settings);
    PsiElement expressionForOriginalElement = getNewExpressionForOriginalElement(introduceContext, settings);
    PsiElement declarationAnchor = PhpRefactoringUtil.findFieldDeclarationAnchor((PhpClass)introduceContext.getScope());
    // addBefore returns the inserted copy, so the field search below looks in the real class and
    // not in the dummy one.
    PsiElement classFields = declarationAnchor.getParent().addBefore(getFieldDeclaration(introduceContext, settings), declarationAnchor);

    // By default the result is the new Field whose name matches the settings.
    PsiElement result = PhpPsiUtil.getChildByCondition(classFields,
                                                       a -> a instanceof Field && StringUtil.equals(((Field)a).getName(), settings.getName()));

    // For other init places the result becomes the inserted init statement instead of the field.
    if (!PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION.equals(settings.getInitPlace())) {

      final Statement initStatement = getFieldInitialization(introduceContext, settings.isStatic(), settings.getName());
      if (PhpIntroduceFieldSettings.InitPlace.CURRENT_METHOD.equals(settings.getInitPlace())) {
        // The cast assumes the refactoring context is a Method whenever CURRENT_METHOD is chosen.
        Method currentMethod = (Method)introduceContext.getContext();
        result = putInitStatementInMethodBlock(currentMethod, initStatement, introduceContext, settings);
      }
      else {
        result = insertStatementIntoConstructor(introduceContext, settings, initStatement);
      }
    }

    // The original is replaced only after the init statement is placed, because
    // findAnchorInMethodBlock looks for the physical element and the occurrences as descendants of
    // the block, and would not find them once they were replaced.
    replaceOriginalElement(introduceContext, expressionForOriginalElement);

    if (settings.isReplaceAllOccurrences()) {
      PsiElement expressionForOccurrences;
      // A non-physical original was rebuilt as a whole string or binary expression, so the
      // occurrences need a plain field reference instead.
      if (introduceContext.isPhysical()) {
        expressionForOccurrences = expressionForOriginalElement;
      }
      else {
        expressionForOccurrences = getNewExpressionForOccurrences(introduceContext, settings);
      }
      for (PsiElement occurrence : introduceContext.getOccurrences()) {
        occurrence.replace(expressionForOccurrences);
      }

    }
    return result;
  }

  /** The statement "<field reference> = <value>;" for the named field, as a method body holds it. */
  @NotNull
  public static Statement getFieldInitialization(@NotNull Project project, String name, boolean isStatic, String valueText) {
    // Builds the same dummy-class text as the context-based overload, but takes the project and
    // the value text directly. The cast relies on the assignment's parent being a Statement.
    String text = "class A{\npublic function f(){\n" + getFieldReferenceText(isStatic, name) + " = " + valueText + ";\n\n}}";
    return (Statement)PhpPsiElementFactory.createPhpPsiFromText(project, PhpElementTypes.ASSIGNMENT_EXPRESSION, text).getParent();
  }

  /** The class's constructor; an empty one is added where fields are declared when it has none. */
  @NotNull
  public static Method getOrCreateConstructor(@NotNull PhpClass clazz) {
    // An existing constructor is returned unchanged.
    Method constructor = clazz.getConstructor();
    if (constructor != null) return constructor;
    PsiElement anchor = PhpRefactoringUtil.findFieldDeclarationAnchor(clazz);
    // A missing constructor is added empty, before the field-declaration anchor, and the inserted
    // copy is returned.
    return (Method)anchor.getParent().addBefore(PhpPsiElementFactory.createClassEmptyConstructor(clazz.getProject()), anchor);
  }

  /**
   * Puts statement in constructor, creating an empty constructor if the class has none.
   */
  @Nullable
  public static PsiElement insertStatementIntoConstructor(@NotNull PhpIntroduceContext introduceContext,
                                                               @NotNull PhpIntroduceFieldSettings settings,
                                                               @NotNull Statement initStatement) {
    // The scope is the class that findScope returned for a method context.
    PhpClass clazz = (PhpClass)introduceContext.getScope();
    Method constructor = clazz.getConstructor();
    PsiElement anchor;

    // This repeats getOrCreateConstructor: an empty constructor is inserted before the
    // field-declaration anchor when the class has none.
    if (constructor == null) {
      anchor = PhpRefactoringUtil.findFieldDeclarationAnchor(clazz);
      Method classEmptyConstructor = PhpPsiElementFactory.createClassEmptyConstructor(introduceContext.getProject());
      constructor = (Method)anchor.getParent().addBefore(classEmptyConstructor, anchor);
    }
    // A new empty constructor holds no occurrence, so the statement lands at the start of its
    // body.
    return putInitStatementInMethodBlock(constructor, initStatement, introduceContext, settings);
  }

  /**
   * Puts the init statement into the method that the init place names: the current method, else the constructor.
   */
  public static PsiElement putInitStatementInMethodBlock(@NotNull PhpIntroduceFieldSettings.InitPlace initPlace,
                                                         @NotNull Statement initStatement,
                                                         @NotNull PhpIntroduceContext introduceContext,
                                                         @NotNull PhpIntroduceFieldSettings settings) {
    // Any init place other than CURRENT_METHOD, FIELD_DECLARATION included, sends the statement to
    // the constructor.
    if (PhpIntroduceFieldSettings.InitPlace.CURRENT_METHOD.equals(initPlace)) {
      return putInitStatementInMethodBlock((Method)introduceContext.getContext(), initStatement, introduceContext, settings);
    }
    return insertStatementIntoConstructor(introduceContext, settings, initStatement);
  }

  @Override
  @Nullable
  protected PhpPsiElement getParentIntroducableElement(@NotNull PsiElement element, boolean strict) {
    // The nearest enclosing Variable takes priority, and the element itself counts when strict is
    // false; only without one does the base handler decide.
    final Variable variable = PhpPsiUtil.getParentByCondition(element, strict, Variable.INSTANCEOF);
    return variable == null? super.getParentIntroducableElement(element, strict):variable;
  }

  @Override
  protected boolean replaceSourceElementIfPossible() {
    // Always true, which allows the source variable to be replaced; replaceOriginalElement handles
    // that case by deleting its assignment statement.
    return true;
  }

  @Nullable
  @Override
  protected PhpInplaceIntroduceFacade<PhpIntroduceFieldSettings> getInplaceIntroducer(@NotNull PhpIntroduceContext context) {
    // The in-place introducer is offered only when embedding the variable is not allowed;
    // otherwise null is returned and no in-place facade is used.
    return PhpRefactoringUtil.isEmbedVariableAllowed(context)? null : new PhpFieldInplaceIntroduceFacade(context);

  }

}
