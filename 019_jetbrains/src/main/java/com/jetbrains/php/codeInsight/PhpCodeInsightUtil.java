/*
 * Static helpers over the PHP PSI tree that code-insight features call: reading literal values,
 * deciding whether an expression's value is used, classifying how a variable is accessed, and
 * deciding whether call arguments are passed by reference. Most of the code serves imports.
 * findScopeForUseOperator finds the enclosing file or namespace, and collectImports returns that
 * scope's use lists, cached on the scope. createQualifiedName, canImport, hasNameConflicts,
 * findImportedName and getAliasesInScope build on those lists to choose the shortest valid
 * spelling of a name or to detect clashes. collectReferencesToAlias and isUnused search references
 * inside that scope through PhpAliasSearchParameters; isPassByRefParameter tries local resolution
 * first, then the sorted STD_LIB_FUN_WITH_REF_ARGS table, then index-backed global resolution.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction.Access;
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.elements.impl.DeclareImpl;
import com.jetbrains.php.lang.psi.elements.impl.FunctionReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.MethodReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.MultiassignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNameIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.util.PhpContractUtil;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCodeInsightUtil {

  /**
   * The private constructor keeps this holder of static helpers from being instantiated.
   */
  private PhpCodeInsightUtil() {
  }

  /**
   * Returns the int value of a NUMBER literal and null for anything else. Integer tokens go
   * through Integer.parseInt, so text it rejects, such as a value above 2147483647, gives null
   * rather than an overflowed number. Float literals are truncated toward zero by the int cast:
   * 3.9 gives 3 and -3.9 gives -3, and a float beyond int range saturates at Integer.MAX_VALUE or
   * MIN_VALUE.
   */
  public static @Nullable Integer toInt(@NotNull PsiElement x) {
    ASTNode xNode = x.getNode();
    IElementType xType = xNode.getElementType();
    if (PhpElementTypes.NUMBER.equals(xType)) {
      ASTNode childNode = xNode.getFirstChildNode();
      // A NUMBER node with no child token has no literal text to parse.
      if (childNode == null) {
        return null;
      }
      IElementType childType = childNode.getElementType();
      if (PhpTokenTypes.tsINTEGERS.contains(childType)) {
        try {
          return Integer.parseInt(PhpPsiUtil.getLiteralText(childNode.getPsi()));
        }
        catch (NumberFormatException e) {
          return null;
        }
      }
      else if (PhpTokenTypes.FLOAT_LITERAL.equals(childType)) {
        try {
          return (int)(Float.parseFloat(PhpPsiUtil.getLiteralText(childNode.getPsi())));
        }
        catch (NumberFormatException e) {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Only a literal with no PSI children yields its contents. A literal whose content has child
   * elements has no fixed string value here, so the result is null.
   */
  public static @Nullable String toString(@NotNull StringLiteralExpression stringLiteralExpression) {
    if (stringLiteralExpression.getChildren().length == 0) {
      return stringLiteralExpression.getContents();
    }
    return null;
  }

  public static @Nullable String toString(@NotNull PsiElement x) {
    return toString(x, true);
  }

  /**
   * With allowCasting a numeric literal is returned as its literal text, so 42 gives "42". Without
   * it, and for every other element type, the result is null.
   */
  public static @Nullable String toString(@NotNull PsiElement x, boolean allowCasting) {
    ASTNode xNode = x.getNode();
    IElementType xType = xNode.getElementType();
    if (x instanceof StringLiteralExpression) {
      return toString((StringLiteralExpression)x);
    }
    else if (allowCasting && xType == PhpElementTypes.NUMBER) {
      return PhpPsiUtil.getLiteralText(x);
    }
    return null;
  }

  /**
   * Treats the function as empty unless the first GroupStatement found below it has a direct child
   * that is a PhpPsiElement other than a PHPDoc element. Doc comments alone therefore leave a body
   * "empty". A function with no group statement at all, such as an abstract declaration, also
   * counts as empty.
   */
  public static boolean isEmptyBody(@NotNull Function function) {
    @Nullable GroupStatement child = (GroupStatement)PsiTreeUtil.findChildOfType(function, GroupStatement.class);
    if (child != null) {
      for (PsiElement psiElement : child.getChildren()) {
        if ((psiElement instanceof PhpPsiElement && !(psiElement instanceof PhpDocPsiElement))) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * True only for a ConstantReference whose name is null in any letter case, so NULL and Null both
   * match; any other element, or a null argument, gives false.
   */
  public static boolean isNull(@Nullable PsiElement constantReference) {
    if (constantReference instanceof ConstantReference) {
      @Nullable String name = ((ConstantReference)constantReference).getName();
      if (name != null && PhpLangUtil.equalsIgnoreCase("null", name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Determines whether result of expression is used by analyzing its surroundings.
   * Does NOT execute any type resolution.
   */
  public static boolean isResultUsed(@NotNull PsiElement expression) {
    // The decision rests only on the direct parent, except that the silence operator and ternary
    // branches defer to the grandparent. Example: in "@foo();" the call's parent is the @
    // expression, whose parent is a plain statement, so the result is false.
    PsiElement parent = expression.getParent();
    if (parent instanceof PhpUse) {
      return false;
    }
    IElementType operator = parent.getNode().getElementType();
    // Only a Statement with the plain STATEMENT element type discards its value. Statement nodes
    // of other element types fall through and count as using the result.
    if (parent instanceof Statement && operator == PhpElementTypes.STATEMENT) {
      return false;
    }
    if (parent instanceof For) {
      // In a for loop only the conditional expressions are read; initialisers and step expressions
      // are evaluated for their side effects, so they report false.
      if (ArrayUtil.contains(expression, ((For)parent).getConditionalExpressions())) {
        return true;
      }
      return false;
    }

    if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(operator)) {
      return false;
    }
    // silence operator deserves special treatment
    if (parent instanceof UnaryExpression && isSilenceExpression((UnaryExpression)parent)) {
      return isResultUsed(parent);
    }
    // A ternary reads its condition unconditionally, but a branch value is used only if the whole
    // ternary's value is used, so the check recurses upward.
    if (parent instanceof TernaryExpression) {
      if (expression == ((TernaryExpression)parent).getCondition()) {
        return true;
      }
      return isResultUsed(parent);
    }
    return true;
  }

  public static boolean isIncrementOrDecrementExpression(@NotNull UnaryExpression expression) {
    // ++$a, --$a, $a++, $a--
    return PhpPsiUtil.isOfType(expression, PhpElementTypes.INFIX_WRITE_EXPRESSION, PhpElementTypes.POSTFIX_EXPRESSION);
  }

  /**
   * Matches the PHP @ operator, which suppresses errors and passes its operand's value through
   * unchanged.
   */
  public static boolean isSilenceExpression(@NotNull UnaryExpression expression) {
    return PhpPsiUtil.isOfType(expression.getOperation(), PhpTokenTypes.opSILENCE);
  }

  /**
   * True when the token right before the key or value, skipping whitespace, is &, as in "foreach
   * ($a as &$v)".
   */
  public static boolean isForeachKeyOrValueAssignedByReference(@NotNull PhpReference key) {
    PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(key, true);
    return prev != null && PhpTokenTypes.opBIT_AND == prev.getNode().getElementType();
  }

  /**
   * For each FQN in the type, every class the index finds for it is asked for a method with this
   * name. A match only counts when its containing class is known and is not the one
   * PhpLangUtil.isObject accepts, so a method found only there is ignored. A null name always
   * gives false.
   */
  public static boolean hasMagicMethod(@NotNull PhpType type, @NotNull PhpIndex index, @Nullable String magicName) {
    if (magicName == null) {
      return false;
    }
    Collection<PhpClass> classes;
    Method method;
    for (String fqn : type.getTypes()) {
      classes = index.getAnyByFQN(fqn);
      for (PhpClass aClass : classes) {
        method = aClass.findMethodByName(magicName);
        if (method != null) {
          PhpClass containingClass = method.getContainingClass();
          if (containingClass != null && !PhpLangUtil.isObject(containingClass)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Use imports attach to either a whole file or a namespace; every scope lookup in this class
   * goes through this one condition.
   */
  private static final Condition<PsiElement> USE_OPERATOR_SCOPES_CONDITION = element -> element instanceof PhpFile || element instanceof PhpNamespace;

  /**
   * Includes switch alongside the loop kinds, which matches the constructs that PHP's break and
   * continue can target.
   */
  public static final Condition<PsiElement> LOOP_STATEMENTS = element -> element instanceof PhpSwitch || element instanceof For ||
                                                                        element instanceof While || element instanceof DoWhile ||
                                                                        element instanceof ForeachStatement;

  /**
   * Token set holding the + and concatenation operators.
   */
  public static final TokenSet tsASSOCIATIVE_OPS = TokenSet.create(PhpTokenTypes.opPLUS, PhpTokenTypes.opCONCAT);

  public static boolean isScopeForUseOperator(@NotNull PhpPsiElement element) {
    return USE_OPERATOR_SCOPES_CONDITION.value(element);
  }

  /**
   * Non-strict search, so the element itself is returned when it is a file or namespace; null when
   * no such ancestor exists.
   */
  public static @Nullable PhpPsiElement findScopeForUseOperator(@NotNull PsiElement psiElement) {
    return (PhpPsiElement)PhpPsiUtil.getParentByCondition(psiElement, false, USE_OPERATOR_SCOPES_CONDITION);
  }

  /**
   * A reference counts as qualified when it has a namespace-reference child or begins with the
   * namespace keyword, as in namespace\foo().
   */
  public static boolean hasQualifier(@NotNull PhpReference reference) {
    return PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF) != null ||
           PhpPsiUtil.isOfType(reference.getFirstChild(), PhpTokenTypes.kwNAMESPACE);
  }

  /**
   * Any backslash counts, so "\Foo" and "A\B" are qualified and "Foo" is not.
   */
  public static boolean hasQualifier(@NotNull String reference) {
    return reference.contains("\\");
  }

  /**
   * Shortest form with both current-namespace trimming and import aliases allowed.
   */
  public static @NotNull String createQualifiedName(@NotNull final PhpPsiElement scopeForUseOperator, @NotNull final String fqn) {
    return createQualifiedName(scopeForUseOperator, fqn, true, true);
  }

  public static @NotNull String createQualifiedName(@NotNull final PhpPsiElement scopeForUseOperator, @NotNull final String fqn,
                                                    @Nullable final PhpReference nameHolder, final boolean useCurrentNamespace) {
    return createQualifiedName(scopeForUseOperator, fqn, nameHolder, useCurrentNamespace, true);
  }

  /**
   * A name written inside a non-trait use clause must stay fully spelled out, so only the leading
   * backslash is dropped: \A\B becomes A\B and no import shortening is tried.
   */
  public static @NotNull String createQualifiedName(@NotNull final PhpPsiElement scopeForUseOperator, @NotNull final String fqn,
                                                    @Nullable final PhpReference nameHolder, final boolean useCurrentNamespace, final boolean allowClassAliases) {
    if (nameHolder != null) {
      PsiElement parent = nameHolder.getParent();
      if (parent instanceof PhpUse && !((PhpUse)parent).isTraitImport()) {
        return StringUtil.trimStart(fqn, "\\");
      }
    }

    return createQualifiedName(scopeForUseOperator, fqn, useCurrentNamespace, allowClassAliases);
  }

  /**
   * Picks the shortest spelling of fqn valid inside the scope. Primitive types come back as is, a
   * name from the scope's own namespace becomes its short name, otherwise the current namespace
   * prefix is trimmed and then each import is tried. Example: in namespace App, fqn
   * \App\Model\User gives Model\User; adding "use App\Model\User;" makes the import candidate
   * "User", which wins because it is unqualified.
   */
  public static @NotNull String createQualifiedName(@NotNull final PhpPsiElement scopeForUseOperator, @NotNull final String fqn,
                                                    final boolean useCurrentNamespace, final boolean allowClassAliases) {
    // Rejects arguments that are not fully qualified names before any comparison relies on that
    // form.
    PhpContractUtil.assertFqn(fqn);

    // Primitive types such as int are never qualified or imported, only put into presentable form.
    if (PhpType.isPrimitiveType(fqn)) {
      return PhpLangUtil.toPresentableFQN(fqn);
    }

    if (isSameNamespace(scopeForUseOperator, fqn)) {
      final String shortName = PhpLangUtil.toShortName(fqn);
      // If some import already claims the same short name, the short name would point at the
      // imported element, so the full FQN is kept.
      if (isAliasUsed(scopeForUseOperator, shortName)) {
        return fqn;
      }

      // class|interface|trait
      // function
      // const
      return shortName;
    }

    String qualifiedName = fqn;
    // Only a namespace scope trims its prefix, and only when it is a real non-global namespace. A
    // file scope or the global namespace keeps the full fqn with its leading backslash unless an
    // import shortens it.
    if (useCurrentNamespace && scopeForUseOperator instanceof PhpNamespace) {
      final String namespaceFqn = ((PhpNamespace)scopeForUseOperator).getFQN();
      if (PhpLangUtil.isFqn(namespaceFqn) && !PhpLangUtil.isGlobalNamespaceFQN(namespaceFqn)) {
        final String prefix = namespaceFqn + "\\";
        qualifiedName = StringUtil.trimStart(fqn, prefix);
      }
    }

    final List<PhpUseList> imports = collectImports(scopeForUseOperator);
    for (final PhpUseList anImport : imports) {
      for (final PhpUse declaration : anImport.getDeclarations()) {
        final String name = createQualifiedName(fqn, declaration.getFQN(), declaration.getAliasName(), allowClassAliases);
        // An unqualified candidate always replaces the current one, so among several unqualified
        // matches the last import wins. A qualified candidate replaces it only when strictly
        // shorter, so Model\User does not replace an equally long Model\User from namespace
        // trimming.
        if (name != null && (!hasQualifier(name) || name.length() < qualifiedName.length())) {
          qualifiedName = name;
        }
      }
    }

    return qualifiedName;
  }

  /**
   * True when any use declaration in the scope introduces the given short name, compared by PHP
   * class-name rules, whatever FQN it imports.
   */
  private static boolean isAliasUsed(@NotNull final PhpPsiElement scopeForUseOperator, @NotNull final String name) {
    final List<PhpUseList> imports = collectImports(scopeForUseOperator);
    for (final PhpUseList anImport : imports) {
      for (final PhpUse declaration : anImport.getDeclarations()) {
        if (PhpLangUtil.equalsClassNames(declaration.getName(), name)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Spelling of fqn through a single import, or null when the import does not cover it. Exact
   * match: the alias, keeping [] for plural types (\A\B[] with "use A\B as C" gives C[]), or the
   * short name. Namespace import: "use A\B as X" turns \A\B\C\D into X\C\D, and without an alias
   * into B\C\D. allowClassAliases is honoured only on the exact-match branch.
   */
  public static @Nullable String createQualifiedName(@NotNull final String fqn, @NotNull final String importedFqn, @Nullable final String alias,
                                                     final boolean allowClassAliases) {
    PhpContractUtil.assertFqn(fqn);
    PhpContractUtil.assertFqn(importedFqn);
    PhpContractUtil.assertNoQualifier(alias);

    // The [] suffix is stripped before comparing, so an array type matches the import of its
    // element class.
    if (PhpLangUtil.equalsClassNames(StringUtil.trimEnd(fqn, "[]"), importedFqn)) {
      if (!allowClassAliases && alias != null) {
        return null;
      }
      return (alias != null) ? (PhpType.isPluralType(fqn) ? alias + "[]" : alias) : PhpLangUtil.toShortName(fqn);
    }

    final String parentNamespaceFQN = PhpLangUtil.getParentNamespaceFQN(fqn);

    if (isAliassed(importedFqn, parentNamespaceFQN)) {
      if (alias != null) {

        // Appends the remainder after the imported prefix, e.g. "X" plus "\C\D".
        return alias + StringUtil.trimStart(fqn, importedFqn);
      }

      // Without an alias the last segment of the imported namespace stays as the first qualifier:
      // trimming \A from \A\B\C\D leaves \B\C\D, then the leading backslash goes.
      return StringUtil.trimStart(
        StringUtil.trimStart(fqn, PhpLangUtil.getParentNamespaceFQN(importedFqn)),
        "\\");
    }
    return null;
  }

  private static boolean isAliassed(@NotNull final String importedFqn, @NotNull final String parentNamespaceFQN) {
    // TODO PhpLangUtil.equalsClassNames && isFQN && isNotEmpty
    if (!StringUtil.startsWith(parentNamespaceFQN, importedFqn))
      return false;
    // Requires a match at a segment boundary. With importedFqn \A\B, parent \A\B\C matches because
    // the character at index 4 is a backslash, while \A\Bc fails because it is 'c'; equal lengths
    // also match.
    return parentNamespaceFQN.length() == importedFqn.length() || parentNamespaceFQN.charAt(importedFqn.length()) == "\\".charAt(0);
  }

  /**
   * The computed list is cached on the scope element and discarded on any PSI modification. Use
   * lists are first taken from the scope's first GroupStatement child; if the scope has more than
   * one child and use lists sit directly under it, those replace the first result. With neither,
   * the shared immutable empty list is returned, so callers must not add to it.
   */
  public static @NotNull List<PhpUseList> collectImports(@NotNull final PhpPsiElement scopeForUseOperator) {
    return CachedValuesManager.getCachedValue(scopeForUseOperator, () -> {
      @NotNull
      List<PhpUseList> out = Collections.emptyList();
      final GroupStatement groupStatement = PsiTreeUtil.getChildOfType(scopeForUseOperator, GroupStatement.class);
      if (groupStatement != null) {
        final List<PhpUseList> children = PhpPsiUtil.getChildren(groupStatement, PhpUseList.INSTANCEOF);
        if (!children.isEmpty()) {
          out = children;
        }
        if (scopeForUseOperator.getChildren().length > 1) {
          final List<PhpUseList> scopeChildren = PhpPsiUtil.getChildren(scopeForUseOperator, PhpUseList.INSTANCEOF);
          if (!scopeChildren.isEmpty()) {
            out = scopeChildren;
          }
        }
      }
      return CachedValueProvider.Result.create(out, PsiModificationTracker.MODIFICATION_COUNT);
    });
  }

  /**
   * Finds only namespaces that are direct children of the file's top GroupStatement; a file
   * without one, or with no namespace there, gives the empty list.
   */
  public static @NotNull List<PhpNamespace> collectNamespaces(@NotNull final PsiFile phpFile) {
    final GroupStatement groupStatement = PsiTreeUtil.getChildOfType(phpFile, GroupStatement.class);
    if (groupStatement != null) {
      final List<PhpNamespace> children = PhpPsiUtil.getChildren(groupStatement, PhpNamespace.INSTANCEOF);
      if (!children.isEmpty()) {
        return children;
      }
    }
    return Collections.emptyList();
  }

  /**
   * A file scope matches only names with no parent qualifier, such as \Foo. A namespace scope
   * compares the fqn's parent with its own FQN, so \App\User is in namespace App. Other scope
   * kinds never match.
   */
  public static boolean isSameNamespace(final @NotNull PhpPsiElement scopeForUseOperator, final @NotNull String fqn) {
    PhpContractUtil.assertFqn(fqn);

    final String parentNamespace = PhpLangUtil.getParentQualifiedName(fqn);

    if (scopeForUseOperator instanceof PhpFile) {
      return StringUtil.isEmpty(parentNamespace);
    }

    if (scopeForUseOperator instanceof PhpNamespace) {
      return PhpLangUtil.equalsClassNames(PhpLangUtil.toFQN(parentNamespace), ((PhpNamespace)scopeForUseOperator).getFQN());
    }

    return false;
  }

  /**
   * Elements that ImportElementType cannot classify are never reported as conflicting.
   */
  public static boolean hasNameConflicts(@NotNull PhpPsiElement scope, @NotNull PhpNamedElement element) {
    final ImportElementType type = ImportElementType.fromElement(element);
    return type != null && hasNameConflicts(scope, element.getFQN(), type);
  }

  /**
   * Returns false when the scope is not in a PhpFile. For functions and constants outside the
   * global namespace a second pass checks the global namespace, since PHP falls back to global
   * functions and constants for unqualified names.
   */
  public static boolean hasNameConflicts(@NotNull PhpPsiElement scope, @NotNull String elementFqn, @NotNull ImportElementType elementType) {
    final PsiFile file = scope.getContainingFile();
    if (file instanceof PhpFile) {
      final String elementName = PhpLangUtil.toShortName(elementFqn);
      final String elementNamespace = PhpLangUtil.getParentNamespaceFQN(elementFqn);
      final String scopeNamespace = PhpLangUtil.concat(scope instanceof PhpNamespace ? ((PhpNamespace)scope).getFQN() : "", "\\");

      if (hasNameConflicts(scope, elementFqn, elementType, (PhpFile)file, elementName, scopeNamespace)) {
        return true;
      }
      else if (elementType == ImportElementType.FUNCTION || elementType == ImportElementType.CONSTANT) {
        if (!PhpLangUtil.isGlobalNamespaceFQN(elementNamespace)) {
          // functions and constants are checked in the global namespace as well
          if (hasNameConflicts(scope, elementFqn, elementType, (PhpFile)file, elementName, "\\")) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Checks the file's top-level definitions first, including its use declarations, then
   * project-wide index entries with the same short name for the element's kind. Classes are
   * checked against classes, interfaces and traits, as they share one name space. Namespace
   * elements are checked only against the file definitions.
   */
  private static boolean hasNameConflicts(@NotNull PhpPsiElement scope, @NotNull String elementFqn, @NotNull ImportElementType elementType,
                                          @NotNull PhpFile file, @NotNull String elementName, @NotNull String scopeNamespace) {
    for (final PhpNamedElement def : file.getTopLevelDefs().values()) {
      if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, def)) {
        return true;
      }
    }
    switch (elementType) {
      case CLASS -> {
        for (final PhpClass phpClass : PhpIndex.getInstance(scope.getProject()).getClassesByName(elementName)) {
          if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, phpClass)) {
            return true;
          }
        }
        for (final PhpClass phpClass : PhpIndex.getInstance(scope.getProject()).getInterfacesByName(elementName)) {
          if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, phpClass)) {
            return true;
          }
        }
        for (final PhpClass phpClass : PhpIndex.getInstance(scope.getProject()).getTraitsByName(elementName)) {
          if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, phpClass)) {
            return true;
          }
        }
      }
      case FUNCTION -> {
        for (final Function function : PhpIndex.getInstance(scope.getProject()).getFunctionsByName(elementName)) {
          if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, function)) {
            return true;
          }
        }
      }
      case CONSTANT -> {
        for (final Constant constant : PhpIndex.getInstance(scope.getProject()).getConstantsByName(elementName)) {
          if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, constant)) {
            return true;
          }
        }
      }
      default -> {}
    }
    return false;
  }

  /**
   * A candidate only matters if it lives in the scope's namespace. A use declaration also has to
   * belong to the same use scope, and conflicts when it brings in the same short name for a
   * different FQN of the same import kind. A class-kind use conflicts whatever the element's kind.
   * A declared class, namespace, function or constant conflicts on an equal name of the same kind,
   * with each kind's own name comparison.
   */
  private static boolean hasNameConflicts(@NotNull PhpPsiElement scope, @NotNull String elementFqn,
                                          @NotNull ImportElementType elementType, @NotNull String elementName,
                                          @NotNull String scopeNamespace, @NotNull PhpNamedElement def) {
    if (PhpLangUtil.equalsNamespaceNames(scopeNamespace, def.getNamespaceName())) {
      final String defName = def.getName();
      final String defFqn = def.getFQN();
      if (def instanceof PhpUse) {
        if (findScopeForUseOperator(def) != scope) {
          return false;
        }
        if (PhpUseImpl.isOfConst((PhpUse)def)) {
          if (elementType == ImportElementType.CONSTANT && PhpLangUtil.equalsConstantNames(elementName, defName) &&
              !equalConstantFqns(elementFqn, defFqn)) {
            return true;
          }
        }
        else if (PhpUseImpl.isOfFunction((PhpUse)def)) {
          if (elementType == ImportElementType.FUNCTION && PhpLangUtil.equalsIgnoreCase(elementName, defName) &&
              !PhpLangUtil.equalsIgnoreCase(elementFqn, defFqn)) {
            return true;
          }
        }
        else if (PhpLangUtil.equalsIgnoreCase(elementName, defName) && !PhpLangUtil.equalsIgnoreCase(elementFqn, defFqn)) {
          return true;
        }
      }
      else if (def instanceof PhpClass) {
        if (elementType == ImportElementType.CLASS && PhpLangUtil.equalsClassNames(elementName, defName)) {
          return true;
        }
      }
      else if (def instanceof PhpNamespace) {
        if (elementType == ImportElementType.NAMESPACE && PhpLangUtil.equalsNamespaceNames(elementName, defName)) {
          return true;
        }
      }
      else if (def instanceof Function) {
        if (elementType == ImportElementType.FUNCTION && PhpLangUtil.equalsFunctionNames(elementName, defName)) {
          return true;
        }
      }
      else if (def instanceof Constant) {
        if (elementType == ImportElementType.CONSTANT && PhpLangUtil.equalsConstantNames(elementName, defName)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Compares short names by constant rules and the parent namespaces by namespace rules, because
   * the two parts of a constant FQN use different equality rules.
   */
  private static boolean equalConstantFqns(@NotNull String elementFqn, @NotNull String defFqn) {
    return PhpLangUtil.equalsConstantNames(
      PhpLangUtil.toShortName(elementFqn),
      PhpLangUtil.toShortName(defFqn)
    )
           && PhpLangUtil.equalsNamespaceNames(
      PhpLangUtil.getParentNamespaceFQN(elementFqn),
      PhpLangUtil.getParentNamespaceFQN(defFqn)
    );
  }

  /**
   * Kind of name an import introduces. fromElement maps a declaration and a reference of the same
   * kind to the same value and returns null for anything else, such as a variable.
   */
  public enum ImportElementType {
    CLASS, NAMESPACE, FUNCTION, CONSTANT;

    public static @Nullable ImportElementType fromElement(final @NotNull PsiElement element) {
      if (element instanceof PhpClass || element instanceof ClassReference) {
        return CLASS;
      }
      if (element instanceof PhpNamespace || element instanceof PhpNamespaceReference) {
        return NAMESPACE;
      }
      if (element instanceof Function || element instanceof FunctionReference) {
        return FUNCTION;
      }
      if (element instanceof Constant || element instanceof ConstantReference) {
        return CONSTANT;
      }
      return null;
    }
  }

  @Contract("null -> false")
  public static boolean isAutoImportEnabled(@Nullable PhpPsiElement scopeForUseOperator) {
    PhpAutoImportConfiguration.State configuration = PhpAutoImportConfiguration.getInstance().getState();
    return (scopeForUseOperator instanceof PhpNamespace && configuration.isAutoImportInNamespaceScope()) ||
           (scopeForUseOperator instanceof PhpFile && configuration.isAutoImportInFileScope());
  }

  /**
   * @deprecated use {@link PhpCodeInsightUtil#canImport(PhpPsiElement, String, PhpGroupUseElement.PhpUseKeyword)}
   */
  @Deprecated
  public static boolean canImport(final @NotNull PhpPsiElement scopeForUseOperator, final @NotNull String fqn) {
    // Treats the name as a class import.
    return canImport(scopeForUseOperator, fqn, PhpGroupUseElement.PhpUseKeyword.CLASS);
  }

  public static boolean canImport(
    final @NotNull PhpPsiElement scopeForUseOperator,
    final @NotNull String fqn,
    final @NotNull PhpGroupUseElement.PhpUseKeyword keyword
  ) {
    return canImport(scopeForUseOperator, fqn, PhpLangUtil.toShortName(fqn), keyword);
  }

  /**
   * Walks every descendant of the scope looking for anything that already owns name. A use
   * declaration of the same keyword kind that imports name for a different fqn blocks it, as does
   * a class, function or constant declaration with that name when the keyword matches its kind.
   * The flag sits in a Ref because the anonymous visitor cannot assign a local variable.
   */
  public static boolean canImport(
    final @NotNull PhpPsiElement scopeForUseOperator,
    final @NotNull String fqn,
    final @NotNull String name,
    final @NotNull PhpGroupUseElement.PhpUseKeyword keyword
  ) {
    PhpContractUtil.assertFqn(fqn);

    final Ref<Boolean> isNameAvailable = new Ref<>(true);

    scopeForUseOperator.acceptChildren(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpUse(PhpUse use) {
        // The FQN comparison is exact String.equals, and the use's kind comes from the use itself
        // or its enclosing use list; it must equal the requested keyword.
        if (PhpLangUtil.equalsClassNames(name, use.getName()) && !fqn.equals(use.getFQN()) &&
            StringUtil.equals(
              PhpGroupUseElement.getKeyword(use, PhpPsiUtil.getParentByCondition(use, PhpUseList.INSTANCEOF)),
              keyword.getValue())) {
          isNameAvailable.set(false);
        }
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        if (keyword == PhpGroupUseElement.PhpUseKeyword.CLASS && PhpLangUtil.equalsClassNames(name, clazz.getName())) {
          isNameAvailable.set(false);
        }
      }

      @Override
      public void visitPhpFunction(Function function) {
        if (keyword == PhpGroupUseElement.PhpUseKeyword.FUNCTION && PhpLangUtil.equalsClassNames(name, function.getName())) {
          isNameAvailable.set(false);
        }
      }

      @Override
      public void visitPhpConstant(Constant constant) {
        if (keyword == PhpGroupUseElement.PhpUseKeyword.CONSTANT && PhpLangUtil.equalsClassNames(name, constant.getName())) {
          isNameAvailable.set(false);
        }
      }

      @Override
      public void visitElement(@NotNull PsiElement element) {
        // After the first clash the traversal stops descending, since the answer can no longer
        // change.
        if (isNameAvailable.get()) {
          super.visitElement(element);
        }
      }
    });

    return isNameAvailable.get();
  }

  public static boolean isImportSupported(final @NotNull PhpReference reference) {
    return isNotInImport(reference);
  }

  /**
   * @deprecated use {@link PhpCodeInsightUtil#findImportedName(PhpPsiElement, String, PhpGroupUseElement.PhpUseKeyword)}
   */
  @Deprecated
  public static @Nullable String alreadyImported(final @NotNull PhpPsiElement scopeHolder, final @NotNull String fqn) {
    return findImportedName(scopeHolder, fqn, PhpGroupUseElement.PhpUseKeyword.CLASS);
  }

  /**
   * Returns the name under which fqn is already imported with the given keyword: the alias for
   * "use A\B as C", otherwise the declaration's own name. Only the first matching declaration
   * counts; null when none matches.
   */
  public static @Nullable String findImportedName(
    final @NotNull PhpPsiElement scopeHolder,
    final @NotNull String fqn,
    final @NotNull PhpGroupUseElement.PhpUseKeyword keyword
  ) {
    final PhpUse declaration = findDeclarations(scopeHolder, fqn)
      .stream()
      .filter(use -> StringUtil.equals(
        PhpGroupUseElement.getKeyword(use, PhpPsiUtil.getParentByCondition(use, PhpUseList.INSTANCEOF)),
        keyword.getValue()
      ))
      .findFirst()
      .orElse(null);

    if (declaration == null) return null;

    final String aliasName = declaration.getAliasName();
    return aliasName == null ? declaration.getName() : aliasName;
  }

  /**
   * Matches on the target reference's FQN by class-name rules; declarations without a target
   * reference are skipped. Results keep the order of collectImports.
   */
  public static @NotNull Collection<PhpUse> findDeclarations(
    final @NotNull PhpPsiElement scopeHolder,
    final @NotNull String fqn
  ) {
    final List<PhpUseList> lists = collectImports(scopeHolder);
    final List<PhpUse> result = new SmartList<>();

    for (final PhpUseList list : lists) {
      for (final PhpUse declaration : list.getDeclarations()) {
        final PhpReference reference = declaration.getTargetReference();
        if (reference != null && PhpLangUtil.equalsClassNames(reference.getFQN(), fqn)) {
          result.add(declaration);
        }
      }
    }
    return result;
  }

  /**
   * Decided from the raw source text, so only a reference written with a leading backslash counts.
   */
  public static boolean isFullyQualified(@NotNull PhpReference reference) {
    return reference.getText().startsWith("\\");
  }

  /**
   * Uses the stub parent when one is available, so this works on stub-backed elements too. A
   * reference in a trait use inside a class counts as not in an import; a reference in any other
   * use clause does not.
   */
  public static boolean isNotInImport(@NotNull PhpReference reference) {
    PsiElement parent = PsiTreeUtil.getStubOrPsiParent(reference);
    if (parent instanceof PhpUse) {
      return ((PhpUse)parent).isTraitImport();
    }
    return true;
  }

  /**
   * Classifies how anchor is accessed from its position in the tree; anything unmatched, including
   * unknown parents, reads. Example: in "$a += 1" $a gets READ_WRITE_ACCESS; in "$b = &$a" $b gets
   * WRITE_REF_ACCESS and $a READ_REF_ACCESS.
   */
  public static @NotNull Access getAccess(final @NotNull PhpPsiElement anchor) {
    final MultiassignmentExpression multiAssignmentExpression
      = (MultiassignmentExpression)PhpPsiUtil.getParentByCondition(anchor,
                                                                   MultiassignmentExpression.INSTANCEOF);
    // The multi-assignment is looked for among all ancestors, not just the parent, so targets
    // nested inside list(...) or [...] destructuring are found.
    if (multiAssignmentExpression != null) {
      if (MultiassignmentExpressionImpl.getUnpackedVariablesFromMultiAssignment(multiAssignmentExpression).contains(anchor)) {
        return Access.WRITE_ACCESS;
      }
      else if (multiAssignmentExpression.getValue() == anchor) {
        return Access.READ_ACCESS;
      }
    }
    final PsiElement variableParent = anchor.getParent();
    if (variableParent instanceof SelfAssignmentExpression) {
      if (anchor == ((SelfAssignmentExpression)variableParent).getVariable()) {
        return Access.READ_WRITE_ACCESS;
      }
      else {
        return Access.READ_ACCESS;
      }
    }
    else if (variableParent instanceof AssignmentExpression) {
      final boolean assignByReference = PhpWorkaroundUtil.isAssignByReference(((AssignmentExpression)variableParent));
      if (((AssignmentExpression)variableParent).getVariable() == anchor) {
        return assignByReference ? Access.WRITE_REF_ACCESS : Access.WRITE_ACCESS;
      }
      else {
        return assignByReference ? Access.READ_REF_ACCESS : Access.READ_ACCESS;
      }
    }
    else if (variableParent instanceof ForeachStatement) {
      ForeachStatement theForeach = (ForeachStatement)variableParent;
      if (theForeach.getKey() == anchor || theForeach.getValue() == anchor) {
        // A foreach key or value with no preceding sibling drops out of the else-if chain and ends
        // as READ_ACCESS.
        final PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(anchor, true);
        if (prevSibling != null) {
          if (PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType()) {
            return Access.WRITE_REF_ACCESS;
          }
          else {
            return Access.WRITE_ACCESS;
          }
        }
      }
    }
    else if (variableParent instanceof UnaryExpression) {
      // ++$a, $a++
      if (PhpPsiUtil.isOfType(variableParent, PhpElementTypes.INFIX_WRITE_EXPRESSION, PhpElementTypes.POSTFIX_EXPRESSION)) {
        return Access.READ_WRITE_ACCESS;
      }
    }
    else if (variableParent instanceof ParameterList && anchor instanceof Variable) {
      //funcCall(&$a);
      return PhpControlFlowBuilder.getArgumentAccess(
        ObjectUtils.tryCast(variableParent.getParent(), FunctionReference.class),
        getParameterIndex(anchor),
        anchor);
    }
    else if (variableParent instanceof PhpUnset) {
      // unset($a) marks the variable itself as unset, while unset($a['k']) or unset($o->p) only
      // reads the container.
      return (anchor instanceof Variable) ? Access.UNSET_ACCESS : Access.READ_ACCESS;
    }
    else if (variableParent instanceof PhpEmpty || variableParent instanceof PhpIsset) {
      // empty() and isset() check a value without the usual read of an undefined variable.
      return Access.LIGHT_READ_ACCESS;
    }
    else if (variableParent instanceof Global) {
      // "global $x" binds the local name by reference to the global variable.
      return Access.WRITE_REF_ACCESS;
    }
    else if (variableParent instanceof Catch) {
      // The catch clause writes the caught exception into its variable.
      return Access.WRITE_ACCESS;
    }
    else if (variableParent instanceof PhpUseList) {
      // A variable in a PhpUseList is read, by reference when PhpWorkaroundUtil.isReadReference
      // says so.
      return PhpWorkaroundUtil.isReadReference(anchor) ? Access.READ_REF_ACCESS : Access.READ_ACCESS;
    }
    else if (PhpPsiUtil.isOfType(variableParent, PhpElementTypes.STATIC_STATEMENT)) {
      // A static declaration initialises its variable, so it counts as a write.
      return Access.WRITE_ACCESS;
    }
    return Access.READ_ACCESS;
  }

  /**
   * True only for "$var->field" where the object is a plain variable and both names match under
   * PHP's variable and field name rules; a null anchor or any other element gives false.
   */
  public static boolean isSameElementFieldReference(final @Nullable PsiElement anchor, final @NotNull CharSequence variableName,
                                                    final @NotNull CharSequence fieldName) {
    if (anchor instanceof FieldReference) {
      final PhpExpression classReference = ((FieldReference)anchor).getClassReference();
      if ((classReference instanceof Variable) &&
          PhpLangUtil.equalsVariableNames(variableName, ((Variable)classReference).getNameCS()) &&
          PhpLangUtil.equalsFieldNames(fieldName, ((FieldReference)anchor).getNameCS())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects references that go through this import within its file or namespace. A trait use, or
   * a use with no enclosing scope, has none. An aliased import searches for references to the use
   * itself by alias name; otherwise each resolved target is searched by the imported name. Only
   * constants are matched case-sensitively.
   */
  public static Collection<PsiReference> collectReferencesToAlias(@NotNull PhpUse phpUse) {
    if (phpUse.isTraitImport()) {
      return Collections.emptyList();
    }

    PhpPsiElement scopeForUseOperator = findScopeForUseOperator(phpUse);
    if (scopeForUseOperator == null) {
      return Collections.emptyList();
    }
    else if (phpUse.getAliasName() != null) {
      return searchReferencesToAlias(scopeForUseOperator, phpUse, phpUse.getName(), false, !PhpUseImpl.isOfConst(phpUse));
    }
    else {
      List<PsiReference> references = new ArrayList<>();

      for (PhpNamedElement namedElement : resolveTargetReferenceAvoidingDuplicates(phpUse)) {
        references.addAll(searchReferencesToAlias(scopeForUseOperator, namedElement, phpUse.getName(), false, !(namedElement instanceof Constant)));
      }

      return references;
    }
  }

  /**
   * Same searches as collectReferencesToAlias, stopping at the first hit. A non-aliased import
   * whose target resolves to nothing is reported as used, so unresolvable imports are never
   * flagged here.
   */
  public static boolean isUnused(@NotNull PhpUse phpUse) {
    if (phpUse.isTraitImport()) {
      return false;
    }

    PhpPsiElement scopeForUseOperator = findScopeForUseOperator(phpUse);
    if (scopeForUseOperator == null) {
      return false;
    }
    else if (phpUse.getAliasName() != null) {
      return searchReferencesToAlias(scopeForUseOperator, phpUse, phpUse.getName(), true, !PhpUseImpl.isOfConst(phpUse)).isEmpty();
    }
    else {
      Collection<? extends PhpNamedElement> elements = resolveTargetReferenceAvoidingDuplicates(phpUse);
      if (elements.isEmpty()) {
        return false;
      }

      for (PhpNamedElement element : elements) {
        if (!searchReferencesToAlias(scopeForUseOperator, element, phpUse.getName(), true, !(element instanceof Constant)).isEmpty()) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * An aliased import always renames something, so it is needed. A plain import is unnecessary
   * when some resolved non-namespace target lives in the same namespace as the use itself.
   */
  public static boolean isUnnecessary(@NotNull PhpUse phpUse) {
    if (phpUse.isTraitImport()) {
      return false;
    }

    if (phpUse.getAliasName() != null) {
      return false;
    }
    else {
      for (PhpNamedElement element : resolveTargetReferenceAvoidingDuplicates(phpUse)) {
        if (!(element instanceof PhpNamespace) && PhpLangUtil.equalsClassNames(element.getNamespaceName(), phpUse.getNamespaceName())) {
          return true;
        }
      }
      return false;
    }
  }

  public static @NotNull Collection<? extends PhpNamedElement> resolveTargetReferenceAvoidingDuplicates(@NotNull PhpUse phpUse) {
    PhpReference targetReference = phpUse.getTargetReference();

    if (targetReference != null) {
      // keep only one resolve result per element class
      return ((Map<Class<?>, PhpNamedElement>)targetReference.resolveGlobal(false).stream()
        .collect(Collectors.toMap(
          PhpNamedElement::getClass,
          e -> e,
          (e1, e2) -> e1
        ))).values();
    }

    return Collections.emptyList();
  }

  /**
   * Searches only inside the scope element. The collector accepts a reference only when its text
   * starts with the alias name. With findFirstOnly, process returns false once one reference is
   * collected, which makes ReferencesSearch stop early.
   */
  private static @NotNull Collection<PsiReference> searchReferencesToAlias(@NotNull PhpPsiElement scopeForUseOperator, @NotNull PhpNamedElement aliasedNamedElement, @NotNull String aliasedName, boolean findFirstOnly, boolean ignoreCase) {
    LocalSearchScope searchScope = new LocalSearchScope(scopeForUseOperator);

    CommonProcessors.CollectProcessor<PsiReference> collector = new CommonProcessors.CollectProcessor<>() {
      @Override
      public boolean process(PsiReference reference) {
        // super.process adds the reference only when accept passes, so the results list is
        // non-empty exactly after the first accepted reference.
        return super.process(reference) && (!findFirstOnly || getResults().isEmpty());
      }

      @Override
      protected boolean accept(PsiReference reference) {
        return isReferenceToAlias(reference, aliasedName, ignoreCase);
      }
    };

    ReferencesSearch.search(new PhpAliasSearchParameters(aliasedNamedElement, searchScope)).forEach(collector);
    return collector.getResults();
  }

  /**
   * A leading @, as in doc annotations, is stripped before the prefix test. A prefix match also
   * counts qualified uses such as Alias\Sub. References that sit inside a use clause are rejected
   * first.
   */
  private static boolean isReferenceToAlias(@NotNull PsiReference reference, @NotNull String aliasedName, boolean ignoreCase) {
    PsiElement psiElement = reference.getElement();
    if (!canBeReferenceToUse(psiElement)) {
      return false;
    }
    String referenceText = StringUtil.trimStart(psiElement.getText(), "@");
    return ignoreCase ? StringUtil.startsWithIgnoreCase(referenceText, aliasedName) : StringUtil.startsWith(referenceText, aliasedName);
  }

  public static boolean canBeReferenceToUse(PsiElement psiElement) {
    // Rejects an element inside a use declaration below its nearest group statement, unless a
    // class encloses it before a namespace is reached, as with a trait use in a class body.
    return PhpPsiUtil.getParentByCondition(psiElement, true, PhpUse.INSTANCEOF, GroupStatement.INSTANCEOF) == null ||
           PhpPsiUtil.getParentByCondition(psiElement, true, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF) != null;
  }

  /**
   * Joins the immediate namespace text and the name; StringUtil.nullize turns an empty result into
   * null.
   */
  public static @Nullable String getImmediateFQN(@NotNull PhpReference phpReference) {
    return StringUtil.nullize(phpReference.getImmediateNamespaceName() + phpReference.getName());
  }

  /**
   * Maps short names to FQNs visible in the scope, for all import keyword kinds.
   */
  public static @NotNull Map<String, String> getAliasesInScope(@NotNull PhpPsiElement scopeHolder) {
    return getAliasesInScope(scopeHolder, PhpGroupUseElement.PhpUseKeyword.values());
  }

  public static @NotNull Map<String, String> getAliasesInScope(
    @NotNull PhpPsiElement scopeHolder,
    PhpGroupUseElement.PhpUseKeyword... keywords
  ) {
    // Keys are compared case-sensitively by this map. Imports are put first and scope classes
    // second, so a class declared in the scope overwrites an import with the same short name.
    final Map<String, String> aliases = new THashMap<>();

    // use statements
    for (PhpUseList list : collectImports(scopeHolder)) {
      for (PhpUse declaration : list.getDeclarations()) {
        final String keyword = PhpGroupUseElement.getKeyword(declaration, list);

        // Only declarations whose keyword, taken from the declaration or its list, equals one of
        // the requested keywords are added.
        if (Arrays.stream(keywords).anyMatch(s -> StringUtil.equals(s.getValue(), keyword))) {
          final String original = declaration.getFQN();
          final String name = declaration.getName();

          aliases.put(name, original);
        }
      }
    }

    // class definitions
    scopeHolder.acceptChildren(new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        aliases.put(clazz.getName(), clazz.getFQN());
      }

      @Override
      public void visitPhpGroupStatement(GroupStatement groupStatement) {
        // Only group statements are descended into; other elements' children are never visited, so
        // nested classes are picked up only through group statements.
        groupStatement.acceptChildren(this);
      }
    });
    return aliases;
  }

  /**
   * Looks past the opening tag for the sibling that the condition selects and requires it to be a
   * declare with a strict_types directive whose value text is exactly "1". Any other value text,
   * such as 0, or a file without that declare, gives false.
   */
  public static boolean isStrictTypes(@NotNull PhpFile file) {
    PsiElement phpOpeningTag = file.getFirstChild().getFirstChild();
    if (phpOpeningTag == null) return false;

    PsiElement declare = PhpPsiUtil.getNextSibling(phpOpeningTag, Conditions.not(Statement.INSTANCEOF));
    if (declare instanceof Declare) {
      var directive = DeclareImpl.getStrictTypesDirective((Declare)declare);
      if (directive != null) {
        var expression = (PhpExpression)PhpPsiUtil.getChildByCondition(directive, PhpExpression.INSTANCEOF);
        return expression != null && "1".equals(expression.getText());
      }
    }

    return false;
  }

  /**
   * True when the argument is preceded by the variadic token, as in f(...$args).
   */
  public static boolean isUnpackedArgument(@NotNull PsiElement parameter) {
    return PhpPsiUtil.isOfType(
      PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parameter, true),
      PhpTokenTypes.opVARIADIC
    );
  }

  /**
   * For a call, tries in order: functions resolved locally, the built-in table, then index-backed
   * global resolution. For "new", resolves the class and checks its constructor, or the method
   * when resolution yields a method directly. The global flag gates the index-backed steps, and p
   * is the 0-based argument position, -1 when not found.
   */
  public static boolean isPassByRefParameter(@NotNull PsiElement parameter, boolean global) {
    PsiElement parameterList = parameter.getParent();
    if (!(parameterList instanceof ParameterList)) {
      return false;
    }
    PsiElement parent = parameterList.getParent();
    if (parent instanceof FunctionReference) {
      int p = getParameterIndex(parameter);
      // first, try local resolve
      Stream<Function> localResolvedFunctions = localResolveFunctions((FunctionReference)parent);
      if (localResolvedFunctions.anyMatch(e -> isPassByRef(e, parameter))) {
        return true;
      }
      FunctionReference functionReference = (FunctionReference)parent;
      // A call with no name, such as $f(...), cannot be looked up by name, so only the local
      // closures checked above apply.
      if (StringUtil.isEmpty(functionReference.getName())) {
        return false;
      }
      // Otherwise, try a hardcoded list of standard functions
      String fqn = functionReference.getFQN();
      final String name = fqn != null ? PhpLangUtil.toShortName(fqn): null;
      if (StringUtil.isEmpty(name)) {
        return false;
      }
      // The table is scanned in order and the scan stops at the first entry whose name sorts after
      // the target, so it must stay sorted ascending by String.compareTo. Example: for end(...)
      // with p = 0, entries up to "enchant_dict_quick_check" compare below "end", the "end" row
      // matches with index 0, and the result is true.
      for (Object[] sig : STD_LIB_FUN_WITH_REF_ARGS) {
        int c = ((String)sig[0]).compareTo(name);
        if (c > 0) break; // list is sorted by name, no need to search further
        // sig[1] is a boxed Integer and p is autoboxed, so equals compares the numeric argument
        // index.
        if (c == 0 && sig[1].equals(p)) {
          return true;
        }
      }
      // Finally, try resolve global by indices to check if there are any functions with the same name that declare refs
      if (p >= 0 && global && mayHaveRefParams(functionReference, name)) {
        ResolveResult[] results = functionReference.multiResolve(false);
        for (ResolveResult result : results) {
          PsiElement function = result.getElement();
          if (function instanceof Function f && isPassByRef(f, parameter)) {
            return true;
          }
        }
      }
    }
    else if (parent instanceof NewExpression) {
      int p = getParameterIndex(parameter);
      if (p >= 0 && global) {
        ClassReference reference = ((NewExpression)parent).getClassReference();
        if (reference != null) {
          ResolveResult[] results = reference.multiResolve(false);
          for (ResolveResult result : results) {
            PsiElement resolved = result.getElement();
            Method method = resolved instanceof Method ? (Method)resolved
                                                       : resolved instanceof PhpClass ? ((PhpClass)resolved).getConstructor() : null;
            if (method != null && isPassByRef(method, parameter)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Finds callees without the global index. A nameless call through a variable yields the closures
   * assigned to that variable; a method call on $this yields the methods found through the
   * enclosing class hierarchy. Every other call gives an empty stream.
   */
  public static Stream<Function> localResolveFunctions(@NotNull FunctionReference functionReference) {
    if (StringUtil.isEmpty(functionReference.getName())) {
      PhpPsiElement nameIdentifier = functionReference.getFirstPsiChild();
      if (nameIdentifier instanceof Variable) {
        Set<PhpNamedElement> localClosures = new HashSet<>();
        FunctionReferenceImpl.addAssignedClosures((Variable)nameIdentifier, localClosures);
        return StreamEx.of(localClosures).select(Function.class);
      }
    }
    else if (functionReference instanceof MethodReferenceImpl &&
             PhpLangUtil.isThisReference(((MethodReference)functionReference).getClassReference())) {
      // find method in local class or its parents / interfaces / abstract
      Set<? extends PhpNamedElement> localMethods = MemberReferenceImpl.resolveThisReference(((MethodReferenceImpl)functionReference));
      if (localMethods != null) {
        return StreamEx.of(localMethods).select(Function.class);
      }
    }
    return Stream.empty();
  }

  /**
   * The name indexes store a boolean per definition; any true value means some function or method
   * with this name may take reference parameters. A receiver class with trait uses makes this
   * return true without consulting the index.
   */
  private static boolean mayHaveRefParams(@NotNull FunctionReference functionReference, String name) {
    GlobalSearchScope scope = PhpIndex.getInstance(functionReference.getProject()).getSearchScope();
    List<Boolean> candidates;
    if (functionReference instanceof MethodReference) {
      if (classHasTraitUseRules((MethodReference)functionReference)) return true;
      candidates = FileBasedIndex.getInstance().getValues(PhpMethodNameIndex.KEY, name, scope);
    }
    else {
      candidates = FileBasedIndex.getInstance().getValues(PhpFunctionNameIndex.KEY, name, scope);
    }
    return candidates.stream().anyMatch(Boolean::booleanValue);
  }

  /**
   * Resolves the receiver expression's type globally and checks every class found for each type
   * FQN for trait uses; a call without a receiver gives false.
   */
  private static boolean classHasTraitUseRules(MethodReference reference) {
    PhpExpression classReference = reference.getClassReference();
    if (classReference == null) {
      return false;
    }
    PhpIndex index = PhpIndex.getInstance(reference.getProject());
    return classReference.getType().global(reference.getProject()).getTypes().stream()
      .anyMatch(fqn -> index.getClassesByFQN(fqn).stream().anyMatch(PhpClass::hasTraitUses));
  }

  /**
   * Each row is a function name and a 0-based argument index passed by reference; a function with
   * several such arguments has one adjacent row per index. Rows must stay sorted ascending by
   * name, because isPassByRefParameter stops scanning at the first larger name and would miss
   * anything out of order.
   */
  public static final Object[] @NlsSafe [] STD_LIB_FUN_WITH_REF_ARGS = {
    new Object[]{"apc_dec", 2},
    new Object[]{"apc_fetch", 1},
    new Object[]{"apc_inc", 2},
    new Object[]{"apcu_dec", 2},
    new Object[]{"apcu_fetch", 1},
    new Object[]{"apcu_inc", 2},
    new Object[]{"array_multisort", 0},
    new Object[]{"array_multisort", 1},
    new Object[]{"array_pop", 0},
    new Object[]{"array_push", 0},
    new Object[]{"array_shift", 0},
    new Object[]{"array_splice", 0},
    new Object[]{"array_unshift", 0},
    new Object[]{"array_walk", 0},
    new Object[]{"array_walk_recursive", 0},
    new Object[]{"arsort", 0},
    new Object[]{"asort", 0},
    new Object[]{"call_user_method", 1},
    new Object[]{"call_user_method_array", 1},
    new Object[]{"collator_asort", 1},
    new Object[]{"collator_sort", 1},
    new Object[]{"collator_sort_with_sort_keys", 1},
    new Object[]{"curl_multi_exec", 1},
    new Object[]{"curl_multi_info_read", 1},
    new Object[]{"datefmt_localtime", 2},
    new Object[]{"datefmt_parse", 2},
    new Object[]{"dns_get_mx", 1},
    new Object[]{"dns_get_mx", 2},
    new Object[]{"dns_get_record", 2},
    new Object[]{"dns_get_record", 3},
    new Object[]{"each", 0},
    new Object[]{"enchant_dict_quick_check", 2},
    new Object[]{"end", 0},
    new Object[]{"ereg", 2},
    new Object[]{"eregi", 2},
    new Object[]{"exec", 1},
    new Object[]{"exec", 2},
    new Object[]{"exif_thumbnail", 1},
    new Object[]{"exif_thumbnail", 2},
    new Object[]{"exif_thumbnail", 3},
    new Object[]{"flock", 2},
    new Object[]{"fscanf", 2},
    new Object[]{"fsockopen", 2},
    new Object[]{"fsockopen", 3},
    new Object[]{"ftp_alloc", 2},
    new Object[]{"getimagesize", 1},
    new Object[]{"getimagesizefromstring", 1},
    new Object[]{"getmxrr", 1},
    new Object[]{"getmxrr", 2},
    new Object[]{"getopt", 2},
    new Object[]{"gmp_clrbit", 0},
    new Object[]{"gmp_setbit", 0},
    new Object[]{"grapheme_extract", 4},
    new Object[]{"headers_sent", 0},
    new Object[]{"headers_sent", 1},
    new Object[]{"http_build_url", 3},
    new Object[]{"http_get", 2},
    new Object[]{"http_head", 2},
    new Object[]{"http_negotiate_charset", 1},
    new Object[]{"http_negotiate_content_type", 1},
    new Object[]{"http_negotiate_language", 1},
    new Object[]{"http_post_data", 3},
    new Object[]{"http_post_fields", 4},
    new Object[]{"http_put_data", 3},
    new Object[]{"http_put_file", 3},
    new Object[]{"http_put_stream", 3},
    new Object[]{"http_request", 4},
    new Object[]{"idn_to_ascii", 3},
    new Object[]{"idn_to_utf8", 3},
    new Object[]{"intltz_get_canonical_id", 1},
    new Object[]{"intltz_get_offset", 3},
    new Object[]{"intltz_get_offset", 4},
    new Object[]{"is_callable", 2},
    new Object[]{"krsort", 0},
    new Object[]{"ksort", 0},
    new Object[]{"ldap_control_paged_result_response", 2},
    new Object[]{"ldap_control_paged_result_response", 3},
    new Object[]{"ldap_exop", 4},
    new Object[]{"ldap_exop", 5},
    new Object[]{"ldap_exop_passwd", 4},
    new Object[]{"ldap_get_option", 2},
    new Object[]{"ldap_parse_exop", 2},
    new Object[]{"ldap_parse_exop", 3},
    new Object[]{"ldap_parse_reference", 2},
    new Object[]{"ldap_parse_result", 2},
    new Object[]{"ldap_parse_result", 3},
    new Object[]{"ldap_parse_result", 4},
    new Object[]{"ldap_parse_result", 5},
    new Object[]{"ldap_parse_result", 6},
    new Object[]{"mb_convert_variables", 2},
    new Object[]{"mb_convert_variables", 3},
    new Object[]{"mb_ereg", 2},
    new Object[]{"mb_eregi", 2},
    new Object[]{"mb_parse_str", 1},
    new Object[]{"mbereg", 2},
    new Object[]{"mberegi", 2},
    new Object[]{"mqseries_back", 1},
    new Object[]{"mqseries_back", 2},
    new Object[]{"mqseries_begin", 2},
    new Object[]{"mqseries_begin", 3},
    new Object[]{"mqseries_close", 3},
    new Object[]{"mqseries_close", 4},
    new Object[]{"mqseries_cmit", 1},
    new Object[]{"mqseries_cmit", 2},
    new Object[]{"mqseries_conn", 1},
    new Object[]{"mqseries_conn", 2},
    new Object[]{"mqseries_conn", 3},
    new Object[]{"mqseries_connx", 1},
    new Object[]{"mqseries_connx", 2},
    new Object[]{"mqseries_connx", 3},
    new Object[]{"mqseries_connx", 4},
    new Object[]{"mqseries_disc", 1},
    new Object[]{"mqseries_disc", 2},
    new Object[]{"mqseries_get", 2},
    new Object[]{"mqseries_get", 3},
    new Object[]{"mqseries_get", 4},
    new Object[]{"mqseries_get", 5},
    new Object[]{"mqseries_get", 6},
    new Object[]{"mqseries_get", 7},
    new Object[]{"mqseries_get", 8},
    new Object[]{"mqseries_inq", 5},
    new Object[]{"mqseries_inq", 7},
    new Object[]{"mqseries_inq", 8},
    new Object[]{"mqseries_inq", 9},
    new Object[]{"mqseries_open", 1},
    new Object[]{"mqseries_open", 3},
    new Object[]{"mqseries_open", 4},
    new Object[]{"mqseries_open", 5},
    new Object[]{"mqseries_put", 2},
    new Object[]{"mqseries_put", 3},
    new Object[]{"mqseries_put", 5},
    new Object[]{"mqseries_put", 6},
    new Object[]{"mqseries_put1", 1},
    new Object[]{"mqseries_put1", 2},
    new Object[]{"mqseries_put1", 3},
    new Object[]{"mqseries_put1", 5},
    new Object[]{"mqseries_put1", 6},
    new Object[]{"mqseries_set", 8},
    new Object[]{"mqseries_set", 9},
    new Object[]{"msg_receive", 2},
    new Object[]{"msg_receive", 4},
    new Object[]{"msg_receive", 7},
    new Object[]{"msg_send", 5},
    new Object[]{"mssql_bind", 2},
    new Object[]{"mysqli_bind_result", 2},
    new Object[]{"mysqli_poll", 0},
    new Object[]{"mysqli_poll", 1},
    new Object[]{"mysqli_poll", 2},
    new Object[]{"mysqli_stmt_bind_param", 2},
    new Object[]{"mysqli_stmt_bind_param", 3},
    new Object[]{"mysqli_stmt_bind_result", 1},
    new Object[]{"mysqli_stmt_bind_result", 2},
    new Object[]{"natcasesort", 0},
    new Object[]{"natsort", 0},
    new Object[]{"ncurses_color_content", 1},
    new Object[]{"ncurses_color_content", 2},
    new Object[]{"ncurses_color_content", 3},
    new Object[]{"ncurses_getmaxyx", 1},
    new Object[]{"ncurses_getmaxyx", 2},
    new Object[]{"ncurses_getmouse", 0},
    new Object[]{"ncurses_getyx", 1},
    new Object[]{"ncurses_getyx", 2},
    new Object[]{"ncurses_instr", 0},
    new Object[]{"ncurses_mouse_trafo", 0},
    new Object[]{"ncurses_mouse_trafo", 1},
    new Object[]{"ncurses_mousemask", 1},
    new Object[]{"ncurses_pair_content", 1},
    new Object[]{"ncurses_pair_content", 2},
    new Object[]{"ncurses_wmouse_trafo", 1},
    new Object[]{"ncurses_wmouse_trafo", 2},
    new Object[]{"next", 0},
    new Object[]{"numfmt_parse", 3},
    new Object[]{"numfmt_parse_currency", 2},
    new Object[]{"numfmt_parse_currency", 3},
    new Object[]{"oci_bind_array_by_name", 2},
    new Object[]{"oci_bind_by_name", 2},
    new Object[]{"oci_define_by_name", 2},
    new Object[]{"oci_fetch_all", 1},
    new Object[]{"ocibindbyname", 2},
    new Object[]{"ocidefinebyname", 2},
    new Object[]{"ocifetchinto", 1},
    new Object[]{"ocifetchstatement", 1},
    new Object[]{"odbc_fetch_into", 1},
    new Object[]{"openssl_cms_read", 1},
    new Object[]{"openssl_csr_export", 1},
    new Object[]{"openssl_csr_new", 1},
    new Object[]{"openssl_encrypt", 5},
    new Object[]{"openssl_open", 1},
    new Object[]{"openssl_pkcs12_export", 1},
    new Object[]{"openssl_pkcs12_read", 1},
    new Object[]{"openssl_pkcs7_read", 1},
    new Object[]{"openssl_pkey_export", 1},
    new Object[]{"openssl_private_decrypt", 1},
    new Object[]{"openssl_private_encrypt", 1},
    new Object[]{"openssl_public_decrypt", 1},
    new Object[]{"openssl_public_encrypt", 1},
    new Object[]{"openssl_random_pseudo_bytes", 1},
    new Object[]{"openssl_seal", 1},
    new Object[]{"openssl_seal", 2},
    new Object[]{"openssl_seal", 5},
    new Object[]{"openssl_sign", 1},
    new Object[]{"openssl_spki_export", 0},
    new Object[]{"openssl_spki_export_challenge", 0},
    new Object[]{"openssl_spki_new", 0},
    new Object[]{"openssl_spki_new", 1},
    new Object[]{"openssl_spki_verify", 0},
    new Object[]{"openssl_x509_export", 1},
    new Object[]{"parse_str", 1},
    new Object[]{"passthru", 1},
    new Object[]{"pcntl_sigprocmask", 2},
    new Object[]{"pcntl_sigtimedwait", 1},
    new Object[]{"pcntl_sigwaitinfo", 1},
    new Object[]{"pcntl_wait", 0},
    new Object[]{"pcntl_wait", 2},
    new Object[]{"pcntl_waitpid", 1},
    new Object[]{"pcntl_waitpid", 3},
    new Object[]{"pfsockopen", 2},
    new Object[]{"pfsockopen", 3},
    new Object[]{"preg_filter", 4},
    new Object[]{"preg_match", 2},
    new Object[]{"preg_match_all", 2},
    new Object[]{"preg_replace", 4},
    new Object[]{"preg_replace_callback", 4},
    new Object[]{"preg_replace_callback_array", 3},
    new Object[]{"prev", 0},
    new Object[]{"proc_open", 2},
    new Object[]{"reset", 0},
    new Object[]{"rsort", 0},
    new Object[]{"settype", 0},
    new Object[]{"shuffle", 0},
    new Object[]{"similar_text", 2},
    new Object[]{"socket_create_pair", 3},
    new Object[]{"socket_getpeername", 1},
    new Object[]{"socket_getpeername", 2},
    new Object[]{"socket_getsockname", 1},
    new Object[]{"socket_getsockname", 2},
    new Object[]{"socket_recv", 1},
    new Object[]{"socket_recvfrom", 1},
    new Object[]{"socket_recvfrom", 4},
    new Object[]{"socket_recvfrom", 5},
    new Object[]{"socket_select", 0},
    new Object[]{"socket_select", 1},
    new Object[]{"socket_select", 2},
    new Object[]{"sodium_add", 0},
    new Object[]{"sodium_crypto_generichash_update", 0},
    new Object[]{"sodium_crypto_secretstream_xchacha20poly1305_pull", 0},
    new Object[]{"sodium_crypto_secretstream_xchacha20poly1305_push", 0},
    new Object[]{"sodium_crypto_secretstream_xchacha20poly1305_rekey", 0},
    new Object[]{"sodium_increment", 0},
    new Object[]{"sodium_memzero", 0},

    new Object[]{"sort", 0},
    new Object[]{"sqlite_exec", 2},
    new Object[]{"sqlite_factory", 2},
    new Object[]{"sqlite_open", 2},
    new Object[]{"sqlite_popen", 2},
    new Object[]{"sqlite_query", 3},
    new Object[]{"sqlite_unbuffered_query", 3},
    new Object[]{"sscanf", 2},
    new Object[]{"ssh2_poll", 0},
    new Object[]{"str_ireplace", 3},
    new Object[]{"str_replace", 3},
    new Object[]{"stream_select", 0},
    new Object[]{"stream_select", 1},
    new Object[]{"stream_select", 2},
    new Object[]{"stream_socket_accept", 2},
    new Object[]{"stream_socket_client", 1},
    new Object[]{"stream_socket_client", 2},
    new Object[]{"stream_socket_recvfrom", 3},
    new Object[]{"stream_socket_server", 1},
    new Object[]{"stream_socket_server", 2},
    new Object[]{"system", 1},
    new Object[]{"uasort", 0},
    new Object[]{"uksort", 0},
    new Object[]{"usort", 0},
    new Object[]{"wincache_ucache_dec", 2},
    new Object[]{"wincache_ucache_get", 1},
    new Object[]{"wincache_ucache_inc", 2},
    new Object[]{"xml_parse_into_struct", 2},
    new Object[]{"xml_parse_into_struct", 3},
    new Object[]{"xml_set_object", 1},
    new Object[]{"xmlrpc_decode_request", 1},
    new Object[]{"xmlrpc_set_type", 0},
    new Object[]{"yaml_parse", 2},
    new Object[]{"yaml_parse_file", 2},
    new Object[]{"yaml_parse_url", 2}
  };

  /**
   * Maps the argument's position in the call to the declared parameter through
   * PhpParamsInspection.getMappedParam and checks whether that parameter is declared by reference.
   * An argument that is not inside an argument list gives false.
   */
  public static boolean isPassByRef(@NotNull Function function, PsiElement argument) {
    ParameterList parameterList = ObjectUtils.tryCast(argument.getParent(), ParameterList.class);
    if (parameterList == null) {
      return false;
    }
    Parameter parameter = PhpParamsInspection.getMappedParam(Arrays.asList(parameterList.getParameters()),
                                                             Arrays.asList(function.getParameters()), getParameterIndex(argument));
    return parameter != null && parameter.isPassByRef();
  }

  /**
   * Builds the type from local resolution only, without global index lookups.
   */
  public static @NotNull PhpType getLocalType(final @NotNull PhpReference phpReference) {
    return getLocalType(phpReference, phpReference.resolveLocal());
  }

  public static @NotNull PhpType getLocalType(final @NotNull PhpReference phpReference,
                                              final Collection<? extends PhpNamedElement> targets) {
    // With no resolved targets each |-separated part of the reference's signature becomes one type
    // entry; otherwise the type is taken from each target.
    PhpType type = new PhpType();
    if (targets.size() == 0) {
      final String signature = phpReference.getSignature();
      for (String sig : StringUtil.split(signature, "|")) {
        type.add(sig);
      }
    }
    else {
      for (PhpNamedElement target : targets) {
        type.add(target);
      }
    }
    return type;
  }

  /**
   * 0-based position among the call's arguments, matching the indexes in
   * STD_LIB_FUN_WITH_REF_ARGS; -1 when the parent is not a ParameterList or the element is not
   * among its parameters.
   */
  public static int getParameterIndex(@NotNull PsiElement parameter) {
    PsiElement parent = parameter.getParent();
    if (!(parent instanceof ParameterList)) {
      return -1;
    }
    return ArrayUtil.indexOf(((ParameterList)parent).getParameters(), parameter);
  }

  /**
   * Separate parameter type for the import-alias searches above, letting reference searchers tell
   * these searches apart from ordinary ones. The true argument tells the search to ignore access
   * scope, so the given local scope is used as is.
   */
  public static class PhpAliasSearchParameters extends ReferencesSearch.SearchParameters {
    public PhpAliasSearchParameters(@NotNull PsiElement elementToSearch, @NotNull SearchScope scope) {
      super(elementToSearch, scope, true);
    }
  }
}
