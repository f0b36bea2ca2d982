/*
 * Implements PHP's introduce-field refactoring: it takes the enclosing class as scope, decides
 * which expressions and contexts may become a field, gathers matching occurrences, and then
 * rewrites the PSI tree. doRefactoring first calls the base handler and builds the replacement for
 * the selected element. It then inserts the field declaration after the class's existing fields
 * and, unless the value is set in the declaration, places an assignment in the current method or
 * the constructor. Only after that does it replace the original element and, if requested, every
 * occurrence. New elements come from parsing small synthetic class texts through
 * PhpPsiElementFactory.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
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
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIntroduceFieldHandler extends PhpIntroduceBaseHandler<PhpIntroduceFieldSettings, PhpIntroduceFieldPresenter> {

  @Override
  @Nullable
  protected PsiElement findScope(@NotNull PsiElement element) {
    // Takes the nearest ancestor that is a class, file, function or method, so a selection inside
    // a method is first resolved to that method.
    final PsiElement container = PsiTreeUtil.getParentOfType(element, PhpClass.class, PhpFile.class, Function.class, Method.class);

    // A method maps to its owning class. A file or a plain function has no class to hold a field,
    // so it yields null. Anything else reaching the end is the class itself.
    if (container instanceof Method) {
      return PsiTreeUtil.getParentOfType(container, PhpClass.class);
    } else if (container instanceof PhpFile || container instanceof Function) {
      return null;
    }
    return container;
  }


  @Override
  protected boolean isSupportedExpression(@NotNull final PsiElement expression) {
    return !PhpPsiUtil.isOfType(expression, PhpElementTypes.HASH_ARRAY_ELEMENT);
    // Only hash array elements are restricted
  }

  @Override
  protected boolean isSupportedScope(@NotNull PsiElement scope, @NotNull PsiElement expression) {
    return true;
  }

  @Override
  protected boolean isSupportedContext(@NotNull PsiElement context, @NotNull PsiElement logicalExpression, PsiElement physicalExpression) {
    // Logical and physical elements differ when only a fragment is selected, such as part of a
    // string, heredoc or binary expression; the physical element is then the enclosing whole.
    boolean isPhysical = logicalExpression == physicalExpression;

    // Only define() constants and methods are supported here
    if (context instanceof Constant && PhpWorkaroundUtil.isDefine((Constant) context)) {
      return true;
    } else if (!(context instanceof Method)) {
      return false;
    }
    // A part of a HEREDOC is not supported in a static method
    return !(((Method) context).isStatic() && !isPhysical &&
        PhpElementTypes.HEREDOC.equals(physicalExpression.getNode().getElementType()));
  }

  @Override
  protected MultiMap<PsiElement, PsiElement> getOccurrences(@NotNull final PsiElement scope,
                                                            @NotNull final PsiElement sample,
                                                            boolean isPhysical,
                                                            @NotNull final PsiElement sampleContext,
                                                            @NotNull TextRange elementRange,
                                                            @NotNull final PhpIntroduceContext introduceContext) {
    // Fast path for a variable inside a control-flow holder: it finds the access instruction for
    // the sample and walks its successors, collecting every later access to a variable with the
    // same name. If no instruction is found, it falls back to the generic collector below.
    if (sampleContext instanceof PhpScopeHolder && sample instanceof Variable) {
      final PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessVariableInstruction(
          ((PhpScopeHolder) sampleContext).getControlFlow(), (Variable) sample);
      if (instruction != null) {
        final CharSequence variableName = ((Variable) sample).getNameCS();
        final MultiMap<PsiElement, PsiElement> occurrences = new MultiMap<PsiElement, PsiElement>();

        PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
            final PhpPsiElement variable = instruction.getAnchor();
            // Only anchors that are Variable elements count, and names are compared with PHP
            // variable-name rules. Returning true keeps the walk going, so every successor is
            // visited.
            if (variable instanceof Variable && PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variableName)) {
              occurrences.putValue(sampleContext, variable);
            }
            return true;
          }
        });

        return occurrences;
      }
    }

    // The generic collector calls processContext for each enclosing context an occurrence sits in,
    // and the flags below are computed once in init from the sample.
    final OccurrencesCollector collector = new OccurrencesCollector(scope, sample, isPhysical, sampleContext, elementRange) {
      boolean isStaticContext;
      boolean isConstExpression;
      boolean isReferenceFree;

      @Override
      protected void init() {
        // In a static method, occurrences elsewhere are only acceptable if the expression could be
        // a field default value. In an instance method, they must be free of references.
        isStaticContext = mySampleContext instanceof Method && ((Method) mySampleContext).isStatic();
        if (isStaticContext) {
          isReferenceFree = false;
          isConstExpression = PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(sample);
        }
        else {
          isReferenceFree = PhpRefactoringUtil.isReferenceFreeExpression(sample, true, true);
          isConstExpression = false;
        }
      }

      @Override
      protected boolean processContext(PsiElement context) {
        // Occurrences inside nested functions, other classes or field declarations are rejected.
        if (PhpRefactoringUtil.isFunction(context) || context instanceof PhpClass || context  instanceof Field) {
          return false;
        }
        if (context instanceof Method) {
          // Static and instance methods are never mixed, because a field reached through self::
          // cannot replace one reached through $this and vice versa.
          if (isStaticContext != ((Method) context).isStatic()) {
            return false;
          }
          // When the innermost context is a different method from the sample's own, reuse depends
          // on the flags from init, so a value that reads local state is not shared across
          // methods.
          if (contextStack.peek() != mySampleContext)  {
            if (isStaticContext) {
              return isConstExpression;
            }
            return isReferenceFree;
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
    return new PhpIntroduceFieldPresenter(new PhpIntroduceFieldDialog(introduceContext.getProject()), this, introduceContext);
  }

  @Override
  protected String getRefactoringName() {
    return PhpBundle.message("refactoring.introduce.field.name");
  }

  private static String getFieldReferenceText(@NotNull final PhpIntroduceFieldSettings settings) {
    // For a name "count", this gives "self::$count" when static and "$this->count" otherwise.
    if (settings.isStatic()) {
      return "self::$" + settings.getName();
    }
    return "$this->" + settings.getName();
  }

  @NotNull
  private static PsiElement getFieldDeclaration(PhpIntroduceContext introduceContext,
                                                 final PhpIntroduceFieldSettings settings) {
    // Wraps the declaration in a dummy class so it parses as a class-fields element. With public,
    // static, name "count" and declaration-time init, the text is "class A{\npublic static $count
    // = <expr>;\n\n}". The default access branch adds no modifier.
    final StringBuilder assignBuilder = new StringBuilder();
    assignBuilder.append("class A{\n");
    switch (settings.getAccess()) {
      case PUBLIC:
        assignBuilder.append("public ");
        break;
      case PROTECTED:
        assignBuilder.append("protected ");
        break;
      case PRIVATE:
        assignBuilder.append("private ");
        break;
      default:
        break;
    }
    if (settings.isStatic()) {
      assignBuilder.append("static ");
    }
    assignBuilder.append("$");
    assignBuilder.append(settings.getName());
    assignBuilder.append(" ");

    if (settings.getInitPlace().equals(PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION)) {
      assignBuilder.append(" = ");
      assignBuilder.append(introduceContext.getElementDeclarationText());
    }
    assignBuilder.append(";");
    assignBuilder.append("\n\n}");
    return PhpPsiElementFactory.createFromText(introduceContext.getProject(), PhpElementTypes.CLASS_FIELDS, assignBuilder.toString());
  }

  @NotNull
  private static Statement getFieldInitialization(PhpIntroduceContext introduceContext,
                                                  PhpIntroduceFieldSettings settings) {
    // Builds "class A{\npublic function f(){\n$this->count = <expr>;\n\n}}", finds the assignment
    // and returns its parent statement, so the whole statement with its semicolon can be inserted.
    final StringBuilder builder = new StringBuilder();
    builder.append("class A{\n");
    builder.append("public function f(){\n");
    builder.append(getFieldReferenceText(settings));
    builder.append(" = ");
    builder.append(introduceContext.getElementDeclarationText());
    builder.append(";");
    builder.append("\n\n");
    builder.append("}}");
    return (Statement) PhpPsiElementFactory
        .createPhpPsiFromText(introduceContext.getProject(), PhpElementTypes.ASSIGNMENT_EXPRESSION, builder.toString()).getParent();
  }

  @NotNull
  private static PsiElement getNewExpressionForOccurrences(PhpIntroduceContext introduceContext,
                                                           PhpIntroduceFieldSettings settings) {
    // Occurrences are always full expressions, so they are replaced by a bare field reference.
    if (settings.isStatic()) {
      return PhpPsiElementFactory.createFieldReferenceUsingSelf(introduceContext.getProject(), settings.getName());
    } else {
      return PhpPsiElementFactory.createFieldReferenceUsingThis(introduceContext.getProject(), settings.getName());
    }
  }

  @NotNull
  private static PsiElement getNewExpressionForOriginalElement(final PhpIntroduceContext introduceContext, final PhpIntroduceFieldSettings settings) {
    // A full selection is swapped for the field reference. A fragment instead rebuilds the
    // enclosing binary expression, string or heredoc, putting the reference text at the logical
    // range. For plain strings the settings choose between embedding the variable and splitting
    // the string with concatenation.
    if (introduceContext.isPhysical()) {
      return getNewExpressionForOccurrences(introduceContext, settings);
    }
    if (introduceContext.getPhysicalElement() instanceof BinaryExpression) {
      return insertIntoBinaryExpression(((BinaryExpression) introduceContext.getPhysicalElement()), introduceContext.getLogicalElementRange(),
                                        getFieldReferenceText(settings));
    }
    else if (introduceContext.getPhysicalElement().getNode().getElementType().equals(PhpElementTypes.STRING)) {
      if (settings.isEmbedVariable()) {
        return insertIntoStringByEmbeding((StringLiteralExpression) introduceContext.getPhysicalElement(), introduceContext.getLogicalElementRange(),
                   getFieldReferenceText(settings));

      } else {
        return insertIntoStringByConcatenation((StringLiteralExpression) introduceContext.getPhysicalElement(), introduceContext.getLogicalElementRange(),
                   getFieldReferenceText(settings));
      }
    } else if (introduceContext.getPhysicalElement().getNode().getElementType().equals(PhpElementTypes.HEREDOC)) {
      return insertIntoHeredoc((StringLiteralExpression) introduceContext.getPhysicalElement(), introduceContext.getLogicalElementRange(),
                                    getFieldReferenceText(settings));
    } else {
      assert false : "Not supported element type: " + introduceContext.getPhysicalElement().getNode().getElementType().toString();
      return null;
    }
  }

  private static void putInitStatementInMethodBlock(@NotNull final Method method,
                                                    @NotNull final Statement initStatement,
                                                    @NotNull final PhpIntroduceContext introduceContext,
                                                    @NotNull final PhpIntroduceFieldSettings settings) {
    // The method body is expected to exist. If it has no child elements, the statement goes
    // straight after its first child.
    final GroupStatement methodBlock = PsiTreeUtil.getChildOfType(method, GroupStatement.class);

    if (methodBlock.getChildren().length == 0) {
      methodBlock.addAfter(initStatement, methodBlock.getFirstChild());
    } else {
      // When an anchor is found, the statement is inserted just before it, so the field is
      // assigned before its first use in this block.
      final PsiElement anchor = findAnchorInMethodBlock(methodBlock, introduceContext, settings);
      if (anchor == null) {
        methodBlock.addAfter(initStatement, methodBlock.getFirstChild());
      } else {
        anchor.getParent().addBefore(initStatement, anchor);
      }
    }
  }

  @Nullable
  private static PsiElement findAnchorInMethodBlock(final GroupStatement methodBlock,
                                             final PhpIntroduceContext introduceContext,
                                             final PhpIntroduceFieldSettings settings) {
    // The selected element is always searched; other occurrences are added only when they will be
    // replaced too. Children are scanned in order and the first top-level statement containing any
    // of them wins.
    final PsiElement[] occurrences = (settings.isReplaceAllOccurrences()) ?
        ArrayUtil.append(introduceContext.getOccurrences(), introduceContext.getPhysicalElement()) :
        new PsiElement[]{introduceContext.getPhysicalElement()};

    for (final PsiElement child : methodBlock.getChildren()) {
      for (final PsiElement occurrence: occurrences) {
        if (PsiTreeUtil.isAncestor(child, occurrence, false)) {
          return child;
        }
      }
    }
    // Null means nothing in this block uses the value, as in a constructor that does not contain
    // the selection, and the caller then inserts at the start of the block.
    return null;
  }

  @Override
  protected void doRefactoring(final PhpIntroduceContext introduceContext, final PhpIntroduceFieldSettings settings) {
    super.doRefactoring(introduceContext, settings);
    // The replacement is built before the tree is changed, while the context still refers to the
    // original elements.
    final PsiElement expressionForOriginalElement = getNewExpressionForOriginalElement(introduceContext, settings);

    // Add field declaration
    final PsiElement declarationAnchor = PhpRefactoringUtil.getFirstNotFieldChild((PhpClass) introduceContext.getScope());
    // Inserting before the first non-field child places the new declaration after the class's
    // existing fields. The scope is a class here because findScope only returns a class or null.
    declarationAnchor.getParent().addBefore(getFieldDeclaration(introduceContext, settings), declarationAnchor);

    // Add field initialization
    if (!PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION.equals(settings.getInitPlace())) {
      final Statement initStatement = getFieldInitialization(introduceContext, settings);
      if (PhpIntroduceFieldSettings.InitPlace.CURRENT_METHOD.equals(settings.getInitPlace())) {
        final Method currentMethod = (Method) introduceContext.getContext();
        putInitStatementInMethodBlock(currentMethod, initStatement, introduceContext, settings);
      } else {
        final PhpClass clazz = (PhpClass) introduceContext.getScope();
        // A missing constructor is created empty and inserted before the first non-field child.
        // Since the new declaration was just placed there, the constructor lands right after it.
        Method constructor = clazz.getConstructor();
        if (constructor ==  null) {
          final PsiElement anchor = PhpRefactoringUtil.getFirstNotFieldChild(clazz);
          final Method classEmptyConstructor = PhpPsiElementFactory.createClassEmptyConstructor(introduceContext.getProject());
          constructor = (Method) anchor.getParent().addBefore(classEmptyConstructor, anchor);
        }
        putInitStatementInMethodBlock(constructor, initStatement, introduceContext, settings);
      }
    }

    // This happens only after the initialization is placed, because findAnchorInMethodBlock
    // locates the statement by ancestry of the original physical element, which replacing would
    // detach.
    replaceOriginalElement(introduceContext, expressionForOriginalElement);

    // Replace occurrence expressions
    if (settings.isReplaceAllOccurrences()) {
      // For a full selection the reference built for the original is already a plain field
      // reference, so it is reused for every occurrence.
      final PsiElement expressionForOccurrences = introduceContext.isPhysical() ? expressionForOriginalElement :
                getNewExpressionForOccurrences(introduceContext, settings);
      for (final PsiElement occurrence : introduceContext.getOccurrences()) {
        occurrence.replace(expressionForOccurrences);
      }
    }
  }

  @Nullable
  @Override
  protected PhpPsiElement getParentIntroducableElement(@NotNull final PsiElement element, boolean strict) {
    // The nearest enclosing variable is the unit to introduce. Without one, the base handler's
    // rule applies.
    final Variable variable = (Variable) PhpPsiUtil.getParentByCondition(element, strict, Variable.INSTANCEOF);
    return variable == null ? super.getParentIntroducableElement(element, strict) : variable;
  }

  @Override
  protected boolean replaceSourceElementIfPossible() {
    return true;
  }

  /**
   * When the source is to be replaced, the selection must be a variable. If an enclosing
   * assignment forms a whole statement, such as "$x = 5;", that statement is deleted. If the
   * assignment is nested inside another expression, the assignment itself is swapped for the field
   * reference. In all other cases the physical element is replaced directly.
   */
  private static void replaceOriginalElement(@NotNull final PhpIntroduceContext context, @NotNull final PsiElement newElement) {
    PsiElement physicalElement = context.getPhysicalElement();
    if (context.isToReplaceSourceElement()) {
      assert physicalElement instanceof Variable;

      final AssignmentExpression assignment =
          (AssignmentExpression) PhpPsiUtil.getParentByCondition(physicalElement, AssignmentExpression.INSTANCEOF);
      if (assignment != null) {
        final PsiElement statement = assignment.getParent();
        if (statement instanceof Statement) {
          // remove full variable usage
          statement.getParent().deleteChildRange(statement, statement);
          return;
        } else {
          physicalElement = assignment;
        }
      }
    }

    physicalElement.replace(newElement);
  }
}
