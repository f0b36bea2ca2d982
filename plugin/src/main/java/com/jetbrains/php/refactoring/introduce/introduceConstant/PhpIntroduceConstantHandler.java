/*
 * Implements the PHP Introduce Constant refactoring on top of the shared introduce handler. It
 * checks a selection against the scope it would land in, collects matching occurrences and
 * rewrites the code. findIntroduceContext turns the editor selection into a PhpIntroduceContext,
 * which carries the scope, the logical and physical elements and the occurrences used by every
 * later step. doRefactoring builds the declaration and the replacement expression, finds an
 * anchor, replaces the selection, inserts the declaration before the anchor and optionally
 * rewrites each occurrence, returning the element that took the selection's place. The in-place
 * flow goes through PhpConstantInplaceIntroduceFacade, and the dialog flow through
 * PhpIntroduceConstantPresenter.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.inplace.PhpConstantInplaceIntroduceFacade;
import com.jetbrains.php.refactoring.introduce.inplace.PhpInplaceIntroduceFacade;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements functionality for a "Introduce Constant" refactoring.
 * By default PhpIntroduceConstantHandler uses {@link PhpIntroduceConstantPresenter} as a dialog implementation.
 */
public class PhpIntroduceConstantHandler
  extends PhpIntroduceBaseHandler<PhpIntroduceConstantSettings, PhpIntroduceConstantPresenter> {

  /**
   * Builds the declaration text for the new constant: a file or namespace scope gets a top-level declaration,
   * and a class gets a class constant.
   */
  @NotNull
  public static PsiElement getConstantDeclaration(final PhpIntroduceContext introduceContext, final PhpIntroduceConstantSettings settings) {
    PsiElement constantDeclaration;
    // A namespace gets the same top-level define or const form as a file. Only a class scope
    // reaches the class-constant builder, which also applies the chosen access.
    if (introduceContext.getScope() instanceof PhpFile || introduceContext.getScope() instanceof PhpNamespace) {
      constantDeclaration = getFileConstantDeclaration(introduceContext, settings.isDefineSyntax(), settings.getName());
      return constantDeclaration;
    }

    constantDeclaration = getClassConstantDeclaration(introduceContext, settings.getAccess(), settings.getName());
    return constantDeclaration;
  }

  @NotNull
  public static PsiElement getFileConstantDeclaration(PhpIntroduceContext introduceContext,
                                                      final boolean isDefineSyntax,
                                                      String name) {
    final StringBuilder assignBuilder = new StringBuilder();
    // Example with name FOO and expression 'x': define form gives "define('FOO','x');" and const
    // form gives "const FOO='x';" followed by a newline. The name goes inside a quoted string for
    // define but bare for const.
    if (isDefineSyntax) {
      assignBuilder.append("define('").append(name).append("',").append(introduceContext.getLogicalElement().getText()).append(");");
    }
    else {
      assignBuilder.append("const ").append(name).append("=").append(introduceContext.getLogicalElement().getText()).append(";\n");
    }
    final Statement statement = PhpPsiElementFactory.createStatement(introduceContext.getProject(), assignBuilder.toString());
    return statement;
  }

  public static PsiElement getClassConstantDeclaration(PhpIntroduceContext introduceContext, PhpModifier.Access access, String name) {
    final StringBuilder assignBuilder = new StringBuilder();

    assignBuilder.append("class A{");
    // A null access adds no modifier. For example, FOO with value 1 parses "class A{ const
    // FOO=1;\n}".
    if (access != null) {
      assignBuilder.append(access.toString());
    }
    assignBuilder.append(" const ").append(name).append("=").append(introduceContext.getLogicalElement().getText()).append(";\n}");

    // The text is parsed inside a throwaway class, and only its CLASS_CONSTANTS element is
    // returned.
    return PhpPsiElementFactory.createFromText(introduceContext.getProject(), PhpElementTypes.CLASS_CONSTANTS, assignBuilder.toString());
  }

  @NotNull
  private static PsiElement getNewExpressionForOccurrences(final PhpIntroduceContext introduceContext,
                                                           PhpIntroduceConstantSettings settings) {
    final PsiElement scope = introduceContext.getScope();
    PsiElement result;
    // File and namespace scopes reference the constant by its bare name. A class scope uses
    // self::NAME.
    if (scope instanceof PhpFile || scope instanceof PhpNamespace) {
      result = PhpPsiElementFactory.createConstantReference(introduceContext.getProject(), settings.getName());
      return result;
    }

    result = PhpPsiElementFactory.createClassConstantReferenceUsingSelf(introduceContext.getProject(), settings.getName());
    return result;
  }

  @NotNull
  private static PsiElement getNewExpressionForOriginalElement(PhpIntroduceContext introduceContext,
                                                               PhpIntroduceConstantSettings settings) {
    // A selection covering the whole element is replaced by the same reference later used for
    // occurrences.
    if (introduceContext.isPhysical()) {
      return getNewExpressionForOccurrences(introduceContext, settings);
    }

    // A partial selection inside a binary expression is rebuilt with the name in place of the
    // logical range. In a class scope the name is prefixed with self::.
    if (introduceContext.getPhysicalElement() instanceof BinaryExpression) {
      PhpPsiElement result;

      if (introduceContext.getScope() instanceof PhpClass) {
        result = insertIntoBinaryExpression((BinaryExpression)introduceContext.getPhysicalElement(),
                                                    introduceContext.getLogicalElementRange(),
                                                    "self::" + settings.getName());
        return result;
      }

      result = insertIntoBinaryExpression((BinaryExpression)introduceContext.getPhysicalElement(),
                                                  introduceContext.getLogicalElementRange(),
                                                  settings.getName());
      return result;
    }

    // A partial selection inside a string literal is rebuilt by concatenation, using the same
    // self:: rule.
    if (introduceContext.getPhysicalElement().getNode().getElementType().equals(PhpElementTypes.STRING)) {
      PhpPsiElement result;
      if (introduceContext.getScope() instanceof PhpClass) {
        result = insertIntoStringByConcatenation((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                                         introduceContext.getLogicalElementRange(),
                                                         "self::" + settings.getName());
        return result;
      }

      result = insertIntoStringByConcatenation((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                                       introduceContext.getLogicalElementRange(),
                                                       settings.getName());
      return result;
    }

    // Any other container type is unexpected. The assert message describes the element and the
    // selected range.
    assert (false) : createErrorMessage(introduceContext);
    return null;
  }

  @NotNull
  private static String createErrorMessage(@NotNull PhpIntroduceContext introduceContext) {
    StringBuilder errorMessageBuilder = new StringBuilder("Unexpected element to introduce was found '");
    errorMessageBuilder.append(introduceContext.getPhysicalElement().getText()).append("' : (");
    TextRange logicalElementRange = introduceContext.getLogicalElementRange();
    // The logical range is reported relative to the physical element's start. Example: element at
    // offset 100 and range 104 to 109 gives "(4, 9)".
    final int relativePosition = introduceContext.getPhysicalElement().getTextRange().getStartOffset();
    errorMessageBuilder.append(logicalElementRange.getStartOffset() - relativePosition).append(", ");
    errorMessageBuilder.append(logicalElementRange.getEndOffset() - relativePosition).append(")");

    return errorMessageBuilder.toString();
  }

  @NotNull
  private static PsiElement findAnchor(final PhpIntroduceContext introduceContext, PhpIntroduceConstantSettings settings) {
    PsiElement anchor = null;
    final PsiElement scope = introduceContext.getScope();
    // Files and namespaces place the declaration after their leading constants and use lists.
    // Classes use the field-declaration anchor from PhpRefactoringUtil.
    if (scope instanceof PhpFile) {
      anchor = getFirstNotConstantChild((PhpFile)scope);
    }
    else if (scope instanceof PhpClass) {
      anchor = PhpRefactoringUtil.findFieldDeclarationAnchor(((PhpClass)scope));
    }
    else if (scope instanceof PhpNamespace) {
      anchor = getFirstNotConstantChild((PhpNamespace)scope);
    }

    assert anchor != null;

    return anchor;
  }

  @NotNull
  private static PsiElement getFirstNotConstantChild(@NotNull PhpFile file) {
    // The file's first PSI child is the statement group searched for the anchor.
    PhpPsiElement groupStatement = file.getFirstPsiChild();
    assert groupStatement != null;

    return getFirstNotConstantChild(groupStatement);
  }

  @NotNull
  private static PsiElement getFirstNotConstantChild(@NotNull PhpNamespace namespace) {
    // For a namespace, its statement group is searched.
    PhpPsiElement groupStatement = namespace.getStatements();
    assert groupStatement != null;

    return getFirstNotConstantChild(groupStatement);
  }

  @NotNull
  private static PsiElement getFirstNotConstantChild(@NotNull PhpPsiElement groupStatement) {
    PhpPsiElement candidate = groupStatement.getFirstPsiChild(); assert candidate != null;
    // The walk starts at the next PHP element after the group's first child, not at the first
    // child itself.
    candidate = PhpWorkaroundUtil.findNextPhpPsiElement(candidate); assert candidate != null;

    PhpPsiElement prevCandidate = null;
    // Constant declarations and use lists at the top are passed over. Example: "use A; const X=1;
    // function f(){}" stops at f.
    while (candidate != null && (PhpElementTypes.CONSTANTS == candidate.getNode().getElementType() || candidate instanceof PhpUseList)) {
      prevCandidate = candidate;
      candidate = PhpWorkaroundUtil.getNextPsiSibling(candidate);
    }

    // If nothing but constants and use lists follows, the last one passed becomes the anchor.
    if (candidate == null) {
      PhpPsiElement element = prevCandidate;
      return element;
    }

    // If the first other element is documented, its doc comment becomes the anchor, so the new
    // declaration lands above the comment and does not separate the comment from the element.
    if (candidate instanceof PhpNamedElement) {
      final PhpDocComment docComment = ((PhpNamedElement)candidate).getDocComment();
      if (docComment != null) {
        return docComment;
      }
    }

    PhpPsiElement element = candidate;
    return element;
  }

  /**
   * An instance method that hands its arguments unchanged to the static class-constant builder.
   */
  public PsiElement createClassConstantDeclaration(PhpIntroduceContext introduceContext, PhpModifier.Access access, String name) {
    return getClassConstantDeclaration(introduceContext, access, name);
  }

  /**
   * An instance method that hands its arguments unchanged to the static file-constant builder.
   */
  public PsiElement createFileConstantDeclaration(PhpIntroduceContext introduceContext, boolean isDefineSyntax, String name) {
    return getFileConstantDeclaration(introduceContext, isDefineSyntax, name);
  }

  /** The context of the expression the editor's selection covers. */
  @NotNull
  public PhpIntroduceContext findIntroduceContext(@NotNull Editor editor, @NotNull PsiFile file) throws RefactoringErrorException {
    // The context is resolved from the selection's start and end offsets. If no expression is
    // found there, a RefactoringErrorException is thrown with the "no expression selected"
    // message.
    PhpIntroduceContext context = findIntroduceContextBySelection(editor, file, editor.getSelectionModel().getSelectionStart(),
                                                                  editor.getSelectionModel().getSelectionEnd());
    if (context == null) throw new RefactoringErrorException(PhpBundle.message("refactoring.extract.base.handler.no.expression.selected"));
    return context;
  }

  @Override
  @NotNull
  protected PhpIntroduceConstantPresenter getPresenter(final PhpIntroduceContext introduceContext) {
    PhpIntroduceConstantPresenter result = new PhpIntroduceConstantPresenter(new PhpIntroduceConstantDialog(introduceContext.getProject()), this,
                                                            introduceContext);
    return result;
  }

  @Override
  public String getRefactoringName() {
    return PhpBundle.message("refactoring.extract.constant.name");
  }

  @Override
  protected String getFeatureId() {
    return "refactoring.introduceConstant";
  }

  @Override
  @Nullable
  protected PsiElement findScope(@NotNull PsiElement element) {
    PsiElement scope;
    // The nearest enclosing namespace, class, file, function or method is taken.
    scope = PsiTreeUtil.getParentOfType(element, PhpNamespace.class, PhpClass.class, PhpFile.class, Function.class, Method.class);

    if (scope instanceof Method) { //can't declare const in a method body, use enclosing class instead
      return PsiTreeUtil.getParentOfType(scope, PhpClass.class);
    }

    if (scope instanceof Function) { //can't declare const in a non-class function, use enclosing file or namespace instead
      return PsiTreeUtil.getParentOfType(scope, PhpFile.class, PhpNamespace.class);
    }

    // A namespace, class or file is used as is. The result is null when nothing matches, or when a
    // method or function has no suitable container.
    return scope;
  }

  @Override
  protected boolean isSupportedExpression(@NotNull PsiElement expression) {
    PsiElement parent = expression.getParent();
    // Type names in implements or extends lists cannot become constants.
    if (parent instanceof ImplementsList || parent instanceof ExtendsList) {
      return false;
    }

    // This finds the nearest container directly, without remapping as findScope does. An
    // expression inside a method or function therefore takes the last branch, and the class or
    // namespace check comes later in isSupportedScope.
    final PsiElement scope =
      PsiTreeUtil.getParentOfType(expression, PhpNamespace.class, PhpClass.class, PhpFile.class, Function.class, Method.class);
    if (scope instanceof PhpClass || scope instanceof PhpNamespace) { //inside a class or namespace only constant values are allowed
      return PhpCodeValidationUtil.isAllowedAsConstantValue(expression);
    }

    // Outside classes and namespaces, scalar expressions are accepted, as are values valid as
    // constant values.
    return PhpRefactoringUtil.isScalarExpressions(expression) || PhpCodeValidationUtil.isAllowedAsConstantValue(expression);
  }

  @Override
  protected boolean isSupportedScope(@NotNull PsiElement scope, @NotNull PsiElement expression) {
    // File scope accepts any expression. Classes and namespaces require a value valid as a
    // constant.
    if (!(scope instanceof PhpClass || scope instanceof PhpNamespace)) {
      return true;
    }

    return PhpCodeValidationUtil.isAllowedAsConstantValue(expression);
  }

  @Override
  protected boolean isSupportedContext(@NotNull PsiElement context,
                                       @NotNull PsiElement logicalExpression,
                                       @NotNull PsiElement physicalExpression) {
    // The two elements differ when only part of the physical element is selected.
    final boolean isPhysical = logicalExpression == physicalExpression;

    // Parameter contexts are always refused.
    if (context instanceof Parameter) { 
      return false;
    }
    else if (!isPhysical) {
      if (context instanceof Field) {
          return false;
      }
      else if (PhpPsiUtil.isOfType(physicalExpression, PhpElementTypes.HEREDOC)) {
        return false;
      }
    }

    return true;
  }

  @Override
  protected MultiMap<PsiElement, PsiElement> getOccurrences(@NotNull final PsiElement scope,
                                                            @NotNull final PsiElement sample,
                                                            final boolean isPhysical,
                                                            @NotNull PsiElement sampleContext,
                                                            @NotNull TextRange elementRange,
                                                            @NotNull PhpIntroduceContext introduceContext) {
    // inClass is set from the scope before contexts are processed. Class scopes reject functions
    // and nested classes as contexts. Other scopes toggle skip on classes, methods and functions,
    // and reject fields.
    final OccurrencesCollector collector = new OccurrencesCollector(scope, sample, isPhysical, sampleContext, elementRange) {
      private boolean inClass = false;

      protected void init() {
        if (myScope instanceof PhpClass) {
          inClass = true;
        }
      }

      protected boolean processContext(PsiElement element) {
        if (inClass) {
          if (PhpRefactoringUtil.isFunction(element)) { //can't declare const in a method body
            return false;
          }
          else if (element instanceof PhpClass) {
            return false;
          }
        }
        else {
          if (element instanceof PhpClass) { //occurrences inside classes are skipped
            skip = true;
          }
          else if (element instanceof Field) {
            return false;
          }
          else if (element instanceof Method) {
            skip = true;
          }
          else if (element instanceof Function) {
            skip = false;
          }
        }

        return true;
      }
    };
    // The collector's result is a multimap from PSI elements to occurrences.
    return collector.getOccurrences();
  }

  @Override
  protected PsiElement doRefactoring(PhpIntroduceContext introduceContext, PhpIntroduceConstantSettings settings) {
    // The declaration, replacement and anchor are all computed before the tree is changed.
    super.doRefactoring(introduceContext, settings);
    PsiElement assignStatement = getConstantDeclaration(introduceContext, settings);
    PsiElement expressionForOriginalElement = getNewExpressionForOriginalElement(introduceContext, settings);

    PsiElement anchor = findAnchor(introduceContext, settings);
    // The return value is the element now standing where the selection was.
    PsiElement result = introduceContext.getPhysicalElement().replace(expressionForOriginalElement);

    anchor.getParent().addBefore(assignStatement, anchor);
    if (settings.isReplaceAllOccurrences()) {
      PsiElement expressionForOccurrences;
      // A whole-element replacement is already the plain reference, so it is reused. After a
      // partial replacement a fresh reference is built for the occurrences.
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

  @Override
  @Nullable
  protected PhpInplaceIntroduceFacade<PhpIntroduceConstantSettings> getInplaceIntroducer(@NotNull PhpIntroduceContext context) {
    // The in-place flow always uses the constant-specific facade, created with this context.
    return new PhpConstantInplaceIntroduceFacade(context);
  }
}
