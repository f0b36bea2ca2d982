/*
 * Ranks PHP completion items, and filters them in smart completion, by how well each fits the type
 * and name that the caret position expects. addPhpSorting extends the platform's default sorter
 * with fixed weighers for the opening tag, `this`, magic names and deprecated or internal
 * elements. It then derives a PhpReceiver (expected type and name) from the surrounding PSI
 * through getReceiver and adds type and name weighers for it. wrapResult returns a wrapper that
 * either forwards items unchanged or, for SMART completion, drops items whose type does not fit
 * the receiver type. That receiver is cached in the ProcessingContext, and getType supplies item
 * types to both the type weigher and the filter.
 */
package com.jetbrains.php.completion;

import com.google.common.collect.ImmutableMap;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.codeInsight.lookup.WeighingContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocExpectedExceptionTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocThrowsTag;
import com.jetbrains.php.lang.inspections.type.PhpStrictTypeCheckingInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCompletionSorting {
  private PhpCompletionSorting() {
  }

  private static final Condition<PsiElement> EXCEPTION_POSITION =
    Conditions.or(Catch.INSTANCEOF, Conditions.or(PhpDocThrowsTag.INSTANCEOF, PhpDocExpectedExceptionTag.INSTANCEOF));
  private static final Condition<PsiElement> RETURN_OR_YIELD =
    Conditions.or(PhpReturn.INSTANCEOF, PhpYield.INSTANCEOF);
  /**
   * Expected type of a foreach source expression: an array or anything Traversable.
   */
  private static final PhpType ARRAY_TRAVERSABLE_TYPE = new PhpType().add(PhpType.ARRAY).add("\\Traversable");
  private static final PhpType INT_FLOAT_TYPE = new PhpType().add(PhpType.INT).add(PhpType.FLOAT);
  /**
   * Used for yield: the function's declared type is narrowed to its Generator entries and then
   * unpluralized to the element type.
   */
  private static final PhpType GENERATOR_TYPE = new PhpType().add("\\Generator");
  /**
   * Expected right-hand type for each compound assignment operator: `.=` expects string, `%=` and
   * the bitwise and shift forms expect int, the other arithmetic forms int or float. An operator
   * missing here makes get return null, so the receiver has no type and no type weigher is added.
   */
  private static final Map<IElementType, PhpType> ASSIGNMENT_OPERATION_TYPE_TO_PHP_TYPE = ImmutableMap.<IElementType, PhpType>builder()
    .put(PhpTokenTypes.opCONCAT_ASGN, PhpType.STRING)
    .put(PhpTokenTypes.opPLUS_ASGN, INT_FLOAT_TYPE)
    .put(PhpTokenTypes.opMINUS_ASGN, INT_FLOAT_TYPE)
    .put(PhpTokenTypes.opMUL_ASGN, INT_FLOAT_TYPE)
    .put(PhpTokenTypes.opDIV_ASGN, INT_FLOAT_TYPE)
    .put(PhpTokenTypes.opREM_ASGN, PhpType.INT)
    .put(PhpTokenTypes.opEXP_ASGN, INT_FLOAT_TYPE)
    .put(PhpTokenTypes.opBIT_AND_ASGN, PhpType.INT)
    .put(PhpTokenTypes.opBIT_OR_ASGN, PhpType.INT)
    .put(PhpTokenTypes.opBIT_XOR_ASGN, PhpType.INT)
    .put(PhpTokenTypes.opSHIFT_LEFT_ASGN, PhpType.INT)
    .put(PhpTokenTypes.opSHIFT_RIGHT_ASGN, PhpType.INT)
    .build();

  /**
   * Each weighAfter anchors on the name of an earlier weigher ("phpThis" and "phpDispreferMagic"
   * exist only after the previous line ran), so these calls must stay in this order. Boolean
   * weighers sort false before true, so items that return false are preferred.
   */
  @NotNull
  public static CompletionResultSet addPhpSorting(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    CompletionSorter sorter = CompletionSorter.defaultSorter(parameters, result.getPrefixMatcher());
    sorter = sorter.weighAfter("templates", PHP_OPENING_TAG_WEIGHER);
    sorter = sorter.weighAfter("stats", THIS_WEIGHER);
    sorter = sorter.weighAfter("phpThis", DISPREFER_MAGIC_WEIGHER);
    sorter = sorter.weighAfter("phpDispreferMagic", DISPREFER_DEPRECATED_OR_INTERNAL_WEIGHER);

    // get receiver type and add corresponding weigher
    final PsiElement position = parameters.getPosition().getOriginalElement();
    final PhpReceiver receiver = getReceiver(position);
    // The type weigher is added only when a defined expected type exists, and it runs before
    // "liftShorter", so type fit outranks shorter names.
    if (receiver.type != null && !receiver.type.isUndefined()) {
      // True when a NewExpression encloses the caret within the current statement; only then are
      // classes weighed by type.
      boolean inNew = (PhpPsiUtil.getParentByCondition(position, true, NewExpression.INSTANCEOF, Statement.INSTANCEOF) != null);
      sorter = sorter.weighBefore("liftShorter", new PhpReceiverTypeWeigher(receiver, inNew));
    }
    // An empty name still adds the weigher; it sits before "phpThis" so name similarity outranks
    // the `this` preference.
    if (receiver.name != null) {
      sorter = sorter.weighBefore("phpThis", new PhpReceiverNameWeigher(receiver.name, receiver.dispreferSameName));
    }

    return result.withRelevanceSorter(sorter);
  }

  /**
   * Under declare(strict_types=1) a scalar expectation turns on strict comparison, so mere
   * convertibility no longer counts; because PHP still widens int to float in strict mode, a float
   * expectation gains int. The shared EMPTY receiver is never changed here because its type is
   * null.
   */
  @NotNull
  private static PhpReceiver getReceiver(@NotNull PsiElement position) {
    PhpReceiver receiver = getReceiverInternal(position);
    if (receiver.type != null && isStrictTypes(position) && PhpStrictTypeCheckingInspection.isScalar(receiver.type)) {
      receiver.strictComparison = true;
      if (PhpType.intersects(PhpType.FLOAT, receiver.type)) {
        receiver.type = new PhpType().add(receiver.type).add(PhpType.INT);
      }
    }
    return receiver;
  }

  private static boolean isStrictTypes(PsiElement position) {
    PhpFile file = (PhpFile)PhpPsiUtil.getParentByCondition(position, PhpFile.INSTANCEOF);
    return file != null && PhpCodeInsightUtil.isStrictTypes(file);
  }

  @NotNull
  private static PhpReceiver getReceiverInternal(@NotNull PsiElement position) {
    PsiElement parent = position.getParent();
    // The caret's grandparent being an array value means the expression sits inside an array
    // literal element.
    if (parent != null && PhpPsiUtil.isOfType(parent.getParent(), PhpElementTypes.ARRAY_VALUE)) {
      // ignore expressions inside array values, because sub-expressions can have different types
      return PhpReceiver.EMPTY;
    }
    // Caret in a call argument: a variadic parameter's type is unpluralized to its element type,
    // e.g. `int ...$ids` expects int with the name "ids", and a variable of the same name is
    // preferred, not pushed down.
    Parameter parameter = PhpWorkaroundUtil.getFunctionParameter(position);
    if (parameter != null) {
      PhpType type = parameter.isVariadic() ? parameter.getType().unpluralize() : parameter.getType();
      return new PhpReceiver(getGlobalType(type, position.getProject()), parameter.getName(), false);
    }
    // The upward search stops at a GroupStatement, so only a throw in the current block counts.
    // Inside a function the expected type is the union of the doc comment's exception classes
    // (left null with no doc comment) and the name is "e"; outside any function, Throwable with an
    // empty name.
    PhpThrow throwStatement = (PhpThrow)PhpPsiUtil.getParentByCondition(position, true, PhpThrow.INSTANCEOF, GroupStatement.INSTANCEOF);
    if (throwStatement != null) {
      Function function =
        (Function)PhpPsiUtil.getParentByCondition(throwStatement, true, Function.INSTANCEOF, PhpClass.INSTANCEOF);
      if (function != null) {
        PhpReceiver receiver = new PhpReceiver();
        PhpDocComment comment = function.getDocComment();
        if (comment != null) {
          PhpType exceptions = new PhpType();
          for (PhpType exception : comment.getExceptionClasses()) {
            exceptions.add(exception);
          }
          receiver.type = getGlobalType(exceptions, position.getProject());
        }
        receiver.name = "e";
        receiver.dispreferSameName = false;
        return receiver;
      }
      else {
        return new PhpReceiver(PhpType.THROWABLE, "", false);
      }
    }
    PsiElement exceptionPosition = PhpPsiUtil.getParentByCondition(
      position, true, EXCEPTION_POSITION, GroupStatement.INSTANCEOF);
    if (exceptionPosition != null) {
      return new PhpReceiver(PhpType.THROWABLE, "", false);
    }
    // In a return or yield the expected type is the enclosing function's declared type and its
    // name is the function name, with same-named items pushed down; outside a function nothing is
    // expected.
    PsiElement returnOrYield =
      PhpPsiUtil.getParentByCondition(position, true, RETURN_OR_YIELD, GroupStatement.INSTANCEOF);
    if (returnOrYield != null) {
      Function function = (Function)PhpPsiUtil.getParentByCondition(
        returnOrYield, true, Function.INSTANCEOF, PhpClass.INSTANCEOF);
      if (function != null) {
        PhpType type = getGlobalType(function.getType(), position.getProject());
        if (returnOrYield instanceof PhpYield) {
          type = type.filter(GENERATOR_TYPE).unpluralize();
        }
        return new PhpReceiver(type, function.getName(), true);
      }
      else {
        return PhpReceiver.EMPTY;
      }
    }
    final ForeachStatement foreach = (ForeachStatement)PhpPsiUtil.getParentByCondition(
      position, true, ForeachStatement.INSTANCEOF, GroupStatement.INSTANCEOF);
    if (foreach != null) {
      // Only a caret strictly inside the iterated expression counts, not one in the key or value
      // variables.
      if (PsiTreeUtil.isAncestor(foreach.getArray(), position, true)) {
        return new PhpReceiver(ARRAY_TRAVERSABLE_TYPE, "array", false);
      }
    }
    // get parent PhpExpression that is within Statement
    PhpExpression expression =
      (PhpExpression)PhpPsiUtil.getParentByCondition(position, true, PhpExpression.INSTANCEOF, Statement.INSTANCEOF);
    // Climbs through wrapping parentheses, new expressions and references to the nearest operator
    // expression that decides the expected type, never leaving the statement.
    while (expression != null) {
      if (expression instanceof ParenthesizedExpression || expression instanceof NewExpression || expression instanceof PhpReference) {
        expression = (PhpExpression)PhpPsiUtil.getParentByCondition(
          expression, true, PhpExpression.INSTANCEOF, Statement.INSTANCEOF);
      }
      else if (PhpPsiUtil.isOfType(expression, PhpElementTypes.MULTIPLICATIVE_EXPRESSION)) {
        return new PhpReceiver(INT_FLOAT_TYPE, "", false);
      }
      else if (PhpPsiUtil.isOfType(expression, PhpElementTypes.ADDITIVE_EXPRESSION)) {
        final BinaryExpression be = (BinaryExpression)expression;
        if (!isArray(be.getLeftOperand()) && !isArray(be.getRightOperand())) {
          return new PhpReceiver(INT_FLOAT_TYPE, "", false);
        }
        if (be.getOperationType() == PhpTokenTypes.opPLUS) {
          return new PhpReceiver(PhpType.ARRAY, "", false);
        }
        return PhpReceiver.EMPTY;
      }
      else if (PhpPsiUtil.isOfType(expression, PhpElementTypes.CONCATENATION_EXPRESSION)) {
        return new PhpReceiver(PhpType.STRING, "", false);
      }
      else if (PhpPsiUtil.isOfType(expression,
                                   PhpElementTypes.LOGICAL_EXPRESSION, PhpElementTypes.LITERAL_LOGICAL_EXPRESSION)) {
        return new PhpReceiver(PhpType.BOOLEAN, "", false);
      }
      else if (PhpPsiUtil.isOfType(expression, PhpElementTypes.BIT_EXPRESSION, PhpElementTypes.SHIFT_EXPRESSION)) {
        return new PhpReceiver(PhpType.INT, "", false);
      }
      else if (expression instanceof SelfAssignmentExpression) {
        IElementType operationType = ((SelfAssignmentExpression)expression).getOperationType();
        PhpType type = ASSIGNMENT_OPERATION_TYPE_TO_PHP_TYPE.get(operationType);
        return new PhpReceiver(type, "", false);
      }
      else if (expression instanceof AssignmentExpression) {
        PhpPsiElement variable = ((AssignmentExpression)expression).getVariable();
        // Applies only when the caret is on the right-hand side, i.e. not inside the assigned
        // target.
        if (variable instanceof PhpTypedElement && !PsiTreeUtil.isAncestor(variable, position, false)) {
          PhpReceiver receiver = new PhpReceiver();
          if (variable instanceof Variable) {
            // A plain variable is matched on its doc type, any other typed target on its inferred
            // type.
            receiver.type = getGlobalType(((Variable)variable).getDocType(), position.getProject());
          }
          else {
            receiver.type = getGlobalType(((PhpTypedElement)variable).getType(), position.getProject());
          }
          receiver.name = variable.getName();
          // Assigning a variable to itself is unlikely, so a same-named item is pushed down; for
          // field references such as `$this->name = $name` the same name stays preferred.
          receiver.dispreferSameName = !(variable instanceof FieldReference);
          return receiver;
        }
        // An untyped target or a caret inside the target ends the search with no expectation.
        break;
      }
      else {
        break;
      }
    }
    return PhpReceiver.EMPTY;
  }

  @NotNull
  private static PhpType getGlobalType(@NotNull PhpType type, @NotNull Project project) {
    type = type.global(project).filterUnknown();
    return type;
  }

  /**
   * True only for a typed element whose defined global type converts to array; anything else,
   * including null, counts as not an array.
   */
  private static boolean isArray(@Nullable PsiElement element) {
    if (element instanceof PhpTypedElement) {
      PhpType type = getGlobalType(((PhpTypedElement)element).getType(), element.getProject());
      return !type.isUndefined() && PhpType.ARRAY.isConvertibleFrom(type, PhpIndex.getInstance(element.getProject()));
    }
    return false;
  }

  /**
   * Names starting with "__", such as magic methods, weigh true and so sort after the rest.
   */
  private static final LookupElementWeigher DISPREFER_MAGIC_WEIGHER = new LookupElementWeigher("phpDispreferMagic") {
    @NotNull
    @Override
    public Boolean weigh(@NotNull LookupElement element) {
      return element.getLookupString().startsWith("__");
    }
  };

  /**
   * Items not backed by a PhpNamedElement weigh false and are never pushed down here.
   */
  private static final LookupElementWeigher DISPREFER_DEPRECATED_OR_INTERNAL_WEIGHER =
    new LookupElementWeigher("phpDispreferDeprecatedOrInternal") {
      @NotNull
      @Override
      public Boolean weigh(@NotNull LookupElement element) {
        PhpNamedElement namedElement = ObjectUtils.tryCast(element.getObject(), PhpNamedElement.class);
        return namedElement != null && (namedElement.isDeprecated() || namedElement.isInternal());
      }
    };

  /**
   * Only the lookup string "php" weighs false, placing it ahead of the rest.
   */
  private static final LookupElementWeigher PHP_OPENING_TAG_WEIGHER = new LookupElementWeigher("phpOpeningTag") {
    @NotNull
    @Override
    public Boolean weigh(@NotNull LookupElement element) {
      return !"php".equals(element.getLookupString()); //NON-NLS
    }
  };

  private static final LookupElementWeigher THIS_WEIGHER = new LookupElementWeigher("phpThis") {
    @NotNull
    @Override
    public Boolean weigh(@NotNull LookupElement element) {
      return !"this".equals(element.getLookupString());
    }
  };

  /**
   * Expected type and name at the completion position.
   */
  private static class PhpReceiver {
    /**
     * Shared all-empty instance returned by several paths; it must never be mutated.
     */
    public static final PhpReceiver EMPTY = new PhpReceiver();

    /**
     * Null when no type is expected; then no type weigher is added and the smart filter keeps
     * nothing.
     */
    public PhpType type;
    public String name;
    public boolean dispreferSameName;
    /**
     * Set only by getReceiver, for scalar expectations under strict types.
     */
    public boolean strictComparison;

    public PhpReceiver() {
    }

    public PhpReceiver(PhpType type, String name, boolean dispreferSameName) {
      this.type = type;
      this.name = name;
      this.dispreferSameName = dispreferSameName;
    }
  }

  /**
   * Ranks items by how their type relates to the expected type, using the declaration order of
   * TypeCompatibility.
   */
  private static class PhpReceiverTypeWeigher extends LookupElementWeigher {
    private final PhpType myReceiverType;
    private final boolean myInNew;
    private final boolean myStrictComparison;

    private PhpReceiverTypeWeigher(@NotNull PhpReceiver receiver, boolean inNew) {
      super("phpReceiverType");
      myReceiverType = receiver.type;
      myInNew = inNew;
      myStrictComparison = receiver.strictComparison;
    }

    @Override
    @Nullable
    public TypeCompatibility weigh(@NotNull LookupElement element) {
      // Smart parameter-list items always rank as intersecting, i.e. at the top.
      if (element instanceof PhpSmartFunctionParametersLookupElement) {
        return TypeCompatibility.INTERSECTS;
      }
      Object object = element instanceof PhpLookupElement ? ((PhpLookupElement)element).getNamedElement() : element.getObject();
      if (object instanceof PhpTypedElement && object instanceof PsiElement) {
        // classes are weighed by type only after the 'new' keyword
        if (myInNew || !(object instanceof PhpClass) &&
                       !(object instanceof PhpUse && PhpUseImpl.resolvesToClass((PhpUse) object))) {
          // An overlapping type ranks first; otherwise convertibility counts only without strict
          // comparison, else the item is incompatible.
          PhpType type = getType(element);
          if (!type.isUndefined()) {
            if (PhpType.intersects(myReceiverType, type)) {
              return TypeCompatibility.INTERSECTS;
            }
            PhpIndex index = PhpIndex.getInstance(((PsiElement)object).getProject());
            return !myStrictComparison && myReceiverType.isConvertibleFrom(type, index)
                   ? TypeCompatibility.CONVERTIBLE
                   : TypeCompatibility.INCOMPATIBLE;
          }
        }
      }
      // Untyped items, and classes outside `new`, rank between convertible and incompatible ones.
      return TypeCompatibility.UNKNOWN;
    }
  }

  /**
   * Weighers sort ascending and enums compare by ordinal, so this order is the ranking order:
   * intersecting first, incompatible last.
   */
  enum TypeCompatibility {
    INTERSECTS,
    CONVERTIBLE,
    UNKNOWN,
    INCOMPATIBLE
  }

  /**
   * Ranks items by how closely their lookup strings match the expected name rather than the typed
   * prefix.
   */
  private static class PhpReceiverNameWeigher extends LookupElementWeigher {
    private final String myName;
    private final boolean myDispreferSameName;

    private PhpReceiverNameWeigher(@NotNull String name, boolean dispreferSameName) {
      super("phpReceiverName");
      myName = name;
      myDispreferSameName = dispreferSameName;
    }

    @Override
    @Nullable
    public Integer weigh(@NotNull LookupElement element, @NotNull WeighingContext context) {
      int weight = 0;
      final PrefixMatcher prefixMatcher = context.itemMatcher(element).cloneWithPrefix(myName); // skip user-inputted prefix
      if (element instanceof PhpSmartFunctionParametersLookupElement) {
        // inside function parameters
        return -(prefixMatcher.matchingDegree(myName) - 1);
      }
      else {
        for (String s : element.getAllLookupStrings()) {
          // A same-named item returns 1, above every other result of zero or below, so it sorts
          // after all others when the name is to be avoided.
          if (myDispreferSameName && myName.equals(s)) {
            return 1;
          }
          weight = Math.max(weight, prefixMatcher.matchingDegree(s));
        }
      }
      return -weight;
    }
  }

  /**
   * A PhpLookupElement supplies its own type; otherwise a typed PSI object's global type is used.
   * Unknown parts are removed, and EMPTY is returned when no type is available.
   */
  @NotNull
  private static PhpType getType(@NotNull LookupElement element) {
    PhpType type = null;
    if (element instanceof PhpLookupElement) {
      type = ((PhpLookupElement)element).getPhpType();
    }
    else {
      Object object = element.getObject();
      if (object instanceof PhpTypedElement && object instanceof PsiElement) {
        type = ((PhpTypedElement)object).getType().global(((PsiElement)object).getProject());
      }
    }
    type = type != null ? type.filterUnknown() : PhpType.EMPTY;
    return type;
  }

  /**
   * Forwards every item to the wrapped result set unchanged.
   */
  private static class DelegateCompletionResultSetWrapper implements CompletionResultSetWrapper {
    private final CompletionResultSet myResult;

    private DelegateCompletionResultSetWrapper(@NotNull CompletionResultSet result) {
      myResult = result;
    }

    @Override
    public void addElement(@NotNull LookupElement element) {
      myResult.addElement(element);
    }

    @Override
    public void addAllElements(@NotNull Iterable<? extends LookupElement> elements) {
      // Routes each element through addElement so a subclass's filtering also applies to bulk
      // additions.
      elements.forEach(this::addElement);
    }

    @NotNull
    @Override
    public PrefixMatcher getPrefixMatcher() {
      return myResult.getPrefixMatcher();
    }
  }

  /**
   * Keeps only items whose type fits the expected type; used for SMART completion.
   */
  private static class FilteringCompletionResultSetWrapper extends DelegateCompletionResultSetWrapper {
    /**
     * Caches the receiver in the ProcessingContext so wrappers built from the same context reuse
     * it instead of walking the PSI again.
     */
    private static final Key<PhpReceiver> PHP_RECEIVER_KEY = new Key<>("php.receiver");
    private final PhpType myType;
    private final PhpIndex myIndex;
    private final boolean myStrictComparison;

    private FilteringCompletionResultSetWrapper(@NotNull ProcessingContext context,
                                                @NotNull CompletionResultSet result,
                                                @NotNull PsiElement position) {
      super(result);
      PhpReceiver receiver = context.get(PHP_RECEIVER_KEY);
      if (receiver == null) {
        receiver = PhpCompletionSorting.getReceiver(position);
        context.put(PHP_RECEIVER_KEY, receiver);
      }
      // Null and mixed are stripped from both sides before comparing, so e.g. an expected `?int`
      // is compared as int.
      myType = receiver.type != null
               ? receiver.type.filterNull().filterMixed()
               : PhpType.EMPTY;
      myStrictComparison = receiver.strictComparison;
      myIndex = PhpIndex.getInstance(position.getProject());
    }

    @Override
    public void addElement(@NotNull LookupElement element) {
      // With no defined expected type every element is dropped.
      if (!myType.isUndefined()) {
        PhpType type = getType(element).filterNull().filterMixed();
        // Under strict comparison an item must share part of the expected type; otherwise the
        // expected type must be convertible from the item's type.
        if (!type.isUndefined() &&
            ((myStrictComparison && PhpType.intersects(type, myType)) ||
             (!myStrictComparison && myType.isConvertibleFrom(type, myIndex)))) {
          super.addElement(element);
        }
      }
    }
  }

  /**
   * SMART completion gets the filtering wrapper; every other completion type passes items straight
   * through.
   */
  public static CompletionResultSetWrapper wrapResult(@NotNull CompletionParameters parameters,
                                                      @NotNull ProcessingContext context,
                                                      @NotNull CompletionResultSet result) {
    if (parameters.getCompletionType() == CompletionType.SMART) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      return new FilteringCompletionResultSetWrapper(context, result, position);
    }
    return new DelegateCompletionResultSetWrapper(result);
  }
}
