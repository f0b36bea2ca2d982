/*
 * Implements the PHP "extract variable" refactoring: it chooses the expression to extract, limits
 * it to a file, function, method or namespace scope, and gathers matching occurrences there.
 * doRefactoring then follows one of two paths. If the selected expression is a statement directly
 * inside a block, that statement is replaced by the assignment. Otherwise the replacement
 * expression is built first, findAnchor swaps it into the tree while locating the statement to
 * insert before, the assignment is inserted there, and only then are the other occurrences
 * replaced. The in-place flow uses anonymous settings that pick a suggested name on first use.
 */
package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;
import com.jetbrains.php.refactoring.introduce.PhpBaseInplaceIntroducer;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.lang.ASTNode;

public class PhpIntroduceVariableHandler extends PhpIntroduceBaseHandler<PhpIntroduceVariableSettings, PhpIntroduceVariablePresenter> {
  protected static final Logger LOG = Logger.getInstance(PhpIntroduceVariableHandler.class);

  /**
   * Builds the assignment by parsing plain text: name "total" with declaration text "$a + $b"
   * produces "$total=$a + $b;\n", which the factory turns into a Statement.
   */
  @NotNull
  public static Statement getVariableDeclaration(PhpIntroduceContext introduceContext,
                                                 PhpIntroduceVariableSettings settings,
                                                 String elementDeclarationText) {
    Statement statement = PhpPsiElementFactory
      .createStatement(introduceContext.getProject(), "$" + settings.getName() + "=" + elementDeclarationText + ";\n");
    return statement;
  }

  /**
   * Returns a freshly created Variable PSI element for the chosen name; it is used wherever a
   * whole expression is swapped for the variable.
   */
  @SuppressWarnings("ConstantConditions")
  @NotNull
  private static PsiElement getNewExpressionForOccurrences(PhpIntroduceContext introduceContext,
                                                           PhpIntroduceVariableSettings settings) {

    Variable variable = PhpPsiElementFactory.createVariable(introduceContext.getProject(), settings.getName(), true);
    return variable;
  }

  /**
   * Builds the element that takes the place of the selection. A physical context, or a
   * NewExpression, is replaced by the bare variable. Otherwise the selection is a sub-range of a
   * binary expression, string or heredoc, and the enclosing element is rebuilt with "$name"
   * spliced in at the logical range. For plain strings the splice embeds or concatenates depending
   * on settings.isEmbedVariable(). No other element types are expected here.
   */
  @SuppressWarnings("ConstantConditions")
  @NotNull
  public static PsiElement getNewExpressionForOriginalElement(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    // A physical context means the selection is itself a complete PSI element, so no rebuilding of
    // a surrounding element is needed.
    if (introduceContext.isPhysical() || introduceContext.getPhysicalElement() instanceof NewExpression) {
      return getNewExpressionForOccurrences(introduceContext, settings);
    }

    if (introduceContext.getPhysicalElement() instanceof BinaryExpression) {
      PhpPsiElement element = insertIntoBinaryExpression((BinaryExpression)introduceContext.getPhysicalElement(), introduceContext.getLogicalElementRange(), "$" + settings.getName());

      return element;
    }

    if (PhpPsiUtil.isOfType(introduceContext.getPhysicalElement(), PhpElementTypes.STRING)) {
      if (settings.isEmbedVariable()) {
        PhpPsiElement element = insertIntoStringByEmbeding((StringLiteralExpression)introduceContext.getPhysicalElement(), introduceContext.getLogicalElementRange(), "$" + settings.getName());

        return element;

      } else {
        PhpPsiElement element = insertIntoStringByConcatenation((StringLiteralExpression)introduceContext.getPhysicalElement(), introduceContext.getLogicalElementRange(),
                                          "$" + settings.getName());

        return element;
      }
    } else if (PhpPsiUtil.isOfType(introduceContext.getPhysicalElement(), PhpElementTypes.HEREDOC)) {
      PhpPsiElement element = insertIntoHeredoc((StringLiteralExpression)introduceContext.getPhysicalElement(), introduceContext.getLogicalElementRange(), "$" + settings.getName());

      return element;
    }
    assert false;

    return null;
  }

  /**
   * Walks upward from the element, the element itself included, and returns the first Statement
   * that is neither an ElseIf nor an Include; ElseIf and Include nodes are stepped over so the
   * search continues to an enclosing statement. Returns null when the root is reached without a
   * match.
   */
  @Nullable
  private static Statement getParentStatement(@NotNull PsiElement element) {
    for (PsiElement curElement = element; curElement != null; curElement = curElement.getParent()) {
      if (curElement instanceof Statement &&
               !(curElement instanceof ElseIf) && !(curElement instanceof Include)) {
        return (Statement)curElement;
      }
    }

    return null;
  }

  /**
   * Returns the node to overwrite wholesale with the assignment, or null when insertion before an
   * anchor is needed. This applies only to a physical, single-occurrence extraction whose element
   * is itself a statement in a block. Example: for "foo();" in a function body, the call's parent
   * is a STATEMENT whose parent is a group statement, so that STATEMENT is returned and becomes
   * "$x=foo();".
   */
  @Nullable
  private static PsiElement isDeleteSelf(@NotNull PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    PsiElement anchor = null;
    if (!introduceContext.isPhysical() || settings.isReplaceAllOccurrences()) {
      return anchor;
    }
    anchor = introduceContext.getPhysicalElement();
    PsiElement parent = anchor.getParent();
    IElementType parentNodeType = PsiUtilCore.getElementType(parent);
    IElementType grandParentNodeType = parent == null ? null : PsiUtilCore.getElementType(parent.getParent());
    // The element's own parent being a group statement selects the element itself; a STATEMENT
    // parent inside a group selects the STATEMENT, so that the trailing ';' is replaced too.
    return PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentNodeType)
           ? anchor
           : PhpElementTypes.STATEMENT == parentNodeType && PhpElementTypes.ANY_GROUP_STATEMENT.contains(grandParentNodeType)
             ? parent : null;
  }

  @Override
  @SuppressWarnings("ConstantConditions")
  @NotNull
  protected List<PsiElement> collectIntroducibleElements(PhpIntroduceContext context) {
    // When the caret is inside the right-hand side of an assignment that the extract-method
    // handler can extract, that expression is the only candidate and the base-class collection is
    // skipped.
    int offset = context.getEditor().getCaretModel().getOffset();
    PhpExpression expression = PhpExtractMethodHandler.getExtractableExpressionFromAssignmentRHS(offset, context.getPhysicalElement());
    if (expression != null) {
      return Collections.singletonList(expression);
    }

    return super.collectIntroducibleElements(context);
  }

  /**
   * Does nothing unless replace-all is on. In a physical context the expression for the original
   * element is already a plain variable and is reused for every occurrence. Otherwise it is a
   * rebuilt string or binary expression, so a separate variable element is created for the
   * occurrences.
   */
  public static void replaceOccurrences(PhpIntroduceContext introduceContext,
                                        PhpIntroduceVariableSettings settings,
                                        PsiElement expressionForOriginalElement) {
    if (settings.isReplaceAllOccurrences()) {
      final PsiElement expressionForOccurrences;
      if (introduceContext.isPhysical()) {
        expressionForOccurrences = expressionForOriginalElement;
      } else {
        expressionForOccurrences = getNewExpressionForOccurrences(introduceContext, settings);
      }

      for (PsiElement occurrence : introduceContext.getOccurrences()) {
        occurrence.replace(expressionForOccurrences);
      }
    }
  }

  @Override
  @Nls
  public String getRefactoringName() {
    return PhpBundle.message("refactoring.extract.variable.name");
  }

  @Override
  protected String getFeatureId() {
    return "refactoring.introduceVariable";
  }

  /**
   * Scope is the nearest enclosing class, file, function, method or namespace. A class result is
   * turned into null, which isSupportedScope then rejects.
   */
  @Override
  @Nullable
  protected PsiElement findScope(@NotNull PsiElement element) {
    PsiNamedElement scope = PsiTreeUtil.getParentOfType(element, PhpClass.class, PhpFile.class, Function.class, Method.class, PhpNamespace.class);
    if (scope instanceof PhpClass) {
      // a class body is not a scope for a local variable
      return null;
    }
    return scope;
  }

  @Override
  protected boolean isSupportedExpression(@NotNull PsiElement expression) {
    // Hash array element nodes are refused as extraction targets.
    return !PhpPsiUtil.isOfType(expression, PhpElementTypes.HASH_ARRAY_ELEMENT);
  }

  @Override
  protected boolean isSupportedScope(@Nullable PsiElement scope, @NotNull PsiElement expression) {
    // Only the null scope, produced by findScope for class bodies, is rejected.
    return scope != null;
  }

  @Override
  protected boolean isSupportedContext(@NotNull PsiElement context,
                                       @NotNull PsiElement logicalExpression,
                                       @NotNull PsiElement physicalExpression) {
    // A Parameter context is refused. A Constant context is accepted only when it is a define()
    // call. Any other context is allowed unless the expression lies inside a PHP attribute.
    if (context instanceof Parameter) {
      return false;
    }
    if (context instanceof Constant) {
      return context instanceof PhpDefine;
    }

    return PhpPsiUtil.getParentByCondition(physicalExpression, PhpAttribute.class::isInstance) == null;
  }

  @Override
  protected MultiMap<PsiElement, PsiElement> getOccurrences(@NotNull final PsiElement scope,
                                                            @NotNull final PsiElement sample,
                                                            boolean isPhysical,
                                                            @NotNull final PsiElement sampleContext,
                                                            @NotNull final TextRange elementRange,
                                                            @NotNull PhpIntroduceContext introduceContext) {
    // Returning false from processContext makes the collector ignore matches inside nested
    // classes, functions and field initializers. In PHP a local variable from the enclosing scope
    // is not visible in those places.
    OccurrencesCollector collector = new OccurrencesCollector(scope, sample, isPhysical, sampleContext, elementRange) {
      @Override
      protected boolean processContext(PsiElement element) {
        if (element instanceof PhpClass || element instanceof Function || element instanceof Field) {
          // skip occurrences inside classes, functions and field initializers
          return false;
        }
        return true;
      }
    };

    return collector.getOccurrences();
  }

  @Override
  @NotNull
  protected PhpIntroduceVariablePresenter getPresenter(PhpIntroduceContext introduceContext) {
    // Each call creates a new dialog and wires it to a presenter that holds this handler and the
    // context.
    final PhpIntroduceVariableDialog dialog = new PhpIntroduceVariableDialog(introduceContext.getProject());
    return new PhpIntroduceVariablePresenter(dialog, this, introduceContext);
  }

  /**
   * Finds the statement that the assignment is inserted before. As a side effect, replaceAnchor
   * replaces the original element with expressionForOriginalElement. With replace-all, the search
   * starts from the common parent of every occurrence and the physical element, and
   * findCommonParent must return non-null. Returns null when no statement is found; doRefactoring
   * then shows an error and nothing has been replaced.
   */
  @Nullable
  public static PsiElement findAnchor(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings, PsiElement expressionForOriginalElement) {
    final Statement commonStatement;
    if (settings.isReplaceAllOccurrences()) {
      PsiElement[] introducedExpressions = ArrayUtil.append(introduceContext.getOccurrences(), introduceContext.getPhysicalElement());
      commonStatement = getParentStatement(Objects.requireNonNull(PsiTreeUtil.findCommonParent(introducedExpressions)));
    } else {
      commonStatement = getParentStatement(introduceContext.getPhysicalElement());
    }

    PhpPsiElement anchor;
    // When the common statement is a block, its direct children are scanned in order. The first
    // child containing any introduced expression becomes the anchor. Example: with uses in the
    // second and fourth statements of a function body, the second statement is chosen, so the
    // variable is assigned just before its first use.
    if (commonStatement instanceof GroupStatement) {
      PsiElement[] introducedExpressions = ArrayUtil.append(introduceContext.getOccurrences(), introduceContext.getPhysicalElement());
      anchorLoop:
      for (anchor = commonStatement.getFirstPsiChild(); anchor != null; anchor = anchor.getNextPsiSibling()) {
        for (PsiElement curExpression : introducedExpressions) {
          if (PsiTreeUtil.isAncestor(anchor, curExpression, false)) {
            break anchorLoop;
          }
        }
      }
    } else {
      anchor =  commonStatement;
    }
    return anchor != null ? replaceAnchor(introduceContext, expressionForOriginalElement, anchor) : null;
  }

  @Override
  @Nullable
  public PhpIntroduceResult doRefactoring(@NotNull PhpIntroduceContext introduceContext, @NotNull PhpIntroduceVariableSettings settings) {
    // The base class runs its part first; the tree edits below depend on the context and settings
    // it was given.
    super.doRefactoring(introduceContext, settings);

    // an expression that stands as its own statement is replaced by the assignment itself
    PsiElement deleteSelf = isDeleteSelf(introduceContext, settings);
    Statement assignStatement = getVariableDeclaration(introduceContext, settings, introduceContext.getElementDeclarationText());
    if (deleteSelf != null) {
      return new PhpIntroduceResult(deleteSelf.replace(assignStatement), null, null);
    } else {
      // The replacement expression must exist before findAnchor runs, because findAnchor installs
      // it in place of the original element.
      PsiElement expressionForOriginalElement = getNewExpressionForOriginalElement(introduceContext, settings);
      PsiElement anchor = findAnchor(introduceContext, settings, expressionForOriginalElement);
      if (anchor != null) {
        // The assignment is inserted before the anchor before the remaining occurrences are
        // rewritten; at that point the original element has already been replaced.
        Statement insertedStatement = PhpCodeEditUtil.putStatementBefore(anchor, assignStatement);

        // update occurrences
        replaceOccurrences(introduceContext, settings, expressionForOriginalElement);

        return new PhpIntroduceResult(insertedStatement, null, null);
      } else {
        // Reached when no anchor statement exists; the source is left unchanged.
        showErrorHint(introduceContext.getProject(), introduceContext.getEditor(),
                      PhpBundle.message("refactoring.common.not.supported.expression.in.scope", getRefactoringName()));
        return null;
      }
    }
  }

  /**
   * Replaces the original element with the new expression and returns the anchor to insert before.
   * If the anchor was the original element itself, the old node is gone after the replace, so the
   * element returned by replace is used as the anchor instead.
   */
  private static PsiElement replaceAnchor(PhpIntroduceContext introduceContext, PsiElement expressionForOriginalElement, PsiElement anchor) {
    final PsiElement physicalElement = introduceContext.getPhysicalElement();
    if ((anchor == physicalElement)) {
      anchor = physicalElement.replace(expressionForOriginalElement);
    } else {
      physicalElement.replace(expressionForOriginalElement);
    }
    return anchor;
  }

  @Override
  protected boolean canPerformInplaceIntroduce(@NotNull PhpIntroduceContext context) {
    // In-place mode is refused whenever embedding the variable into a string is allowed for this
    // context; the in-place settings below never embed.
    return !PhpRefactoringUtil.isEmbedVariableAllowed(context);
  }

  @Override
  @NotNull
  protected PhpBaseInplaceIntroducer<? extends PhpNamedElement, PhpIntroduceVariableSettings> getInplaceIntroducer(
    @NotNull PhpIntroduceContext context,
    @NotNull PhpIntroduceVariableSettings settings) {
    return new PhpVariableInplaceIntroducer(this, context, settings);
  }

  @Override
  @NotNull
  protected PhpIntroduceVariableSettings getInplaceIntroduceSettings(@NotNull PhpIntroduceContext introduceContext,
                                                                     final boolean replaceAll) {
    // Settings for in-place mode: replace-all is fixed by the caller's flag, embedding is always
    // off, and the name is chosen lazily.
    return new PhpIntroduceVariableSettings() {
      @Override
      public boolean isReplaceAllOccurrences() {
        return replaceAll;
      }

      @Override
      public boolean isEmbedVariable() {
        return false;
      }

      // Cached variable name; it is null until the first getName call.
      private String myName;

      @Override
      public String getName() {
        // Suggestions are computed on the first call and kept for later calls. "x" is the fallback
        // when the provider suggests no names.
        if (myName == null) {
          // The suggestion provider is given the declarations found by getOccupiedElements for the
          // physical element.
          String[] names = new PhpIntroduceVariableNameSuggestionProvider(introduceContext, getOccupiedElements(introduceContext)).getSuggestedNames();
          myName = names.length > 0 ? names[0] : "x";
        }
        return myName;
      }
    };
  }

  @NotNull
  public static Set<? extends PhpNamedElement> getOccupiedElements(@NotNull PhpIntroduceContext context) {
    // Collects the named declarations reachable from the physical element by delegating to
    // VariableImpl.collectDeclarations.
    return VariableImpl.collectDeclarations(context.getPhysicalElement(), true, null);
  }


  /**
   * Returns the AST element type of a possibly null element. A null element, or an element without
   * an AST node, gives null instead of throwing.
   */
  @Nullable
  public static IElementType getElementType(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }
    final ASTNode node = element.getNode();
    return node == null ? null : node.getElementType();
  }
}
