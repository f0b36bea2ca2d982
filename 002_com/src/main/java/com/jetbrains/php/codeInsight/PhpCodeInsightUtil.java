/*
 * Provides static helpers for PHP code insight. They read constant values from literals, decide
 * whether an expression's result is used, and build the shortest name for a fully qualified name
 * from the imports of a file or namespace. They also detect import name conflicts and unused or
 * unnecessary use declarations, classify how a variable is accessed, and decide whether an
 * argument is passed by reference or a call targets a known pure library function. The import
 * helpers work on a "use operator scope", the nearest PhpFile or PhpNamespace returned by
 * findScopeForUseOperator, and read its use lists through collectImports, which caches them per
 * scope until any PSI change. The pass-by-reference check runs from cheap to costly: local
 * closures and $this methods, then the sorted built-in table, then a name index lookup and finally
 * full resolution.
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
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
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
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Stateless holder of static helpers and constant tables; the private constructor keeps it from
 * being instantiated.
 */
public final class PhpCodeInsightUtil {

  /**
   * Returns the int value of a NUMBER literal, or null for any other element, for a NUMBER node
   * with no child token, and for text that cannot be parsed.
   */
  @Nullable
  public static Integer toInt(@NotNull PsiElement element) {
    // The element must have an AST node; a node-less element would fail here before any type
    // check.
    final ASTNode elementNode = element.getNode();
    final IElementType elementType = elementNode.getElementType();
    if (PhpElementTypes.NUMBER.equals(elementType)) {
      final ASTNode childNode = elementNode.getFirstChildNode();
      if (childNode == null){
        return null;
      }
      final IElementType childNodeType = childNode.getElementType();
      // tsINTEGERS is a token set, so every integer token kind it contains goes through
      // Integer.parseInt on the literal text.
      if (PhpTokenTypes.tsINTEGERS.contains(childNodeType)){
        try {
          // Integer.parseInt rejects values outside the int range, so a literal such as 2147483648
          // ends in the catch below and the method returns null instead of a wrapped value.
          return Integer.parseInt(PhpPsiUtil.getLiteralText(childNode.getPsi()));
        }
        catch (NumberFormatException exception) {
          // parse number exception
        }
      }
      else if (PhpTokenTypes.FLOAT_LITERAL.equals(childNodeType)){
        try {
          // The float is narrowed by a Java cast, which truncates toward zero and clamps: "3.99"
          // gives 3, "-2.5" gives -2, and "1e20" gives Integer.MAX_VALUE rather than failing.
          return (int)Float.parseFloat(PhpPsiUtil.getLiteralText(childNode.getPsi()));
        }
        catch (NumberFormatException exception) {
          // parse number exception
        }
      }
    }

    return null;
  }

  /**
   * Yields the literal's contents only when the literal has no PSI children; a literal with child
   * elements is not treated as constant text and gives null.
   */
  @Nullable
  public static String toString(@NotNull StringLiteralExpression stringLiteralExpression) {
    if (stringLiteralExpression.getChildren().length == 0) {
      return stringLiteralExpression.getContents();
    }
    return null;
  }

  /**
   * Casting is allowed here, so a numeric literal also yields its source text, e.g. 42 gives "42".
   */
  @Nullable
  public static String toString(@NotNull PsiElement element) {
    return toString(element, true);
  }

  /**
   * Resolves three static forms to text: a string literal through the overload above, a NUMBER
   * literal's own text when allowCasting is set, and Foo::class to the FQN of Foo. Every other
   * element, and null, yields null.
   */
  @Nullable
  public static String toString(@Nullable PsiElement element, boolean allowCasting) {
    if (element == null) return null;

    final ASTNode elementNode = element.getNode();
    final IElementType elementType = elementNode.getElementType();

    if (element instanceof StringLiteralExpression) {
      return toString((StringLiteralExpression) element);
    }
    else if (allowCasting && elementType == PhpElementTypes.NUMBER) {
      // The number's source text is returned unchanged, with no normalisation; a literal written
      // as 0x1F stays "0x1F".
      return PhpPsiUtil.getLiteralText(element);
    }
    else if (element instanceof ClassConstantReference && PhpLangUtil.equalsClassConstantNames(((ClassConstantReference)element).getName(), "class")) {
      PhpExpression reference = ((ClassConstantReference)element).getClassReference();
      // Only a plain ClassReference on the left of ::class is turned into a name; any other class
      // expression falls through to null.
      if (reference instanceof ClassReference) {
        return ((ClassReference)reference).getFQN();
      }
    }

    return null;
  }

  /**
   * Treats a function body as empty when it has no PhpPsiElement other than doc comments.
   * findChildOfType searches descendants, so the first GroupStatement in tree order is taken as
   * the body.
   */
  public static boolean isEmptyBody(@NotNull Function function) {
    GroupStatement child = PsiTreeUtil.findChildOfType(function, GroupStatement.class);
    // A function with no GroupStatement at all, such as an abstract or interface method, also
    // counts as empty because the loop is skipped.
    if (child != null) {
      for (PsiElement psiElement : child.getChildren()) {
        if (psiElement instanceof PhpPsiElement && !(psiElement instanceof PhpDocPsiElement)) return false;
      }
    }

    return true;
  }

  /**
   * True only for a constant reference named null in any letter case, so NULL, Null and null all
   * match; any other element kind gives false.
   */
  public static boolean isNull(@Nullable PsiElement value) {
    if (!(value instanceof ConstantReference)) return false;
    String name = ((ConstantReference)value).getName();
    return name != null && PhpLangUtil.equalsIgnoreCase("null", name);
  }

  /**
   * Decides whether the value an expression produces is consumed by its surroundings by looking at
   * the direct parent, and climbing only through the silence operator and ternary branches. The
   * element must have a parent, since the parent's node is read without a null check.
   */
  public static boolean isResultUsed(@NotNull PsiElement element) {
    final PsiElement parent = element.getParent();

    // A name inside a use declaration is never a value.
    if (parent instanceof PhpUse) return false;

    final IElementType parentNodeType = parent.getNode().getElementType();
    // A plain expression statement, e.g. foo(); on its own line, discards the result.
    if (parent instanceof Statement && parentNodeType == PhpElementTypes.STATEMENT) {
      return false;
    }

    if (parent instanceof For) {
      // In a for header only the condition expressions are consumed; the results of the init and
      // step parts are thrown away, so for ($i = 0; $i < 3; $i++) reports used only for $i < 3.
      return ArrayUtil.contains(element, ((For)parent).getConditionalExpressions());
    }

    // An expression placed directly in a block does not feed anything.
    if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentNodeType)) return false;

    if (parent instanceof UnaryExpression) {
      if (isSilenceExpression((UnaryExpression)parent)) {
        // @expr passes its operand's value through unchanged, so usage depends on where the whole
        // silenced expression sits.
        return isResultUsed(parent);
      }
    }
    else if (parent instanceof TernaryExpression) {
      // A ternary branch is used only if the ternary itself is used: in $a ? f() : g(); as a
      // statement, f() climbs to the ternary, then to the statement, and gives false. The
      // condition is always consumed, so it returns true.
      if (element != ((TernaryExpression)parent).getCondition()) {
        return isResultUsed(parent);
      }
    }

    // Any other parent, such as an assignment, argument list or return, is taken as consuming the
    // value.
    return true;
  }

  /**
   * Matches the same two element types that getAccess maps to READ_WRITE_ACCESS, so both agree on
   * which unary forms write their operand.
   */
  public static boolean isIncrementOrDecrementExpression(@NotNull UnaryExpression expression) {
    return PhpPsiUtil.isOfType(expression, PhpElementTypes.INFIX_WRITE_EXPRESSION, PhpElementTypes.POSTFIX_EXPRESSION);
  }

  public static boolean isSilenceExpression(@NotNull UnaryExpression expression) {
    // Compares the operator token with opSILENCE, the @ operator that suppresses errors.
    return PhpPsiUtil.isOfType(expression.getOperation(), PhpTokenTypes.opSILENCE);
  }

  /**
   * Looks at the token just before the foreach key or value, with whitespace skipped. An & there,
   * as in foreach ($list as &$item), means the loop variable is bound by reference.
   */
  public static boolean isForeachKeyOrValueAssignedByReference(@NotNull PhpReference key) {
    PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(key, true);
    return prevSibling != null && PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType();
  }

  /**
   * Reports whether any class named by the type declares or inherits a method with the given name,
   * not counting one that comes from the root object class. A null name gives false at once.
   */
  public static boolean hasMagicMethod(@NotNull PhpType type, @NotNull PhpIndex index, @Nullable String magicName) {
    if (magicName == null) {
      return false;
    }

    for (String fqn : type.getTypes()) {
      // getAnyByFQN can return several classes for one FQN, e.g. duplicates in different files,
      // and each one is checked.
      Collection<PhpClass> classes = index.getAnyByFQN(fqn);
      for (PhpClass aClass : classes) {
        Method method = aClass.findMethodByName(magicName);
        if (method != null) {
          PhpClass containingClass = method.getContainingClass();
          // A method whose containing class is the one PhpLangUtil.isObject recognises does not
          // count, so only methods declared by user or library classes make this true.
          if (containingClass != null && !PhpLangUtil.isObject(containingClass)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  public static boolean isScopeForUseOperator(@NotNull PhpPsiElement element) {
    // A scope is a PhpFile or a PhpNamespace, the two places where use declarations take effect.
    return USE_OPERATOR_SCOPES_CONDITION.value(element);
  }

  @Nullable
  public static PhpPsiElement findScopeForUseOperator(@NotNull PsiElement psiElement) {
    // Returns the nearest file or namespace container as selected by
    // USE_OPERATOR_SCOPES_CONDITION, or null when none is found.
    return (PhpPsiElement)PhpPsiUtil.getParentByCondition(psiElement, false, USE_OPERATOR_SCOPES_CONDITION);
  }

  public static boolean hasQualifier(@NotNull PhpReference reference) {
    // Counts as qualified if the reference has a namespace-part child, as in Foo\Bar or \Bar, or
    // starts with the namespace keyword, as in namespace\Bar; a bare Bar is unqualified.
    return PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF) != null
           || PhpPsiUtil.isOfType(reference.getFirstChild(), PhpTokenTypes.kwNAMESPACE);
  }

  public static boolean hasQualifier(@NotNull String name) {
    // Any backslash counts, so "\Foo" with only a leading separator is reported as qualified too.
    return name.contains("\\");
  }

  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
    // Defaults: the current namespace prefix may be dropped, and import aliases may be used.
    return createQualifiedName(scopeForUseOperator, fqn, true, true);
  }

  /**
   * Builds the shortest name that refers to fqn from inside the scope. Primitive types are
   * returned in presentable form. A class in the scope's own namespace gets its short name unless
   * an import already claims that short name. Otherwise the name starts as fqn, minus the current
   * namespace prefix when allowed, and is replaced by any import-based form that is unqualified or
   * shorter.
   */
  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator,
                                           @NotNull String fqn,
                                           boolean useCurrentNamespace,
                                           boolean allowClassAliases) {
    PhpContractUtil.assertFqn(fqn);
    // Primitive names such as int or string are never imported, so they skip all namespace and
    // import logic.
    if (PhpType.isPrimitiveType(fqn)) {
      return PhpLangUtil.toPresentableFQN(fqn);
    }

    if (isSameNamespace(scopeForUseOperator, fqn)) {
      final String shortName = PhpLangUtil.toShortName(fqn);

      // If an import already binds the same short name, writing the short name would resolve to
      // the imported class. The full FQN with its leading backslash is returned instead.
      if (isAliasUsed(scopeForUseOperator, shortName)) {
        return fqn;
      }

      return shortName;
    }

    String qualifiedName = fqn;
    // The prefix is dropped only inside a real, non-global namespace. For namespace \App and fqn
    // \App\Models\User the result is Models\User. A file scope keeps the full fqn, and trimStart
    // leaves an fqn from another namespace unchanged.
    if (useCurrentNamespace && scopeForUseOperator instanceof PhpNamespace) {
      final String namespaceFqn = ((PhpNamespace)scopeForUseOperator).getFQN();
      if (PhpLangUtil.isFqn(namespaceFqn) && !PhpLangUtil.isGlobalNamespaceFQN(namespaceFqn)) {
        String prefix = namespaceFqn + "\\";
        qualifiedName = StringUtil.trimStart(fqn, prefix);
      }
    }

    // Example in namespace \App for \App\Models\User: use App\Models; yields Models\User, which
    // has a qualifier and is not shorter, so it is not taken. use App\Models\User; yields User,
    // which is unqualified and wins.
    for (@NotNull PhpUseList anImport : collectImports(scopeForUseOperator)) {
      for (PhpUse declaration : anImport.getDeclarations()) {
        String name = createQualifiedName(fqn, declaration.getFQN(), declaration.getAliasName(), allowClassAliases);
        // Any unqualified candidate replaces the current name even if an earlier one was
        // unqualified too, so with several matching imports the last one of them decides.
        if (name != null && (!hasQualifier(name) || name.length() < qualifiedName.length())) {
          qualifiedName = name;
        }
      }
    }

    return qualifiedName;
  }

  /**
   * True if any use declaration in the scope binds the given name, compared with class-name rules;
   * imports of every keyword kind are checked.
   */
  private static boolean isAliasUsed(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String name) {
    for (@NotNull PhpUseList anImport : collectImports(scopeForUseOperator)) {
      for (PhpUse declaration : anImport.getDeclarations()) {
        if (PhpLangUtil.equalsClassNames(declaration.getName(), name)) return true;
      }
    }

    return false;
  }

  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator,
                                           @NotNull String fqn,
                                           @Nullable PhpReference nameHolder,
                                           boolean useCurrentNamespace) {
    // Same as the five-argument form with aliases allowed.
    return createQualifiedName(scopeForUseOperator, fqn, nameHolder, useCurrentNamespace, true);
  }

  /**
   * Variant for a name being written at a known reference. A reference inside a non-trait use
   * declaration must be written without a leading separator, so \App\User becomes App\User there
   * and no import logic runs.
   */
  @NotNull
  public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator,
                                           @NotNull String fqn,
                                           @Nullable PhpReference nameHolder,
                                           boolean useCurrentNamespace,
                                           boolean allowClassAliases) {
    if (nameHolder != null) {
      PsiElement parent = nameHolder.getParent();
      // A trait import such as use SomeTrait; inside a class is resolved like ordinary code, so it
      // falls through to the scope-based computation.
      if (parent instanceof PhpUse && !((PhpUse)parent).isTraitImport()) {
        return StringUtil.trimStart(fqn, "\\");
      }
    }

    return createQualifiedName(scopeForUseOperator, fqn, useCurrentNamespace, allowClassAliases);
  }

  /**
   * Computes how fqn can be written through one import of importedFqn with an optional alias, or
   * returns null when that import does not help. The alias must be a plain name without
   * separators.
   */
  @Nullable
  public static String createQualifiedName(@NotNull String fqn,
                                           @NotNull String importedFqn,
                                           @Nullable String alias,
                                           boolean allowClassAliases) {
    PhpContractUtil.assertFqn(fqn);
    PhpContractUtil.assertFqn(importedFqn);
    PhpContractUtil.assertNoQualifier(alias);

    // A trailing [] is ignored for the exact-match check, so the array type \A\B[] matches use
    // A\B; too.
    if (PhpLangUtil.equalsClassNames(StringUtil.trimEnd(fqn, "[]"), importedFqn)) {
      // When aliases are not allowed, an import that only provides an alias cannot be used and
      // null is returned.
      if (!allowClassAliases && alias != null) return null;

      // Example: fqn \A\B[] with use A\B as C; gives C[], because the array suffix is put back
      // after the alias. Without an alias the short name of fqn is used.
      return alias != null ? (PhpType.isPluralType(fqn)) ? alias + "[]" : alias
                           : PhpLangUtil.toShortName(fqn);
    }
    final String parentNamespaceFQN = PhpLangUtil.getParentNamespaceFQN(fqn);
    // The import covers an enclosing namespace of fqn. This holds when the parent namespace of fqn
    // equals importedFqn or lies below it on a segment boundary.
    if (isAliassed(importedFqn, parentNamespaceFQN)) {
      if (alias != null) {
        // With use A\B as X; the fqn \A\B\C\D becomes X plus \C\D, giving X\C\D.
        return alias + StringUtil.trimStart(fqn, importedFqn);
      }

      // Without an alias, the import's own parent namespace is stripped: use A\B; turns \A\B\C\D
      // into \B\C\D and then B\C\D after the leading separator is removed.
      String qualifiedName = StringUtil.trimStart(fqn, PhpLangUtil.getParentNamespaceFQN(importedFqn));
      return StringUtil.trimStart(qualifiedName, "\\");
    }

    return null;
  }

  /**
   * Prefix test on whole segments: for importedFqn \A\B, \A\B and \A\B\C match, while \A\BC does
   * not, because the character after the prefix must be a backslash. The comparison is
   * case-sensitive.
   */
  private static boolean isAliassed(@NotNull String importedFqn, @NotNull String parentNamespaceFQN) {
    if (!StringUtil.startsWith(parentNamespaceFQN, importedFqn)) {
      return false;
    }

    return parentNamespaceFQN.length() == importedFqn.length() || parentNamespaceFQN.charAt(importedFqn.length()) == "\\".charAt(0);
  }

  /**
   * Returns the use lists of the scope, cached on the scope and dropped on any PSI modification.
   * The same list instance goes to every caller until then, so callers should treat it as
   * read-only.
   */
  @NotNull
  public static List<PhpUseList> collectImports(@NotNull PhpPsiElement scopeForUseOperator) {
    List<PhpUseList> list = CachedValuesManager.getCachedValue(scopeForUseOperator, () -> {
      List<PhpUseList> out = Collections.emptyList();
      // Only the scope's first direct GroupStatement child is searched; a scope without one yields
      // the empty list.
      GroupStatement groupStatement = PsiTreeUtil.getChildOfType(scopeForUseOperator, GroupStatement.class);
      if (groupStatement != null) {
        List<PhpUseList> children = PhpPsiUtil.getChildren(groupStatement, PhpUseList.INSTANCEOF);
        if (!children.isEmpty()) {
          out = children;
        }
        // When the scope has more than one child, use lists that are direct children of the scope
        // itself take priority, replacing those found in the group statement whenever any exist.
        if (scopeForUseOperator.getChildren().length > 1) {
          List<PhpUseList> scopeChildren = PhpPsiUtil.getChildren(scopeForUseOperator, PhpUseList.INSTANCEOF);
          if (!scopeChildren.isEmpty()) {
            out = scopeChildren;
          }
        }
      }
      // MODIFICATION_COUNT changes on every PSI change, so any edit anywhere invalidates this
      // cache.
      return CachedValueProvider.Result.create(out, PsiModificationTracker.MODIFICATION_COUNT);
    });

    return list;
  }


  /**
   * Lists namespaces that are direct children of the file's first GroupStatement. The result is
   * not cached, and a file with no such namespaces gives an empty list.
   */
  @NotNull
  public static List<PhpNamespace> collectNamespaces(@NotNull PsiFile phpFile) {
    GroupStatement groupStatement = PsiTreeUtil.getChildOfType(phpFile, GroupStatement.class);
    if (groupStatement != null) {
      List<PhpNamespace> children = PhpPsiUtil.getChildren(groupStatement, PhpNamespace.INSTANCEOF);
      if (!children.isEmpty()) {
        return children;
      }
    }

    return Collections.emptyList();
  }

  /**
   * Checks whether fqn is declared directly in the namespace of the scope. In a file scope only a
   * global name such as \Foo qualifies. In a namespace scope the parent of fqn is converted to FQN
   * form and compared with the namespace's FQN. Any other scope gives false.
   */
  public static boolean isSameNamespace(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
    PhpContractUtil.assertFqn(fqn);
    String parentNamespace = PhpLangUtil.getParentQualifiedName(fqn);
    if (scopeForUseOperator instanceof PhpFile) {
      return StringUtil.isEmpty(parentNamespace);
    }
    else if (scopeForUseOperator instanceof PhpNamespace) {
      return PhpLangUtil.equalsClassNames(PhpLangUtil.toFQN(parentNamespace), ((PhpNamespace)scopeForUseOperator).getFQN());
    }

    return false;
  }

  /**
   * Element kinds that ImportElementType cannot map, where fromElement returns null, are reported
   * as free of conflicts.
   */
  public static boolean hasNameConflicts(@NotNull PhpPsiElement scope, @NotNull PhpNamedElement element) {
    ImportElementType type = ImportElementType.fromElement(element);
    return type != null && hasNameConflicts(scope, element.getFQN(), type);
  }

  /**
   * Checks whether importing elementFqn would clash with a name already visible in the scope.
   * Non-PHP files are skipped. The scope's namespace, or an empty namespace for a file scope, is
   * checked first.
   */
  public static boolean hasNameConflicts(@NotNull PhpPsiElement scope, @NotNull String elementFqn, @NotNull ImportElementType elementType) {
    final PsiFile file = scope.getContainingFile();
    if (!(file instanceof PhpFile)) {
      return false;
    }
    final String elementName = PhpLangUtil.toShortName(elementFqn);
    final String elementNamespace = PhpLangUtil.getParentNamespaceFQN(elementFqn);
    final String scopeNamespace = PhpLangUtil.concat(scope instanceof PhpNamespace ? ((PhpNamespace)scope).getFQN() : "", "\\");

    if (hasNameConflicts(scope, elementFqn, elementType, (PhpFile)file, elementName, scopeNamespace)) {
      return true;
    }
    // Functions and constants that come from a non-global namespace are also checked against the
    // global namespace, because PHP falls back to global functions and constants for unqualified
    // names.
    if ((elementType == ImportElementType.FUNCTION || elementType == ImportElementType.CONSTANT)
        && !PhpLangUtil.isGlobalNamespaceFQN(elementNamespace) &&
        hasNameConflicts(scope, elementFqn, elementType, (PhpFile)file, elementName, "\\")) {
      return true;
    }

    return false;
  }

  /**
   * Looks for a clash first among the file's own top-level definitions, including use
   * declarations, and then among project-wide index entries of the same short name and kind. The
   * NAMESPACE kind has no index step, so only file definitions are checked for it.
   */
  private static boolean hasNameConflicts(@NotNull PhpPsiElement scope,
                                          @NotNull String elementFqn,
                                          @NotNull ImportElementType elementType,
                                          @NotNull PhpFile file,
                                          @NotNull String elementName,
                                          @NotNull String scopeNamespace) {
    for (PhpNamedElement def : file.getTopLevelDefs().values()) {
      if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, def)) {
        return true;
      }
    }

    switch (elementType) {
      case CLASS:
        // For the CLASS kind, classes, interfaces and traits are looked up separately, because
        // they share one name space when imported.
        for (PhpClass phpClass : PhpIndex.getInstance(scope.getProject()).getClassesByName(elementName)) {
          if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, phpClass)) {
            return true;
          }
        }
        for (PhpClass phpClass : PhpIndex.getInstance(scope.getProject()).getInterfacesByName(elementName)) {
          if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, phpClass)) {
            return true;
          }
        }
        for (PhpClass phpClass : PhpIndex.getInstance(scope.getProject()).getTraitsByName(elementName)) {
          if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, phpClass)) {
            return true;
          }
        }
        break;
      case FUNCTION:
        for (Function function : PhpIndex.getInstance(scope.getProject()).getFunctionsByName(elementName)) {
          if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, function)) {
            return true;
          }
        }
        break;
      case CONSTANT:
        for (Constant constant : PhpIndex.getInstance(scope.getProject()).getConstantsByName(elementName)) {
          if (hasNameConflicts(scope, elementFqn, elementType, elementName, scopeNamespace, constant)) {
            return true;
          }
        }
        break;
    }

    return false;
  }

  /**
   * Decides whether one definition clashes. Only definitions whose namespace equals scopeNamespace
   * are considered. A use declaration clashes only within the same use scope, and only when it
   * binds the same name to a different FQN, so importing the same FQN again is not a conflict.
   * Declared classes, namespaces, functions and constants clash on an equal name of the matching
   * kind, whatever their FQN.
   */
  private static boolean hasNameConflicts(@NotNull PhpPsiElement scope,
                                          @NotNull String elementFqn,
                                          @NotNull ImportElementType elementType,
                                          @NotNull String elementName,
                                          @NotNull String scopeNamespace,
                                          @NotNull PhpNamedElement def) {
    if (PhpLangUtil.equalsNamespaceNames(scopeNamespace, def.getNamespaceName())) {
      String defName = def.getName();
      String defFqn = def.getFQN();
      if (def instanceof PhpUse) {
        // Use declarations belonging to another file or namespace scope cannot shadow names in
        // this one, so they are skipped.
        if (findScopeForUseOperator(def) == scope) {
          // const imports are compared with constant-name rules and constant FQN equality, while
          // function imports use a case-insensitive comparison.
          if (PhpUseImpl.isOfConst((PhpUse)def)) {
            if (elementType == ImportElementType.CONSTANT &&
                PhpLangUtil.equalsConstantNames(elementName, defName) &&
                !equalConstantFqns(elementFqn, defFqn)) {
              return true;
            }
          } else if (PhpUseImpl.isOfFunction((PhpUse)def)) {
            if (elementType == ImportElementType.FUNCTION &&
                PhpLangUtil.equalsIgnoreCase(elementName, defName) &&
                !PhpLangUtil.equalsIgnoreCase(elementFqn, defFqn)) {
              return true;
            }
          }
          else if (PhpLangUtil.equalsIgnoreCase(elementName, defName) &&
              !PhpLangUtil.equalsIgnoreCase(elementFqn, defFqn)) {
            return true;
          }
        }
      }
      else if (def instanceof PhpClass) {
        if (elementType == ImportElementType.CLASS &&
            PhpLangUtil.equalsClassNames(elementName, defName)) {
          return true;
        }
      }
      else if (def instanceof PhpNamespace) {
        if (elementType == ImportElementType.NAMESPACE &&
            PhpLangUtil.equalsNamespaceNames(elementName, defName)) {
          return true;
        }
      }
      else if (def instanceof Function) {
        if (elementType == ImportElementType.FUNCTION &&
            PhpLangUtil.equalsFunctionNames(elementName, defName)) {
          return true;
        }
      }
      else if (def instanceof Constant) {
        if (elementType == ImportElementType.CONSTANT &&
            PhpLangUtil.equalsConstantNames(elementName, defName)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Two constant FQNs are equal when their short names match under constant-name rules and their
   * parent namespaces match under namespace-name rules, so each part is compared by its own rule.
   */
  private static boolean equalConstantFqns(@NotNull String elementFqn, @NotNull String defFqn) {
    return PhpLangUtil.equalsConstantNames(PhpLangUtil.toShortName(elementFqn), PhpLangUtil.toShortName(defFqn)) &&
           PhpLangUtil.equalsNamespaceNames(PhpLangUtil.getParentNamespaceFQN(elementFqn), PhpLangUtil.getParentNamespaceFQN(defFqn));
  }

  /**
   * Reads the global auto-import settings, which have separate switches for namespace scopes and
   * file scopes. Any other scope, including null, gives false.
   */
  @Contract("null -> false")
  public static boolean isAutoImportEnabled(@Nullable PhpPsiElement scopeForUseOperator) {
    PhpAutoImportConfiguration.State configuration = PhpAutoImportConfiguration.getInstance().getState();
    return scopeForUseOperator instanceof PhpNamespace && configuration.isAutoImportInNamespaceScope()
           || scopeForUseOperator instanceof PhpFile && configuration.isAutoImportInFileScope();
  }

  public static boolean canImport(@NotNull PhpPsiElement scopeForUseOperator,
                                  @NotNull String fqn,
                                  @NotNull PhpGroupUseElement.PhpUseKeyword keyword) {
    // The name to check is the short name of fqn, e.g. User for \App\User.
    return canImport(scopeForUseOperator, fqn, PhpLangUtil.toShortName(fqn), keyword);
  }

  /**
   * Walks every descendant of the scope, stopping once the name is known to be taken. The name is
   * taken by a use declaration with the same name, a different FQN and the same keyword. It is
   * also taken by a declared class, function or constant whose kind matches the keyword. All name
   * comparisons use class-name rules.
   */
  public static boolean canImport(@NotNull PhpPsiElement scopeForUseOperator,
                                  @NotNull String fqn,
                                  @NotNull String name,
                                  @NotNull PhpGroupUseElement.PhpUseKeyword keyword) {
    PhpContractUtil.assertFqn(fqn);
    // Ref lets the anonymous visitor below record the outcome; it starts as available.
    final Ref<Boolean> isNameAvailable = new Ref<Boolean>(true);

    scopeForUseOperator.acceptChildren(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpUse(PhpUse use) {
        if (PhpLangUtil.equalsClassNames(name, use.getName())
            && !fqn.equals(use.getFQN())
            && StringUtil
          .equals(PhpGroupUseElement.getKeyword(use, (PhpUseList)PhpPsiUtil.getParentByCondition(use, PhpUseList.INSTANCEOF)), keyword.getValue())) {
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
        // Descent stops once a clash has been found, which avoids walking the rest of the tree;
        // visitors already running still return normally.
        if (isNameAvailable.get()) {
          super.visitElement(element);
        }
      }
    });

    return isNameAvailable.get();
  }

  @Deprecated
  @Nullable
  public static String alreadyImported(@NotNull PhpPsiElement scopeHolder, @NotNull String fqn) {
    // Restricted to class imports; findImportedName takes the keyword explicitly.
    return findImportedName(scopeHolder, fqn, PhpGroupUseElement.PhpUseKeyword.CLASS);
  }

  /**
   * Returns the name under which fqn is already imported with the given keyword: the alias if one
   * is declared, else the declaration's own name. Null means no matching import. With several
   * matches, the first in scope order wins.
   */
  @Nullable
  public static String findImportedName(@NotNull PhpPsiElement scopeHolder,
                                        @NotNull String fqn,
                                        @NotNull PhpGroupUseElement.PhpUseKeyword keyword) {
    PhpUse declaration = findDeclarations(scopeHolder, fqn).stream()
      .filter(use -> StringUtil.equals(
        PhpGroupUseElement.getKeyword(use, (PhpUseList)PhpPsiUtil.getParentByCondition(use, PhpUseList.INSTANCEOF)),
        keyword.getValue()
      ))
      .findFirst()
      .orElse(null);
    if (declaration == null) {
      return null;
    }
    String aliasName = declaration.getAliasName();
    return aliasName == null ? declaration.getName() : aliasName;
  }

  /**
   * Collects, in scope order, every use declaration of the scope whose target reference has an FQN
   * equal to fqn by class-name rules. Declarations of all keyword kinds are included, and
   * unresolvable targets without a reference are skipped.
   */
  @NotNull
  public static Collection<PhpUse> findDeclarations(@NotNull PhpPsiElement scopeHolder, @NotNull String fqn) {

    List<PhpUseList> lists = collectImports(scopeHolder);
    List<PhpUse> result = new SmartList<>();
    for (PhpUseList list : lists) {
      for (PhpUse declaration : list.getDeclarations()) {
        PhpReference reference = declaration.getTargetReference();
        if (reference != null && PhpLangUtil.equalsClassNames(reference.getFQN(), fqn)){
          result.add(declaration);
        }
      }
    }

    return result;
  }

  /**
   * Kind of name an import brings in. Classes, namespaces, functions and constants live in
   * separate name spaces, which the conflict checks keep apart.
   */
  public enum ImportElementType {
    CLASS, NAMESPACE, FUNCTION, CONSTANT;

    @Nullable
    public static ImportElementType fromElement(@NotNull final PsiElement element) {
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

  /**
   * Pairs of a built-in function's short name and the zero-based index of an argument it takes by
   * reference; a function with several such arguments appears once per index. isPassByRefParameter
   * scans this table in order and stops at the first name greater than the one sought, so entries
   * must stay sorted by String.compareTo. An entry placed out of order hides every later one.
   * Indexes must stay int literals so they box to Integer and equal the index being checked.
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
    new Object[]{"extract", 0},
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
    new Object[]{"gnupg_decryptverify", 2},
    new Object[]{"gnupg_verify", 3},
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
    new Object[]{"socket_recvmsg", 1},
    new Object[]{"socket_select", 0},
    new Object[]{"socket_select", 1},
    new Object[]{"socket_select", 2},
    new Object[]{"sodium_add", 0},
    new Object[]{"sodium_crypto_generichash_final", 0},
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
    new Object[]{"xmlrpc_decode_request", 1},
    new Object[]{"xmlrpc_set_type", 0},
    new Object[]{"yaml_parse", 2},
    new Object[]{"yaml_parse_file", 2},
    new Object[]{"yaml_parse_url", 2},
  };

  /**
   * All constructors in the list do not mutate given values and result depends only on arguments.
   */
  @VisibleForTesting
  public static final Set<String> STD_PURE_CONSTRUCTORS = Set.of(
    "\\amqpchannelexception",
    "\\amqpconnectionexception",
    "\\amqpenvelopeexception",
    "\\amqpexception",
    "\\amqpexchangeexception",
    "\\amqpexchangevalue",
    "\\amqpqueueexception",
    "\\amqpvalueexception",
    "\\argumentcounterror",
    "\\arithmeticerror",
    "\\assertionerror",
    "\\badfunctioncallexception",
    "\\badmethodcallexception",
    "\\closedgeneratorexception",
    "\\collator",
    "\\compileerror",
    "\\divisionbyzeroerror",
    "\\domainexception",
    "\\domexception",
    "\\error",
    "\\errorexception",
    "\\exception",
    "\\gearmanexception",
    "\\gmagickexception",
    "\\gmagickpixelexception",
    "\\httpencodingexception",
    "\\httpexception",
    "\\httpheaderexception",
    "\\httpinvalidparamexception",
    "\\httpmalformedheadersexception",
    "\\httpmessagetypeexception",
    "\\httpquerystringexception",
    "\\httprequestexception",
    "\\httprequestmethodexception",
    "\\httprequestpoolexception",
    "\\httpresponseexception",
    "\\httpruntimeexception",
    "\\httpsocketexception",
    "\\httpurlexception",
    "\\imagickdrawexception",
    "\\imagickexception",
    "\\imagickkernelexception",
    "\\imagickpixelexception",
    "\\imagickpixeliteratorexception",
    "\\intldateformatter",
    "\\intlexception",
    "\\intlrulebasedbreakiterator",
    "\\invalidargumentexception",
    "\\jsonexception",
    "\\jsonincrementalparser",
    "\\lengthexception",
    "\\logicexception",
    "\\memcachedexception",
    "\\messageformatter",
    "\\mongoconnectionexception",
    "\\mongocursorexception",
    "\\mongocursortimeoutexception",
    "\\mongoduplicatekeyexception",
    "\\mongoexception",
    "\\mongoexecutiontimeoutexception",
    "\\mongogridfsexception",
    "\\mongoprotocolexception",
    "\\mongoresultexception",
    "\\mongowriteconcernexception",
    "\\mysqli_sql_exception",
    "\\numberformatter",
    "\\oauthexception",
    "\\outofboundsexception",
    "\\outofrangeexception",
    "\\overflowexception",
    "\\parseerror",
    "\\pdoexception",
    "\\pharexception",
    "\\rangeexception",
    "\\rarexception",
    "\\redisclusterexception",
    "\\redisexception",
    "\\reflectionexception",
    "\\resourcebundle",
    "\\runtimeexception",
    "\\simplexmlelement",
    "\\simplexmliterator",
    "\\snmpexception",
    "\\soapfault",
    "\\sodiumexception",
    "\\spoofchecker",
    "\\sqliteexception",
    "\\typeerror",
    "\\uconverter",
    "\\underflowexception",
    "\\unexpectedvalueexception",
    "\\unhandledmatcherror",
    "\\v8jsmemorylimitexception",
    "\\v8jsscriptexception",
    "\\v8jstimelimitexception",
    "\\valueerror",
    "\\zmqcontextexception",
    "\\zmqdeviceexception",
    "\\zmqexception",
    "\\zmqpollexception",
    "\\zmqsocketexception");

  /**
   * All functions in the list do not mutate given values and result depends only on arguments.
   */
  @VisibleForTesting
  public static final Set<String> STD_PURE_FUNCTIONS = Set.of(
    "\\_",
    "\\abs",
    "\\acos",
    "\\acosh",
    "\\addcslashes",
    "\\addslashes",
    "\\apache_get_modules",
    "\\apache_get_version",
    "\\apache_getenv",
    "\\apache_request_headers",
    "\\array_change_key_case",
    "\\array_chunk",
    "\\array_column",
    "\\array_combine",
    "\\array_count_values",
    "\\array_diff",
    "\\array_diff_assoc",
    "\\array_diff_key",
    "\\array_fill",
    "\\array_fill_keys",
    "\\array_flip",
    "\\array_intersect",
    "\\array_intersect_assoc",
    "\\array_intersect_key",
    "\\array_is_list",
    "\\array_key_exists",
    "\\array_key_first",
    "\\array_key_last",
    "\\array_keys",
    "\\array_merge",
    "\\array_merge_recursive",
    "\\array_pad",
    "\\array_product",
    "\\array_rand",
    "\\array_replace",
    "\\array_replace_recursive",
    "\\array_reverse",
    "\\array_search",
    "\\array_slice",
    "\\array_sum",
    "\\array_uintersect_uassoc",
    "\\array_unique",
    "\\array_values",
    "\\asin",
    "\\asinh",
    "\\atan",
    "\\atan2",
    "\\atanh",
    "\\base64_decode",
    "\\base64_encode",
    "\\base_convert",
    "\\basename",
    "\\bcadd",
    "\\bccomp",
    "\\bcdiv",
    "\\bcmod",
    "\\bcmul",
    "\\bcpow",
    "\\bcpowmod",
    "\\bcsqrt",
    "\\bcsub",
    "\\bindec",
    "\\boolval",
    "\\bzcompress",
    "\\bzdecompress",
    "\\bzerrno",
    "\\bzerror",
    "\\bzerrstr",
    "\\bzopen",
    "\\ceil",
    "\\checkdate",
    "\\checkdnsrr",
    "\\chop",
    "\\chr",
    "\\chunk_split",
    "\\class_implements",
    "\\class_parents",
    "\\cli_get_process_title",
    "\\collator_compare",
    "\\collator_create",
    "\\collator_get_attribute",
    "\\collator_get_error_code",
    "\\collator_get_error_message",
    "\\collator_get_locale",
    "\\collator_get_sort_key",
    "\\collator_get_strength",
    "\\compact",
    "\\connection_aborted",
    "\\connection_status",
    "\\constant",
    "\\convert_cyr_string",
    "\\convert_uudecode",
    "\\convert_uuencode",
    "\\cos",
    "\\cosh",
    "\\count",
    "\\count_chars",
    "\\crc32",
    "\\crypt",
    "\\ctype_alnum",
    "\\ctype_alpha",
    "\\ctype_cntrl",
    "\\ctype_digit",
    "\\ctype_graph",
    "\\ctype_lower",
    "\\ctype_print",
    "\\ctype_punct",
    "\\ctype_space",
    "\\ctype_upper",
    "\\ctype_xdigit",
    "\\curl_copy_handle",
    "\\curl_errno",
    "\\curl_error",
    "\\curl_escape",
    "\\curl_file_create",
    "\\curl_getinfo",
    "\\curl_multi_errno",
    "\\curl_multi_getcontent",
    "\\curl_multi_info_read",
    "\\curl_share_errno",
    "\\curl_share_strerror",
    "\\curl_strerror",
    "\\curl_unescape",
    "\\curl_version",
    "\\current",
    "\\date",
    "\\date_create",
    "\\date_create_from_format",
    "\\date_create_immutable",
    "\\date_create_immutable_from_format",
    "\\date_default_timezone_get",
    "\\date_diff",
    "\\date_format",
    "\\date_get_last_errors",
    "\\date_interval_create_from_date_string",
    "\\date_interval_format",
    "\\date_offset_get",
    "\\date_parse",
    "\\date_parse_from_format",
    "\\date_sun_info",
    "\\date_sunrise",
    "\\date_sunset",
    "\\date_timestamp_get",
    "\\date_timezone_get",
    "\\datefmt_create",
    "\\datefmt_format",
    "\\datefmt_format_object",
    "\\datefmt_get_calendar",
    "\\datefmt_get_calendar_object",
    "\\datefmt_get_datetype",
    "\\datefmt_get_error_code",
    "\\datefmt_get_error_message",
    "\\datefmt_get_locale",
    "\\datefmt_get_pattern",
    "\\datefmt_get_timetype",
    "\\datefmt_get_timezone",
    "\\datefmt_get_timezone_id",
    "\\datefmt_is_lenient",
    "\\dcngettext",
    "\\decbin",
    "\\dechex",
    "\\decoct",
    "\\defined",
    "\\deflate_init",
    "\\deg2rad",
    "\\dirname",
    "\\disk_free_space",
    "\\diskfreespace",
    "\\dngettext",
    "\\doubleval",
    "\\error_get_last",
    "\\escapeshellarg",
    "\\escapeshellcmd",
    "\\exp",
    "\\explode",
    "\\expm1",
    "\\extension_loaded",
    "\\fdiv",
    "\\file_exists",
    "\\fileatime",
    "\\filectime",
    "\\filegroup",
    "\\fileinode",
    "\\filemtime",
    "\\fileowner",
    "\\fileperms",
    "\\filesize",
    "\\filetype",
    "\\filter_has_var",
    "\\filter_id",
    "\\filter_input",
    "\\filter_input_array",
    "\\filter_list",
    "\\filter_var",
    "\\filter_var_array",
    "\\floatval",
    "\\floor",
    "\\fmod",
    "\\ftok",
    "\\func_get_arg",
    "\\func_get_args",
    "\\func_num_args",
    "\\function_exists",
    "\\gc_enabled",
    "\\gc_status",
    "\\gd_info",
    "\\geoip_continent_code_by_name",
    "\\geoip_country_code3_by_name",
    "\\geoip_country_code_by_name",
    "\\geoip_country_name_by_name",
    "\\geoip_database_info",
    "\\geoip_db_avail",
    "\\geoip_db_filename",
    "\\geoip_db_get_all_info",
    "\\geoip_id_by_name",
    "\\geoip_isp_by_name",
    "\\geoip_org_by_name",
    "\\geoip_record_by_name",
    "\\geoip_region_by_name",
    "\\geoip_region_name_by_code",
    "\\geoip_time_zone_by_country_and_region",
    "\\get_browser",
    "\\get_called_class",
    "\\get_cfg_var",
    "\\get_class",
    "\\get_class_methods",
    "\\get_class_vars",
    "\\get_current_user",
    "\\get_debug_type",
    "\\get_declared_classes",
    "\\get_declared_interfaces",
    "\\get_declared_traits",
    "\\get_defined_constants",
    "\\get_defined_functions",
    "\\get_defined_vars",
    "\\get_extension_funcs",
    "\\get_headers",
    "\\get_html_translation_table",
    "\\get_include_path",
    "\\get_included_files",
    "\\get_loaded_extensions",
    "\\get_meta_tags",
    "\\get_object_vars",
    "\\get_parent_class",
    "\\get_required_files",
    "\\get_resource_id",
    "\\get_resources",
    "\\getallheaders",
    "\\getcwd",
    "\\getdate",
    "\\getenv",
    "\\gethostbyaddr",
    "\\gethostbyname",
    "\\gethostbynamel",
    "\\gethostname",
    "\\getlastmod",
    "\\getmygid",
    "\\getmyinode",
    "\\getmypid",
    "\\getmyuid",
    "\\getprotobyname",
    "\\getprotobynumber",
    "\\getrandmax",
    "\\getrusage",
    "\\getservbyname",
    "\\getservbyport",
    "\\gettext",
    "\\gettimeofday",
    "\\gettype",
    "\\glob",
    "\\gmdate",
    "\\gmmktime",
    "\\gmp_abs",
    "\\gmp_add",
    "\\gmp_and",
    "\\gmp_binomial",
    "\\gmp_cmp",
    "\\gmp_com",
    "\\gmp_div",
    "\\gmp_div_q",
    "\\gmp_div_qr",
    "\\gmp_div_r",
    "\\gmp_divexact",
    "\\gmp_export",
    "\\gmp_fact",
    "\\gmp_gcd",
    "\\gmp_gcdext",
    "\\gmp_hamdist",
    "\\gmp_import",
    "\\gmp_init",
    "\\gmp_intval",
    "\\gmp_invert",
    "\\gmp_jacobi",
    "\\gmp_kronecker",
    "\\gmp_lcm",
    "\\gmp_legendre",
    "\\gmp_mod",
    "\\gmp_mul",
    "\\gmp_neg",
    "\\gmp_nextprime",
    "\\gmp_or",
    "\\gmp_perfect_power",
    "\\gmp_perfect_square",
    "\\gmp_popcount",
    "\\gmp_pow",
    "\\gmp_powm",
    "\\gmp_prob_prime",
    "\\gmp_random",
    "\\gmp_random_bits",
    "\\gmp_random_range",
    "\\gmp_root",
    "\\gmp_rootrem",
    "\\gmp_scan0",
    "\\gmp_scan1",
    "\\gmp_sign",
    "\\gmp_sqrt",
    "\\gmp_sqrtrem",
    "\\gmp_strval",
    "\\gmp_sub",
    "\\gmp_testbit",
    "\\gmp_xor",
    "\\grapheme_stripos",
    "\\grapheme_stristr",
    "\\grapheme_strlen",
    "\\grapheme_strpos",
    "\\grapheme_strripos",
    "\\grapheme_strrpos",
    "\\grapheme_strstr",
    "\\grapheme_substr",
    "\\gzcompress",
    "\\gzdecode",
    "\\gzdeflate",
    "\\gzencode",
    "\\gzinflate",
    "\\gzuncompress",
    "\\hash",
    "\\hash_algos",
    "\\hash_copy",
    "\\hash_equals",
    "\\hash_file",
    "\\hash_hkdf",
    "\\hash_hmac",
    "\\hash_hmac_algos",
    "\\hash_hmac_file",
    "\\hash_init",
    "\\hash_pbkdf2",
    "\\headers_list",
    "\\hebrev",
    "\\hexdec",
    "\\hrtime",
    "\\html_entity_decode",
    "\\htmlentities",
    "\\htmlspecialchars",
    "\\htmlspecialchars_decode",
    "\\http_build_cookie",
    "\\http_build_query",
    "\\http_build_str",
    "\\http_cache_etag",
    "\\http_cache_last_modified",
    "\\http_chunked_decode",
    "\\http_date",
    "\\http_deflate",
    "\\http_get_request_body",
    "\\http_get_request_body_stream",
    "\\http_get_request_headers",
    "\\http_inflate",
    "\\http_match_etag",
    "\\http_match_modified",
    "\\http_match_request_header",
    "\\http_parse_cookie",
    "\\http_parse_headers",
    "\\http_parse_message",
    "\\http_parse_params",
    "\\http_request_body_encode",
    "\\http_request_method_exists",
    "\\http_request_method_name",
    "\\http_support",
    "\\hypot",
    "\\iconv",
    "\\iconv_get_encoding",
    "\\iconv_mime_decode",
    "\\iconv_mime_decode_headers",
    "\\iconv_mime_encode",
    "\\iconv_strlen",
    "\\iconv_strpos",
    "\\iconv_strrpos",
    "\\iconv_substr",
    "\\idate",
    "\\image_type_to_extension",
    "\\image_type_to_mime_type",
    "\\imagecolorat",
    "\\imagecolorclosest",
    "\\imagecolorclosestalpha",
    "\\imagecolorclosesthwb",
    "\\imagecolorexact",
    "\\imagecolorexactalpha",
    "\\imagecolorresolve",
    "\\imagecolorresolvealpha",
    "\\imagecolorsforindex",
    "\\imagecolorstotal",
    "\\imagecreate",
    "\\imagecreatefromstring",
    "\\imagecreatetruecolor",
    "\\imagefontheight",
    "\\imagefontwidth",
    "\\imageftbbox",
    "\\imagegetinterpolation",
    "\\imagegrabscreen",
    "\\imagegrabwindow",
    "\\imageistruecolor",
    "\\imagesx",
    "\\imagesy",
    "\\imagettfbbox",
    "\\imagetypes",
    "\\implode",
    "\\in_array",
    "\\inet_ntop",
    "\\inet_pton",
    "\\inflate_get_read_len",
    "\\inflate_get_status",
    "\\inflate_init",
    "\\ini_get",
    "\\ini_get_all",
    "\\intcal_get_maximum",
    "\\intdiv",
    "\\intl_error_name",
    "\\intl_get",
    "\\intl_get_error_code",
    "\\intl_get_error_message",
    "\\intl_is_failure",
    "\\intlcal_after",
    "\\intlcal_before",
    "\\intlcal_create_instance",
    "\\intlcal_equals",
    "\\intlcal_field_difference",
    "\\intlcal_from_date_time",
    "\\intlcal_get",
    "\\intlcal_get_actual_maximum",
    "\\intlcal_get_actual_minimum",
    "\\intlcal_get_available_locales",
    "\\intlcal_get_day_of_week_type",
    "\\intlcal_get_error_code",
    "\\intlcal_get_error_message",
    "\\intlcal_get_first_day_of_week",
    "\\intlcal_get_greatest_minimum",
    "\\intlcal_get_keyword_values_for_locale",
    "\\intlcal_get_least_maximum",
    "\\intlcal_get_locale",
    "\\intlcal_get_maximum",
    "\\intlcal_get_minimal_days_in_first_week",
    "\\intlcal_get_minimum",
    "\\intlcal_get_now",
    "\\intlcal_get_repeated_wall_time_option",
    "\\intlcal_get_skipped_wall_time_option",
    "\\intlcal_get_time",
    "\\intlcal_get_time_zone",
    "\\intlcal_get_type",
    "\\intlcal_get_weekend_transition",
    "\\intlcal_greates_minimum",
    "\\intlcal_in_daylight_time",
    "\\intlcal_is_equivalent_to",
    "\\intlcal_is_lenient",
    "\\intlcal_is_set",
    "\\intlcal_is_weekend",
    "\\intlcal_to_date_time",
    "\\intlgregcal_create_instance",
    "\\intlgregcal_get_gregorian_change",
    "\\intlgregcal_is_leap_year",
    "\\intltz_count_equivalent_ids",
    "\\intltz_create_default",
    "\\intltz_create_enumeration",
    "\\intltz_create_time_zone",
    "\\intltz_create_time_zone_id_enumeration",
    "\\intltz_from_date_time_zone",
    "\\intltz_getGMT",
    "\\intltz_get_canonical_id",
    "\\intltz_get_display_name",
    "\\intltz_get_dst_savings",
    "\\intltz_get_equivalent_id",
    "\\intltz_get_error_code",
    "\\intltz_get_error_message",
    "\\intltz_get_gmt",
    "\\intltz_get_id",
    "\\intltz_get_offset",
    "\\intltz_get_raw_offset",
    "\\intltz_get_region",
    "\\intltz_get_tz_data_version",
    "\\intltz_get_unknown",
    "\\intltz_has_same_rules",
    "\\intltz_to_date_time_zone",
    "\\intltz_use_daylight_time",
    "\\intlz_create_default",
    "\\intval",
    "\\ip2long",
    "\\iptcparse",
    "\\is_a",
    "\\is_array",
    "\\is_bool",
    "\\is_countable",
    "\\is_dir",
    "\\is_double",
    "\\is_executable",
    "\\is_file",
    "\\is_finite",
    "\\is_float",
    "\\is_infinite",
    "\\is_int",
    "\\is_integer",
    "\\is_iterable",
    "\\is_link",
    "\\is_long",
    "\\is_nan",
    "\\is_null",
    "\\is_numeric",
    "\\is_object",
    "\\is_readable",
    "\\is_real",
    "\\is_resource",
    "\\is_scalar",
    "\\is_string",
    "\\is_subclass_of",
    "\\is_uploaded_file",
    "\\is_writable",
    "\\is_writeable",
    "\\iterator_count",
    "\\join",
    "\\json_last_error",
    "\\json_last_error_msg",
    "\\key",
    "\\key_exists",
    "\\lcfirst",
    "\\libxml_get_errors",
    "\\libxml_get_last_error",
    "\\linkinfo",
    "\\locale_accept_from_http",
    "\\locale_canonicalize",
    "\\locale_compose",
    "\\locale_filter_matches",
    "\\locale_get_all_variants",
    "\\locale_get_default",
    "\\locale_get_display_language",
    "\\locale_get_display_name",
    "\\locale_get_display_region",
    "\\locale_get_display_script",
    "\\locale_get_display_variant",
    "\\locale_get_keywords",
    "\\locale_get_primary_language",
    "\\locale_get_region",
    "\\locale_get_script",
    "\\locale_lookup",
    "\\locale_parse",
    "\\localeconv",
    "\\localtime",
    "\\log",
    "\\log10",
    "\\log1p",
    "\\long2ip",
    "\\lstat",
    "\\ltrim",
    "\\max",
    "\\mb_check_encoding",
    "\\mb_chr",
    "\\mb_convert_case",
    "\\mb_convert_encoding",
    "\\mb_convert_kana",
    "\\mb_decode_mimeheader",
    "\\mb_decode_numericentity",
    "\\mb_detect_encoding",
    "\\mb_encode_mimeheader",
    "\\mb_encode_numericentity",
    "\\mb_encoding_aliases",
    "\\mb_ereg_match",
    "\\mb_ereg_replace",
    "\\mb_ereg_search",
    "\\mb_ereg_search_getpos",
    "\\mb_ereg_search_getregs",
    "\\mb_ereg_search_pos",
    "\\mb_ereg_search_regs",
    "\\mb_ereg_search_setpos",
    "\\mb_eregi_replace",
    "\\mb_get_info",
    "\\mb_http_input",
    "\\mb_list_encodings",
    "\\mb_ord",
    "\\mb_output_handler",
    "\\mb_preferred_mime_name",
    "\\mb_scrub",
    "\\mb_split",
    "\\mb_str_split",
    "\\mb_strcut",
    "\\mb_strimwidth",
    "\\mb_stripos",
    "\\mb_stristr",
    "\\mb_strlen",
    "\\mb_strpos",
    "\\mb_strrchr",
    "\\mb_strrichr",
    "\\mb_strripos",
    "\\mb_strrpos",
    "\\mb_strstr",
    "\\mb_strtolower",
    "\\mb_strtoupper",
    "\\mb_strwidth",
    "\\mb_substr",
    "\\mb_substr_count",
    "\\mbereg_search_setpos",
    "\\md5",
    "\\md5_file",
    "\\memory_get_peak_usage",
    "\\memory_get_usage",
    "\\metaphone",
    "\\method_exists",
    "\\mhash",
    "\\mhash_count",
    "\\mhash_get_block_size",
    "\\mhash_get_hash_name",
    "\\mhash_keygen_s2k",
    "\\microtime",
    "\\min",
    "\\mktime",
    "\\msgfmt_create",
    "\\msgfmt_format",
    "\\msgfmt_format_message",
    "\\msgfmt_get_error_code",
    "\\msgfmt_get_error_message",
    "\\msgfmt_get_locale",
    "\\msgfmt_get_pattern",
    "\\msgfmt_parse",
    "\\msgfmt_parse_message",
    "\\mt_getrandmax",
    "\\net_get_interfaces",
    "\\ngettext",
    "\\nl2br",
    "\\nl_langinfo",
    "\\normalizer_get_raw_decomposition",
    "\\normalizer_is_normalized",
    "\\normalizer_normalize",
    "\\number_format",
    "\\numfmt_create",
    "\\numfmt_format",
    "\\numfmt_format_currency",
    "\\numfmt_get_attribute",
    "\\numfmt_get_error_code",
    "\\numfmt_get_error_message",
    "\\numfmt_get_locale",
    "\\numfmt_get_pattern",
    "\\numfmt_get_symbol",
    "\\numfmt_get_text_attribute",
    "\\numfmt_parse",
    "\\ob_etaghandler",
    "\\ob_iconv_handler",
    "\\octdec",
    "\\ord",
    "\\pack",
    "\\parse_ini_string",
    "\\parse_url",
    "\\pathinfo",
    "\\pcntl_errno",
    "\\pcntl_get_last_error",
    "\\pcntl_getpriority",
    "\\pcntl_strerror",
    "\\pcntl_wexitstatus",
    "\\pcntl_wifcontinued",
    "\\pcntl_wifexited",
    "\\pcntl_wifsignaled",
    "\\pcntl_wifstopped",
    "\\pcntl_wstopsig",
    "\\pcntl_wtermsig",
    "\\pdo_drivers",
    "\\php_ini_loaded_file",
    "\\php_ini_scanned_files",
    "\\php_logo_guid",
    "\\php_sapi_name",
    "\\php_strip_whitespace",
    "\\php_uname",
    "\\phpversion",
    "\\pi",
    "\\pos",
    "\\posix_ctermid",
    "\\posix_errno",
    "\\posix_get_last_error",
    "\\posix_getcwd",
    "\\posix_getegid",
    "\\posix_geteuid",
    "\\posix_getgid",
    "\\posix_getgrgid",
    "\\posix_getgrnam",
    "\\posix_getgroups",
    "\\posix_getlogin",
    "\\posix_getpgid",
    "\\posix_getpgrp",
    "\\posix_getpid",
    "\\posix_getppid",
    "\\posix_getpwnam",
    "\\posix_getpwuid",
    "\\posix_getrlimit",
    "\\posix_getsid",
    "\\posix_getuid",
    "\\posix_initgroups",
    "\\posix_isatty",
    "\\posix_strerror",
    "\\posix_times",
    "\\posix_ttyname",
    "\\posix_uname",
    "\\pow",
    "\\preg_grep",
    "\\preg_last_error",
    "\\preg_last_error_msg",
    "\\preg_quote",
    "\\preg_split",
    "\\property_exists",
    "\\quoted_printable_decode",
    "\\quoted_printable_encode",
    "\\quotemeta",
    "\\rad2deg",
    "\\range",
    "\\rawurldecode",
    "\\rawurlencode",
    "\\realpath",
    "\\realpath_cache_get",
    "\\realpath_cache_size",
    "\\resourcebundle_count",
    "\\resourcebundle_create",
    "\\resourcebundle_get",
    "\\resourcebundle_get_error_code",
    "\\resourcebundle_get_error_message",
    "\\resourcebundle_locales",
    "\\round",
    "\\rtrim",
    "\\sha1",
    "\\sha1_file",
    "\\sin",
    "\\sinh",
    "\\sizeof",
    "\\soundex",
    "\\spl_classes",
    "\\spl_object_hash",
    "\\sprintf",
    "\\sqrt",
    "\\stat",
    "\\str_contains",
    "\\str_ends_with",
    "\\str_getcsv",
    "\\str_pad",
    "\\str_repeat",
    "\\str_rot13",
    "\\str_shuffle",
    "\\str_split",
    "\\str_starts_with",
    "\\str_word_count",
    "\\strcasecmp",
    "\\strchr",
    "\\strcmp",
    "\\strcoll",
    "\\strcspn",
    "\\stream_get_filters",
    "\\stream_get_transports",
    "\\stream_get_wrappers",
    "\\stream_is_local",
    "\\stream_isatty",
    "\\strip_tags",
    "\\stripcslashes",
    "\\stripos",
    "\\stripslashes",
    "\\stristr",
    "\\strlen",
    "\\strnatcasecmp",
    "\\strnatcmp",
    "\\strncasecmp",
    "\\strncmp",
    "\\strpbrk",
    "\\strpos",
    "\\strptime",
    "\\strrchr",
    "\\strrev",
    "\\strripos",
    "\\strrpos",
    "\\strspn",
    "\\strstr",
    "\\strtolower",
    "\\strtotime",
    "\\strtoupper",
    "\\strtr",
    "\\strval",
    "\\substr",
    "\\substr_compare",
    "\\substr_count",
    "\\substr_replace",
    "\\sys_getloadavg",
    "\\tan",
    "\\tanh",
    "\\timezone_abbreviations_list",
    "\\timezone_identifiers_list",
    "\\timezone_location_get",
    "\\timezone_name_from_abbr",
    "\\timezone_name_get",
    "\\timezone_offset_get",
    "\\timezone_open",
    "\\timezone_transitions_get",
    "\\timezone_version_get",
    "\\token_get_all",
    "\\token_name",
    "\\transliterator_create",
    "\\transliterator_create_from_rules",
    "\\transliterator_create_inverse",
    "\\transliterator_get_error_code",
    "\\transliterator_get_error_message",
    "\\transliterator_list_ids",
    "\\transliterator_transliterate",
    "\\trim",
    "\\ucfirst",
    "\\ucwords",
    "\\uniqid",
    "\\unpack",
    "\\urldecode",
    "\\urlencode",
    "\\utf8_decode",
    "\\utf8_encode",
    "\\vsprintf",
    "\\wordwrap",
    "\\xml_error_string",
    "\\xml_get_current_byte_index",
    "\\xml_get_current_column_number",
    "\\xml_get_current_line_number",
    "\\xml_get_error_code",
    "\\xml_parser_create",
    "\\xml_parser_create_ns",
    "\\xml_parser_get_option",
    "\\zend_version",
    "\\zlib_decode",
    "\\zlib_encode",
    "\\zlib_get_coding_type");

  /**
   * No instances; every member is static.
   */
  private PhpCodeInsightUtil() {}

  /**
   * Shared by isScopeForUseOperator and findScopeForUseOperator, so both agree on which containers
   * hold imports.
   */
  private static final Condition<PsiElement> USE_OPERATOR_SCOPES_CONDITION = element -> element instanceof PhpFile || element instanceof PhpNamespace;
  /**
   * Accepts switch together with the four loop statement kinds.
   */
  public static final Condition<PsiElement> LOOP_STATEMENTS = element -> element instanceof PhpSwitch || element instanceof For ||
                                                                         element instanceof While || element instanceof DoWhile ||
                                                                         element instanceof ForeachStatement;
  /**
   * Token set of the plus and concatenation operators.
   */
  public static final TokenSet tsASSOCIATIVE_OPS = TokenSet.create(PhpTokenTypes.opPLUS, PhpTokenTypes.opCONCAT);

  /**
   * True for references outside use declarations. A reference inside a use declaration gives true
   * only when the declaration is a trait import in a class body. The stub-or-PSI parent allows the
   * check to work on stub-based trees as well.
   */
  public static boolean isNotInImport(@NotNull PhpReference reference) {
    final PsiElement parent = PsiTreeUtil.getStubOrPsiParent(reference);
    if (parent instanceof PhpUse) {
       return ((PhpUse)parent).isTraitImport();
    }
    return true;
  }

  public static boolean isImportSupported(@NotNull PhpReference reference) {
    // Same rule as isNotInImport.
    return isNotInImport(reference);
  }

  public static boolean isFullyQualified(@NotNull PhpReference reference) {
    // Looks only at the source text, so \Foo is fully qualified while namespace\Foo and Foo\Bar
    // are not.
    return reference.getText().startsWith("\\");
  }

  /**
   * Classifies how anchor is accessed for control-flow analysis. The list-assignment ancestor
   * check runs first, and then the direct parent decides. Anything not matched is a plain read.
   */
  @NotNull
  public static PhpAccessInstruction.Access getAccess(@NotNull PhpPsiElement anchor) {
    // The multi-assignment is searched among all ancestors, not only the parent, so a variable
    // nested inside list($a, [$b]) = ... is still found.
    final MultiassignmentExpression multiAssignmentExpression =
      (MultiassignmentExpression)PhpPsiUtil.getParentByCondition(anchor, MultiassignmentExpression.INSTANCEOF);
    if (multiAssignmentExpression != null) {
      // A variable being unpacked by list(...) or [...] = is written; for example $a in [$a, $b] =
      // $pair is WRITE_ACCESS.
      if (MultiassignmentExpressionImpl.getUnpackedVariablesFromMultiAssignment(multiAssignmentExpression).contains(anchor)) {
        return PhpAccessInstruction.Access.WRITE_ACCESS;
      }
      // The right-hand side of a destructuring assignment is only read; other elements inside it
      // fall through to the parent checks below.
      if (multiAssignmentExpression.getValue() == anchor) {
        return PhpAccessInstruction.Access.READ_ACCESS;
      }
    }

    final PsiElement variableParent = anchor.getParent();
    // For compound assignment such as $x .= 'a', the target is both read and written, while the
    // right-hand side is only read.
    if (variableParent instanceof SelfAssignmentExpression) {
      if (anchor == ((SelfAssignmentExpression)variableParent).getVariable()) {
        return PhpAccessInstruction.Access.READ_WRITE_ACCESS;
      }
      return PhpAccessInstruction.Access.READ_ACCESS;
    }

    if (variableParent instanceof AssignmentExpression) {
      // $a = &$b yields WRITE_REF_ACCESS for $a and READ_REF_ACCESS for $b; a plain assignment
      // yields WRITE_ACCESS and READ_ACCESS.
      final boolean assignByReference = PhpWorkaroundUtil.isAssignByReference((AssignmentExpression)variableParent);
      if (((AssignmentExpression)variableParent).getVariable() == anchor) {
        return assignByReference ? PhpAccessInstruction.Access.WRITE_REF_ACCESS : PhpAccessInstruction.Access.WRITE_ACCESS;
      }
      return assignByReference ? PhpAccessInstruction.Access.READ_REF_ACCESS : PhpAccessInstruction.Access.READ_ACCESS;
    }

    if (variableParent instanceof ForeachStatement) {
      final ForeachStatement foreach = (ForeachStatement)variableParent;
      // The foreach key and value are written on every iteration, by reference when preceded by &.
      // The iterated expression is not the key or value, so it ends as READ_ACCESS.
      if (foreach.getKey() == anchor || foreach.getValue() == anchor) {
        final PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(anchor, true);
        // If no token precedes the key or value, none of these branches returns and the method
        // falls through to READ_ACCESS.
        if (prevSibling != null) {
          if (PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType()) {
            return PhpAccessInstruction.Access.WRITE_REF_ACCESS;
          }
          return PhpAccessInstruction.Access.WRITE_ACCESS;
        }
      }
    }
    else if (variableParent instanceof UnaryExpression) {
      // ++$i and $i-- read and write the operand; other unary operators fall through to a plain
      // read.
      if (PhpPsiUtil.isOfType(variableParent, PhpElementTypes.INFIX_WRITE_EXPRESSION, PhpElementTypes.POSTFIX_EXPRESSION)) {
        return PhpAccessInstruction.Access.READ_WRITE_ACCESS;
      }
    }
    else if (variableParent instanceof ParameterList && (anchor instanceof Variable || anchor instanceof ArrayAccessExpression)) {
      // Only variables and array elements passed as arguments are classified by the control-flow
      // builder from the callee and position. The callee is null when the list belongs to
      // something other than a function reference, such as a new expression.
      return PhpControlFlowBuilder.getArgumentAccess(ObjectUtils.tryCast(variableParent.getParent(), FunctionReference.class),
                                                     getParameterIndex(anchor), anchor);
    }
    else if (variableParent instanceof PhpUnset) {
      // unset($x) removes the variable, while unset($x['k']) only reads $x and modifies its
      // contents, so it stays READ_ACCESS.
      return anchor instanceof Variable ? PhpAccessInstruction.Access.UNSET_ACCESS : PhpAccessInstruction.Access.READ_ACCESS;
    }
    else if (variableParent instanceof PhpEmpty || variableParent instanceof PhpIsset) {
      // isset and empty inspect a variable without requiring it to be defined, hence the separate
      // LIGHT_READ_ACCESS kind.
      return PhpAccessInstruction.Access.LIGHT_READ_ACCESS;
    }
    else if (variableParent instanceof Global) {
      // global $x binds the local name by reference to the global variable.
      return PhpAccessInstruction.Access.WRITE_REF_ACCESS;
    }
    else if (variableParent instanceof Catch) {
      // The catch variable receives the thrown exception.
      return PhpAccessInstruction.Access.WRITE_ACCESS;
    }
    else if (variableParent instanceof PhpUseList) {
      // variables captured by a closure
      if (PhpWorkaroundUtil.isReadReference(anchor)) {
        return PhpAccessInstruction.Access.READ_REF_ACCESS;
      }
      return PhpAccessInstruction.Access.READ_ACCESS;
    }
    else if (PhpPsiUtil.isOfType(variableParent, PhpElementTypes.STATIC_STATEMENT)) {
      // static $x = ... declares and initialises a function-static variable.
      return PhpAccessInstruction.Access.WRITE_ACCESS;
    }

    return PhpAccessInstruction.Access.READ_ACCESS;
  }

  /**
   * True when anchor is exactly $variable->field for the given names, each compared with its own
   * PhpLangUtil rule. Chains such as $a->b->c or static access do not match, because the object
   * must be a Variable.
   */
  public static boolean isSameElementFieldReference(@Nullable PsiElement anchor,
                                                    @NotNull CharSequence variableName,
                                                    @NotNull CharSequence fieldName) {
    if (anchor instanceof FieldReference) {
      final PhpExpression classReference = ((FieldReference)anchor).getClassReference();
      if (classReference instanceof Variable &&
          PhpLangUtil.equalsVariableNames(variableName, ((Variable)classReference).getNameCS()) &&
          PhpLangUtil.equalsFieldNames(fieldName, ((FieldReference)anchor).getNameCS())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds references in the import's scope that go through this use declaration. Trait imports and
   * declarations outside any file or namespace scope give an empty list.
   */
  public static Collection<PsiReference> collectReferencesToAlias(@NotNull PhpUse phpUse) {
    if (phpUse.isTraitImport()) {
      return Collections.emptyList();
    }
    PhpPsiElement scopeForUseOperator = findScopeForUseOperator(phpUse);
    if (scopeForUseOperator == null) {
      return Collections.emptyList();
    }

    // [__NAMESPACE__\test\alias]
    if (phpUse.getAliasName() != null) {
      // An aliased import is searched by the declaration itself. Case is ignored except for const
      // imports, since constant names are case-sensitive in PHP.
      return searchReferencesToAlias(scopeForUseOperator, phpUse, phpUse.getName(), false, !PhpUseImpl.isOfConst(phpUse));
    }
    List<PsiReference> references = new ArrayList<>();
    // [MyException extends NS2\MyException]
    for (PhpNamedElement namedElement : resolveTargetReferenceAvoidingDuplicates(phpUse)) {
      // An unaliased import is searched through each resolved target, at most one per PSI
      // implementation class, and the results are appended in that order.
      references.addAll(searchReferencesToAlias(scopeForUseOperator, namedElement, phpUse.getName(), false,
                                                !(namedElement instanceof Constant)));
    }

    return references;
  }

  /**
   * use NS\MyClass; // true - MyClass is never used.
   * New MyClass();  // false - MyClass is used here.
   */
  public static boolean isUnused(@NotNull PhpUse phpUse) {
    // Trait imports inside classes are never reported.
    if (phpUse.isTraitImport()) {
      return false;
    }
    PhpPsiElement scopeForUseOperator = findScopeForUseOperator(phpUse);
    if (scopeForUseOperator == null) {
      return false;
    }
    // The search stops at the first hit, since only emptiness matters here.
    if (phpUse.getAliasName() != null) {
      // use __NAMESPACE__\test\alias;
      return searchReferencesToAlias(scopeForUseOperator, phpUse, phpUse.getName(), true, !PhpUseImpl.isOfConst(phpUse)).isEmpty();
    }
    // use MyException; //no references
    // use MyException; // references present, but they may resolve to NS\MyException, so it is still unnecessary.
    Collection<? extends PhpNamedElement> elements = resolveTargetReferenceAvoidingDuplicates(phpUse);
    // An import whose target does not resolve returns false, so it is never flagged as unused.
    if (elements.isEmpty()) {
      // reference can't be resolved - the import will not be useful either
      return false;
    }
    // The import counts as used as soon as any resolved target has a reference in the scope that
    // begins with the imported name.
    for (PhpNamedElement element : elements) {
      if (!searchReferencesToAlias(scopeForUseOperator, element, phpUse.getName(), true, !(element instanceof Constant)).isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Detects imports without alias whose target lies in the same namespace as the import itself.
   */
  public static boolean isUnnecessary(@NotNull PhpUse phpUse) {
    // Trait imports and aliased imports are never reported, since an alias introduces a name that
    // is not otherwise available.
    if (phpUse.isTraitImport()) {
      return false;
    }
    if (phpUse.getAliasName() != null) {
      return false;
    }
    // Namespace targets are skipped. Any other target declared in the same namespace as the use
    // declaration makes the import redundant, e.g. use App\User; inside namespace App.
    for (PhpNamedElement element : resolveTargetReferenceAvoidingDuplicates(phpUse)) {
      if (element instanceof PhpNamespace) {
        continue;
      }
      if (PhpLangUtil.equalsClassNames(element.getNamespaceName(), phpUse.getNamespaceName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Resolves the import's target globally and keeps one result per implementation class. When two
   * PhpClass results exist, e.g. the same class defined in two files, only the first is kept,
   * while a class and a namespace of the same name are both kept. Collectors.toMap builds a
   * HashMap, so the order of the returned values does not follow resolve order.
   */
  @NotNull
  public static Collection<? extends PhpNamedElement> resolveTargetReferenceAvoidingDuplicates(@NotNull PhpUse phpUse) {
    PhpReference targetReference = phpUse.getTargetReference();
    if (targetReference != null) {
      return targetReference
        .resolveGlobal(false)
        .stream()
        .collect(Collectors.toMap(Object::getClass, e -> e, (e1, e2) -> e1))
        .values();
    }
    return Collections.emptyList();
  }

  /**
   * Runs a reference search for aliasedNamedElement, limited to the import scope, and keeps only
   * references whose text starts with aliasedName.
   */
  @NotNull
  private static Collection<PsiReference> searchReferencesToAlias(@NotNull PhpPsiElement scopeForUseOperator,
                                                                  @NotNull PhpNamedElement aliasedNamedElement,
                                                                  @NotNull final String aliasedName,
                                                                  final boolean findFirstOnly,
                                                                  boolean ignoreCase) {
    LocalSearchScope searchScope = new LocalSearchScope(scopeForUseOperator);
    // CollectProcessor adds a reference only when accept passes. The overridden process then
    // returns false once something has been collected in find-first mode, which ends the search
    // after the first hit.
    CommonProcessors.CollectProcessor<PsiReference> collector = new CommonProcessors.CollectProcessor<>() {
      @Override
      public boolean process(PsiReference reference) {
        // Stop after the first collected reference when only one is needed
        return super.process(reference) && (!findFirstOnly || getResults().isEmpty());
      }

      @Override
      protected boolean accept(PsiReference reference) {
        return isReferenceToAlias(reference, aliasedName, ignoreCase);
      }
    };
    // Uses PhpAliasSearchParameters rather than plain search parameters, so the search ignores the
    // element's own access scope.
    ReferencesSearch.search(new PhpAliasSearchParameters(aliasedNamedElement, searchScope)).forEach(collector);
    Collection<PsiReference> result = collector.getResults();
    return result;
  }

  private static boolean isReferenceToAlias(@NotNull PsiReference reference, @NotNull String aliasedName, boolean ignoreCase) {
    PsiElement psiElement = reference.getElement();
    if (!canBeReferenceToUse(psiElement)) {
      return false;
    }
    String referenceText = StringUtil.trimStart(psiElement.getText(), "@"); // silence operator
    return ignoreCase ? StringUtil.startsWithIgnoreCase(referenceText, aliasedName) : StringUtil.startsWith(referenceText, aliasedName);
  }

  public static boolean canBeReferenceToUse(PsiElement psiElement) {
    // Excludes names written inside a use declaration itself, except when the element sits in a
    // class or namespace.
    return PhpPsiUtil.getParentByCondition(psiElement, true, PhpUse.INSTANCEOF, GroupStatement.INSTANCEOF) == null // that's not inside use statement
           || PhpPsiUtil.getParentByCondition(psiElement, true, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF) != null; // unless it's inside a class in a namespace, probably REALLY a reference to alias
  }

  @Nullable
  public static String getImmediateFQN(@NotNull PhpReference phpReference) {
    // Joins the immediate namespace part written at the reference with its name. nullize turns an
    // empty result into null.
    return StringUtil.nullize(phpReference.getImmediateNamespaceName() + phpReference.getName());
  }

  /**
   * Collect all classes and aliases available in the scope.
   */
  @NotNull
  public static Map<String, String> getAliasesInScope(@NotNull PhpPsiElement scopeHolder) {
    // Uses every keyword kind, so class, function and const imports all appear in the map.
    return getAliasesInScope(scopeHolder, PhpGroupUseElement.PhpUseKeyword.values());
  }

  /**
   * Maps names imported with the given keywords and classes declared in the scope to their FQNs.
   */
  @NotNull
  public static Map<String, String> getAliasesInScope(@NotNull PhpPsiElement scopeHolder,
                                                      PhpGroupUseElement.PhpUseKeyword... keywords) {
    final Map<String, String> aliases = new THashMap<>();

    List<PhpUseList> lists = collectImports(scopeHolder);
    for (PhpUseList list : lists) {
      for (PhpUse declaration : list.getDeclarations()) {
        String keyword = PhpGroupUseElement.getKeyword(declaration, list);
        if (Arrays.stream(keywords).anyMatch(s -> StringUtil.equals(s.getValue(), keyword))) {
          String original = declaration.getFQN();
          String name = declaration.getName();
          aliases.put(name, original);
        }
      }
    }
    // The visitor descends only through group statements, so classes nested in functions or other
    // constructs are not collected.
    scopeHolder.acceptChildren(new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        aliases.put(clazz.getName(), clazz.getFQN());
      }

      @Override
      public void visitPhpGroupStatement(GroupStatement groupStatement) {
        groupStatement.acceptChildren(this);
      }
    });

    return aliases;
  }

  /**
   * A file is strict when a declare statement found after the opening tag sets strict_types to the
   * exact text 1. declare(strict_types=0), a missing directive, or a file whose first child has no
   * children all give false.
   */
  public static boolean isStrictTypes(@NotNull PhpFile file) {
    final PsiElement phpOpeningTag = file.getFirstChild().getFirstChild();
    if (phpOpeningTag == null) {
      return false;
    }
    final PsiElement declare = PhpPsiUtil.getNextSibling(phpOpeningTag, Conditions.not(Statement.INSTANCEOF));
    if (declare instanceof Declare) {
      PhpExpression expression = getStrictTypeDirectiveValue((Declare)declare);
      // The value is compared as source text, so only the literal 1 is accepted.
      return expression != null && "1".equals(expression.getText());
    }
    return false;
  }

  @Nullable
  public static PhpExpression getStrictTypeDirectiveValue(Declare declare) {
    // Returns the first expression inside the strict_types directive of the declare, or null if
    // the declare has no such directive.
    PsiElement directive = DeclareImpl.getStrictTypesDirective(declare);
    if (directive == null) {
      return null;
    }
    return (PhpExpression)PhpPsiUtil.getChildByCondition(directive, PhpExpression.INSTANCEOF);
  }

  public static boolean isUnpackedArgument(@NotNull PsiElement parameter) {
    // An argument is unpacked when the token before it, with whitespace skipped, is the ...
    // operator, as in f(...$args).
    return PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parameter, true), PhpTokenTypes.opVARIADIC);
  }

  public static boolean isStdPureFunction(@NotNull FunctionReference reference) {
    // Method calls are never treated as calls to the built-in pure functions.
    if (reference instanceof MethodReference) {
      return false;
    }
    // && binds tighter than ||. A call that may fall back to the global namespace is checked by
    // its bare name made global, so strlen($s) inside namespace App matches \strlen even though
    // its FQN is \App\strlen. Its own FQN is checked as well. Both lookups lower-case the name,
    // and a null FQN becomes an empty string that never matches.
    return FunctionReferenceImpl.allowGlobal(reference) &&
           STD_PURE_FUNCTIONS.contains(StringUtil.toLowerCase(PhpLangUtil.toFQN(reference.getName()))) ||
           STD_PURE_FUNCTIONS.contains(StringUtil.toLowerCase(StringUtil.notNullize(reference.getFQN())));
  }

  /**
   * True when the new expression creates a class listed in STD_PURE_CONSTRUCTORS, matched by
   * lower-cased FQN, e.g. new \InvalidArgumentException() checks \invalidargumentexception. A null
   * expression, class reference or FQN gives false. Set.of rejects duplicate elements, so
   * repeating an entry in either pure-name set fails class initialisation.
   */
  public static boolean isStdPureConstructor(@Nullable NewExpression expression) {
    ClassReference reference = expression != null ? expression.getClassReference() : null;
    if (reference == null) return false;
    String fqn = reference.getFQN();
    return fqn != null && STD_PURE_CONSTRUCTORS.contains(StringUtil.toLowerCase(fqn));
  }

  /**
   * Decides whether an argument of a call or new expression is bound to a by-reference parameter.
   * Cheap local resolution and the built-in table come first. Index lookups and full resolution
   * run only when global is true.
   */
  public static boolean isPassByRefParameter(@NotNull PsiElement parameter, boolean global) {
    PsiElement parameterList = parameter.getParent();
    if (!(parameterList instanceof ParameterList)) {
      return false;
    }

    PsiElement parent = parameterList.getParent();
    if (parent instanceof FunctionReference) {
      // p is the zero-based argument position, or -1 if the element is not among the list's
      // parameters.
      final int p = getParameterIndex(parameter);

      // Closures assigned to a local variable, and methods called on $this, are checked before
      // anything else.
      Stream<Function> localResolvedFunctions = localResolveFunctions((FunctionReference)parent);
      if (localResolvedFunctions.anyMatch(e -> PhpCodeInsightUtil.isPassByRef(e, parameter))) return true;

      FunctionReference functionReference = (FunctionReference)parent;

      if (StringUtil.isEmpty(functionReference.getName())) return false;
      String fqn = functionReference.getFQN();
      String name = fqn != null ? PhpLangUtil.toShortName(fqn) : null;
      if (StringUtil.isEmpty(name)) return false;
      // preg_match($p, $s, $m) gives name preg_match and p = 2, which matches the table entry for
      // argument 2 without resolving the call. The scan stops at the first name that sorts after
      // the one sought.
      for (Object[] sig : STD_LIB_FUN_WITH_REF_ARGS) {
        int c = ((String)sig[0]).compareTo(name);
        if (c > 0) break;
        if (c == 0 && sig[1].equals(p)) {
          return true;
        }
      }

      // Full resolution is skipped unless the name index reports a possible by-reference parameter
      // for some function or method with this short name.
      if (p < 0 || !global || !mayHaveRefParams(functionReference, name)) return false;

      final ResolveResult[] results = functionReference.multiResolve(false);
      for (ResolveResult result : results) {
        PsiElement function = result.getElement();
        if (function instanceof Function && isPassByRef((Function)function, parameter)) {
          return true;
        }
      }

      return false;
    }

    if (parent instanceof NewExpression) {
      final int p = getParameterIndex(parameter);
      // Constructor arguments are resolved only in global mode and at a valid position.
      if (p < 0 || !global) return false;

      ClassReference reference = ((NewExpression)parent).getClassReference();
      if (reference != null) {
        final ResolveResult[] results = reference.multiResolve(false);
        for (ResolveResult result : results) {
          PsiElement resolved = result.getElement();
          // The resolve target may be the constructor itself or the class, in which case its
          // constructor is used; a class without a constructor contributes nothing.
          Method method = resolved instanceof Method ? (Method)resolved :
                          resolved instanceof PhpClass ? ((PhpClass)resolved).getConstructor() : null;

          if (method != null && isPassByRef(method, parameter)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Resolves a call without the index. A call through a variable, $fn(...), has an empty name and
   * yields the closures assigned to that variable. A method call on $this yields methods of the
   * enclosing class. Everything else yields an empty stream.
   */
  public static Stream<Function> localResolveFunctions(@NotNull FunctionReference functionReference) {
    // Resolves closures assigned to a local variable and methods called on $this
    if (StringUtil.isEmpty(functionReference.getName())) {
      PhpPsiElement nameIdentifier = functionReference.getFirstPsiChild();
      if (nameIdentifier instanceof Variable) {
        Set<PhpNamedElement> localClosures = new HashSet<>();
        FunctionReferenceImpl.addAssignedClosures((Variable)nameIdentifier, localClosures);
        // select keeps only Function instances from the collected closures.
        return StreamEx.of(localClosures).select(Function.class);
      }
    }
    else if (functionReference instanceof MethodReferenceImpl &&
             PhpLangUtil.isThisReference(((MethodReference)functionReference).getClassReference())) {
      Set<? extends PhpNamedElement> localMethods = MemberReferenceImpl.resolveThisReference((MethodReferenceImpl)functionReference);
      // A null result from resolving on $this yields the empty stream below.
      if (localMethods != null) return StreamEx.of(localMethods).select(Function.class);
    }
    return Stream.empty();
  }

  /**
   * Consults the name index for functions or methods with this short name and returns true if any
   * indexed value for the name is true; no entries give false. Method calls on a receiver whose
   * class uses traits return true at once, so they always go on to full resolution.
   */
  private static boolean mayHaveRefParams(@NotNull FunctionReference functionReference, String name) {
    final GlobalSearchScope scope = PhpIndex.getInstance(functionReference.getProject()).getSearchScope();
    List<Boolean> candidates;
    if (functionReference instanceof MethodReference) {
      if (classHasTraitUseRules((MethodReference)functionReference)) {
        return true;
      }
      // The lookup is limited to the PHP index search scope.
      candidates = FileBasedIndex.getInstance().getValues(PhpMethodNameIndex.KEY, name, scope);
    }
    else {
      candidates = FileBasedIndex.getInstance().getValues(PhpFunctionNameIndex.KEY, name, scope);
    }
    return candidates.stream().anyMatch(Boolean::booleanValue);
  }

  /**
   * Checks every class FQN in the receiver's global type and returns true if any class found for
   * it has trait uses. A call with no receiver expression gives false.
   */
  private static boolean classHasTraitUseRules(MethodReference reference) {
    PhpExpression classReference = reference.getClassReference();
    if (classReference == null) {
      return false;
    }
    PhpIndex index = PhpIndex.getInstance(reference.getProject());
    return classReference.getGlobalType().getTypes().stream().anyMatch(fqn -> index.getClassesByFQN(fqn).stream().anyMatch(PhpClass::hasTraitUses));
  }

  /**
   * Maps the argument's position to the function's declared parameter through getMappedParam and
   * reports that parameter's by-reference flag. An argument outside a ParameterList, or one with
   * no mapped parameter, gives false.
   */
  public static boolean isPassByRef(@NotNull Function function, PsiElement argument) {
    final ParameterList parameterList = ObjectUtils.tryCast(argument.getParent(), ParameterList.class);
    if (parameterList == null) {
      return false;
    }

    Parameter parameter = PhpParamsInspection.getMappedParam(Arrays.asList(parameterList.getParameters()),
                                                             Arrays.asList(function.getParameters()), getParameterIndex(argument));
    return parameter != null && parameter.isPassByRef();
  }

  /**
   * Zero-based position of the element among the ParameterList's parameters. Returns -1 when the
   * parent is not a ParameterList or the element is not one of its parameters.
   */
  public static int getParameterIndex(@NotNull PsiElement parameter) {
    final PsiElement parent = parameter.getParent();
    if (!(parent instanceof ParameterList)) {
      return -1;
    }

    return ArrayUtil.indexOf(((ParameterList)parent).getParameters(), parameter);
  }


  @NotNull
  public static PhpType getLocalType(@NotNull final PhpReference phpReference) {
    // Resolves only within the local context and builds the type from those targets.
    return getLocalType(phpReference, phpReference.resolveLocal());
  }

  /**
   * With no targets, the type is assembled from the reference's signature parts so they can be
   * resolved later. Otherwise it is the union of the targets' types. targets must not be null, and
   * an empty target set with no signature parts gives an empty type.
   */
  @NotNull
  public static PhpType getLocalType(@NotNull final PhpReference phpReference, final Collection<? extends PhpNamedElement> targets) {
    final PhpType type = new PhpType();
    if (targets.size() == 0) {
      for (String sig : phpReference.getSignatureParts()) {
        type.add(sig);
      }
    } else {
      for (PhpNamedElement target : targets) {
        type.add(target);
      }
    }

    return type;
  }

  /**
   * Search parameters for alias lookups, built with ignoreAccessScope set so that the given scope
   * is searched even outside the element's own use scope.
   */
  public static class PhpAliasSearchParameters extends ReferencesSearch.SearchParameters {
    public PhpAliasSearchParameters(@NotNull PsiElement elementToSearch, @NotNull SearchScope scope) {
      super(elementToSearch, scope, true);
    }
  }
}
