/*
 * Implements the PHP "introduce field" refactoring on top of a generic introduce handler: it
 * limits where a selected expression may become a class field, decides which other occurrences may
 * share that field, and then rewrites the PSI tree. doRefactoring builds the replacement
 * expression, inserts a field declaration before the first non-field member of the class, and may
 * place an assignment in the current method or in the constructor, creating an empty constructor
 * when there is none. It then replaces the selected element and, if requested, every collected
 * occurrence. Declarations and assignments are made by parsing small synthetic class texts and
 * taking the wanted node out of them.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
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
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIntroduceFieldHandler
        extends PhpIntroduceBaseHandler<PhpIntroduceFieldSettings, PhpIntroduceFieldPresenter> {

  @Override
  @Nullable
  protected PsiElement findScope(@NotNull PsiElement element) {
    // Takes the nearest enclosing class, file, function or method; a method is mapped to its
    // class, while file-level code or a plain function yields null, so there is no class to hold
    // the field.
    PsiElement scope =
            PsiTreeUtil.getParentOfType(element, PhpClass.class, PhpFile.class, Function.class, Method.class);
    if (scope instanceof Method) {
      return PsiTreeUtil.getParentOfType(scope, PhpClass.class);
    }
    if (scope instanceof PhpFile || scope instanceof Function) {
      return null;
    }
    return scope;
  }

  @Override
  protected boolean isSupportedExpression(@NotNull PsiElement expression) {
    return true;
  }

  @Override
  protected boolean isSupportedScope(@NotNull PsiElement scope, @NotNull PsiElement expression) {
    return true;
  }

  @Override
  protected boolean isSupportedContext(@NotNull PsiElement context, @NotNull PsiElement logicalExpression, PsiElement physicalExpression) {
    // True when the selection is a whole PSI element rather than a text range inside one, such as
    // part of a string or of a binary expression.
    boolean isPhysical = logicalExpression == physicalExpression;
    if (context instanceof Constant) {
      // A define() call is accepted as a context whatever its enclosing method is.
      if (PhpWorkaroundUtil.isDefine((Constant) context)) {
        return true;
      }
    }
    if (context instanceof Method) {
      // In a static method a partial selection inside a heredoc is rejected; a whole heredoc, or a
      // partial selection of any other kind, still passes. Contexts that are neither define() nor
      // a method return false.
      if (((Method) context).isStatic() && !isPhysical) {
        if (PhpElementTypes.HEREDOC.equals(physicalExpression.getNode().getElementType())) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  @Override
  protected OccurrencesCollector getOccurrencesCollector(@NotNull PsiElement scope, @NotNull PsiElement sample, boolean isPhysical,
                                                         @NotNull PsiElement sampleContext, @NotNull final TextRange elementRange) {
    return new OccurrencesCollector(scope, sample, isPhysical, sampleContext, elementRange) {

      // Set once in init from the sample; isConstExpression is only computed for static contexts
      // and isReferenceFree only for instance contexts, the other flag staying false.
      boolean isStaticContext;
      boolean isConstExpression;
      boolean isReferenceFree;

      @Override
      protected void init() {
        // For a define() context the static flag comes from the method that encloses it.
        Method sampleMethod = PsiTreeUtil.getParentOfType(mySampleContext, Method.class, false);
        // The call is non-strict, so a sample context that is itself a method counts as its own
        // enclosing method.
        isStaticContext = sampleMethod != null && sampleMethod.isStatic();
        if (isStaticContext) {
          isReferenceFree = false;
          // Later, occurrences in other static methods are accepted only when the sample is
          // allowed as a field default value.
          isConstExpression = PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(sample);
        }
        else {
          // Later, occurrences in other instance methods are accepted only when the sample is free
          // of references.
          isReferenceFree = PhpRefactoringUtil.isReferenceFreeExpression(sample, true, true);
          isConstExpression = false;
        }
      }

      @Override
      protected boolean processContext(PsiElement context) {
        // Functions, classes and fields return false, so occurrences below them are not taken as
        // occurrences of the sample.
        if (PhpRefactoringUtil.isFunction(context) || context instanceof PhpClass || context instanceof Field) {
          return false; // escaping
        }
        if (context instanceof Method) {
          // A method whose static flag differs from the sample's is never shared with it.
          if (isStaticContext != ((Method) context).isStatic()) {
            return false;
          }
          // Another method than the sample's: for example, selecting 1 + 2 in static method foo,
          // an equal expression in static method bar is kept only if 1 + 2 is a valid field
          // default.
          if (contextStack.peek() != mySampleContext) {
            // static context
            if (isStaticContext) {
              return isConstExpression;
            }
            else {
              return isReferenceFree;
            }
          }
        }
        return true; // processing occurrence
      }
    };
  }

  @NotNull
  @Override
  protected PhpIntroduceFieldPresenter getPresenter(PhpIntroduceContext introduceContext) {
    return new PhpIntroduceFieldPresenter(new PhpIntroduceFieldDialog(introduceContext.getProject()), this, introduceContext);
  }

  @Override
  protected String getRefactoringName() {
    return PhpBundle.message("refactoring.introduce.field.name");
  }

  /**
   * For a field named count this gives "self::$count" when static and "$this->count" otherwise.
   */
  private static String getFieldReferenceText(@NotNull PhpIntroduceFieldSettings settings) {
    if (settings.isStatic()) {
      return "self::$" + settings.getName();
    }
    else {
      return "$this->" + settings.getName();
    }
  }

  @NotNull
  private static PsiElement getFieldDeclaration(PhpIntroduceContext introduceContext, PhpIntroduceFieldSettings settings) {
    // Example: private, static, name count, initialised at the declaration with 42 builds "class
    // A{\nprivate static $count  = 42;\n\n}", and the CLASS_FIELDS node is parsed out of it.
    StringBuilder assignBuilder = new StringBuilder();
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
    }
    if (settings.isStatic()) {
      assignBuilder.append("static ");
    }

    assignBuilder.append("$");
    assignBuilder.append(settings.getName());
    assignBuilder.append(" ");
    // Only for the FIELD_DECLARATION place is the expression copied as a default; for other places
    // the declaration has no initializer and an assignment statement is added elsewhere.
    if (settings.getInitPlace().equals(PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION)) {
      assignBuilder.append(" = ");
      PsiElement logicalElement = introduceContext.getLogicalElement();
      assignBuilder.append(logicalElement.getText());
    }
    assignBuilder.append(";");
    assignBuilder.append("\n\n}");

    PsiElement element = PhpPsiElementFactory.createFromText(introduceContext.getProject(), PhpElementTypes.CLASS_FIELDS, assignBuilder.toString());
    return element;
  }

  @NotNull
  private static Statement getFieldInitialization(PhpIntroduceContext introduceContext, PhpIntroduceFieldSettings settings) {
    // Wraps "$this->count = <expr>;" or "self::$count = <expr>;" in a dummy method of a dummy
    // class; the parent of the parsed assignment expression is its statement.
    StringBuilder builder = new StringBuilder();
    builder.append("class A{\n");
    builder.append("public function f(){\n");
    builder.append(getFieldReferenceText(settings));
    builder.append(" = ");
    builder.append(introduceContext.getLogicalElement().getText());
    builder.append(";");
    builder.append("\n\n");
    builder.append("}}");
    PsiElement element = PhpPsiElementFactory
            .createPhpPsiFromText(introduceContext.getProject(), PhpElementTypes.ASSIGNMENT_EXPRESSION, builder.toString()).getParent();
    return (Statement)element;
  }

  @NotNull
  private static PsiElement getNewExpressionForOccurrences(PhpIntroduceContext introduceContext, PhpIntroduceFieldSettings settings) {
    // The reference uses self for static fields and $this otherwise; a null from the factory ends
    // in IllegalStateException.
    if (settings.isStatic()) {
      FieldReference reference =
              PhpPsiElementFactory.createFieldReferenceUsingSelf(introduceContext.getProject(), settings.getName());
      if (reference != null) {
        return reference;
      }
    }
    else {
      FieldReference reference =
              PhpPsiElementFactory.createFieldReferenceUsingThis(introduceContext.getProject(), settings.getName());
      if (reference != null) {
        return reference;
      }
    }
    throw new IllegalStateException();
  }

  @NotNull
  private static PsiElement getNewExpressionForOriginalElement(PhpIntroduceContext introduceContext, PhpIntroduceFieldSettings settings) {
    // handle physical element:
    if (introduceContext.isPhysical()) {
      // A whole-element selection is replaced by a plain field reference.
      PsiElement newExpressionForOccurrences = getNewExpressionForOccurrences(introduceContext, settings);
      if (newExpressionForOccurrences != null) {
        return newExpressionForOccurrences;
      }
    }
    else if (introduceContext.getPhysicalElement() instanceof BinaryExpression) {
      // For part of a binary expression, the field reference text is spliced into the expression
      // over the selected range.
      PhpPsiElement element = insertIntoBinaryExpression(((BinaryExpression)introduceContext.getPhysicalElement()),
                                                         introduceContext.getLogicalElementRange(), getFieldReferenceText(settings)
      );
      if (element != null) {
        return element;
      }
    }
    else if (introduceContext.getPhysicalElement().getNode().getElementType().equals(PhpElementTypes.STRING)) {
      // For part of a string, the embed setting chooses between placing the reference inside the
      // string and splitting the string into a concatenation.
      if (settings.isEmbedVariable()) {
        PhpPsiElement element = insertIntoStringByEmbeding(((StringLiteralExpression)introduceContext.getPhysicalElement()),
                                                           introduceContext.getLogicalElementRange(), getFieldReferenceText(settings));
        if (element != null) {
          return element;
        }
      }
      else {
        PhpPsiElement element = insertIntoStringByConcatenation((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                                                introduceContext.getLogicalElementRange(),
                                                                getFieldReferenceText(settings));
        if (element != null) {
          return element;
        }
      }
    }
    else if (introduceContext.getPhysicalElement().getNode().getElementType().equals(PhpElementTypes.HEREDOC)) {
      // For part of a heredoc, the reference text is inserted into the heredoc at the selected
      // range.
      PhpPsiElement element =
              insertIntoHeredoc((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                introduceContext.getLogicalElementRange(),
                                getFieldReferenceText(settings));
      if (element != null) {
        return element;
      }
    }
    else {
      assert false;
    }
    // Reached whenever the chosen insertion returned null.
    throw new IllegalStateException();
  }

  private static void putInitStatementInMethodBlock(@NotNull Method method,
                                                    @NotNull Statement initStatement,
                                                    @NotNull PhpIntroduceContext introduceContext,
                                                    @NotNull PhpIntroduceFieldSettings settings) {
    GroupStatement methodBlock = ((GroupStatement)PsiTreeUtil.getChildOfType(method, GroupStatement.class));
    // An empty block gets the statement right after its first child; otherwise it goes before the
    // first top-level statement holding a relevant occurrence, so the field is assigned before
    // that statement runs.
    if (methodBlock.getChildren().length == 0) {
      methodBlock.addAfter(initStatement, methodBlock.getFirstChild());
    }
    else {
      PsiElement anchor = findAnchorInMethodBlock(methodBlock, introduceContext, settings);
      if (anchor == null) {
        // No statement of this block holds an occurrence, e.g. for a constructor, so the
        // assignment goes at the start of the body.
        methodBlock.addAfter(initStatement, methodBlock.getFirstChild());
      }
      else {
        anchor.getParent().addBefore(initStatement, anchor);
      }
    }
  }

  @Nullable
  private static PsiElement findAnchorInMethodBlock(GroupStatement methodBlock,
                                                    PhpIntroduceContext introduceContext,
                                                    PhpIntroduceFieldSettings settings) {
    PsiElement[] occurrences;
    if (settings.isReplaceAllOccurrences()) {
      // When all occurrences are replaced, the selected element is checked together with them.
      occurrences = ArrayUtil.append(introduceContext.getOccurrences(), introduceContext.getPhysicalElement());
    }
    else {
      occurrences = new PsiElement[]{introduceContext.getPhysicalElement()};
    }
    // Children are scanned in order, so the earliest statement that contains an occurrence wins.
    for (PsiElement child : methodBlock.getChildren()) {
      for (PsiElement occurrence : occurrences) {
        if (PsiTreeUtil.isAncestor(child, occurrence, false)) {
          return child;
        }
      }
    }
    return null;
  }

  @Override
  protected void doRefactoring(PhpIntroduceContext introduceContext, PhpIntroduceFieldSettings settings) {
    // Runs the base handler's refactoring steps before any of this handler's edits.
    super.doRefactoring(introduceContext, settings);
    PsiElement expressionForOriginalElement = getNewExpressionForOriginalElement(introduceContext, settings);

    // insert new field declaration:
    PsiElement declarationAnchor = PhpRefactoringUtil.getFirstNotFieldChild(((PhpClass)introduceContext.getScope()));
    // Placed before the first non-field member, so the new declaration follows the existing
    // fields.
    declarationAnchor.getParent().addBefore(getFieldDeclaration(introduceContext, settings), declarationAnchor);

    // insert new field initialization
    if (!PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION.equals(settings.getInitPlace())) {
      Statement initStatement = getFieldInitialization(introduceContext, settings);
      // CURRENT_METHOD uses the context method; any other non-declaration place uses the
      // constructor.
      if (PhpIntroduceFieldSettings.InitPlace.CURRENT_METHOD.equals(settings.getInitPlace())) {
        Method currentMethod = ((Method)introduceContext.getContext());
        putInitStatementInMethodBlock(currentMethod, initStatement, introduceContext, settings);
      }
      else {
        PhpClass clazz = ((PhpClass)introduceContext.getScope());
        Method constructor = clazz.getConstructor();
        if (constructor == null) {
          PsiElement anchor = PhpRefactoringUtil.getFirstNotFieldChild(clazz);
          Method classEmptyConstructor = PhpPsiElementFactory.createClassEmptyConstructor(introduceContext.getProject());
          // The empty constructor goes at the same anchor, and the element returned by addBefore
          // is the one that receives the assignment.
          constructor = ((Method)anchor.getParent().addBefore(classEmptyConstructor, anchor));
        }
        putInitStatementInMethodBlock(constructor, initStatement, introduceContext, settings);
      }
    }

    // insert new field referenced:
    introduceContext.getPhysicalElement().replace(expressionForOriginalElement);

    if (settings.isReplaceAllOccurrences()) {
      PsiElement expressionForOccurrences;
      // A whole-element selection reuses the plain reference; otherwise the original replacement
      // may be a rewritten string or binary expression tied to the selection, so a fresh field
      // reference is made for the occurrences.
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
  }
}
