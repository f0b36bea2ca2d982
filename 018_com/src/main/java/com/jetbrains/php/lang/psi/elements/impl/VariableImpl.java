/*
 * Provides the PSI element for a PHP variable, which also acts as its own reference. Resolution
 * flows from resolve through multiResolve and the resolve cache into MY_RESOLVER and
 * resolveGlobal, then resolveInFile and collectDeclarations. collectDeclarations runs
 * DeclarationCollector over the enclosing scope and stores per-scope maps of name to
 * offset-ordered declarations in two shared SLRU caches, guarded by one lock object. isWriteAccess
 * decides which occurrences count as declarations, and those results feed completion variants, the
 * signature and the type lookups.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.SLRUMap;
import com.intellij.util.containers.WeakHashMap;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeInferenceUtil;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.completion.PhpVariantsUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.PhpResolveResult;
import com.jetbrains.php.lang.psi.resolve.ResolveExtended;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Variable element impl.
 */
public class VariableImpl extends PhpNamedElementImpl implements Variable {
  /**
   * Orders declarations by ascending text offset; TreeSets built with it treat two different
   * elements at the same offset as equal, so only the first one added is kept.
   */
  private static final OffsetComparator OFFSET_COMPARATOR = new OffsetComparator();

  /**
   * Either token type is accepted as the name node; findChildByType returns the first child of
   * either type.
   */
  private final static TokenSet NN = TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.VARIABLE_NAME);

  /**
   * Default constructor.
   *
   * @param astNode NodeElement
   */
  public VariableImpl(final ASTNode astNode) {
    super(astNode);
  }

  /**
   * Stub-backed instances take their name from the stub in getName instead of from the AST.
   */
  public VariableImpl(final PhpTypedStub stub) {
    super(stub, PhpStubElementTypes.VARIABLE);
  }

  /**
   * Stub name wins; otherwise a readable name node has one leading '$' stripped, so "$foo" gives
   * "foo" and "foo" stays "foo"; otherwise the empty string. A stub with a null name ends in
   * IllegalStateException rather than falling back to the AST.
   */
  @NotNull
  public String getName() {
    if (getStub() != null) {
      final String name = ((PhpTypedStub) getStub()).getName();
      if (name != null)
        return name;
    } else if (canReadName()) {
      final String name = getNameNode().getText(), s = name.charAt(0) == '$' ? name.substring(1) : name;
      if (s != null)
        return s;
    } else if ("" != null)
      return "";
    throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.getName must not return null");
   }

  /**
   * Unlike getName this ignores the stub and canReadName and works on any name node; with no name
   * node it yields an empty sequence, and the length guard keeps charAt off empty text. Example:
   * "$x" gives "x".
   */
  @NotNull
  public CharSequence getNameCS() {
    final ASTNode nameNode = getNameNode();
    CharSequence name = nameNode != null ? nameNode.getChars() : "";
    final CharSequence s = name.length() > 0 && name.charAt(0) == '$' ? name.subSequence(1, name.length()) : name;
    if (s == null)
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.getNameCS must not return null");

    return s;
  }



  /**
   * Null when the node has neither a VARIABLE nor a VARIABLE_NAME child.
   */
  @Nullable
  public ASTNode getNameNode() {
    return getNode().findChildByType(NN);
  }


  /**
   * Renames only when canReadName holds and the names differ under equalsVariableNames. The
   * replacement node comes from a freshly created variable that keeps the old '$' prefix choice,
   * so "$a" renamed to "b" becomes "$b". It returns this in every case, even when nothing changed.
   */
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    if (name == null)
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/VariableImpl.setName must not be null");
    if (canReadName()) {
      if (!PhpLangUtil.equalsVariableNames(getName(), name)) {
        final ASTNode nameNode = getNameNode();
        assert nameNode != null;
        // The boolean passes along whether the old text began with '$', so the new name node
        // matches the old form.
        final ASTNode newNameNode = PhpPsiElementFactory.createVariable(getProject(), name, nameNode.getChars().charAt(0) == '$').getNameNode();
        if (newNameNode != null)
          nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
      }
    }

    return this;
  }


  /**
   * PHP visitors are sent to visitPhpVariable, which is how DeclarationCollector sees each
   * variable.
   */
  public void accept(@NotNull final PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor == null)
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/VariableImpl.accept must not be null");
    if (psiElementVisitor instanceof PhpElementVisitor)
      ((PhpElementVisitor) psiElementVisitor).visitPhpVariable(this);
    else
      super.accept(psiElementVisitor);
  }


  /**
   * Occurrences that are not declarations report nothing and return true, so the scope walk goes
   * on past reads.
   */
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor, @NotNull final ResolveState resolveState, final PsiElement lastParent, @NotNull final PsiElement place) {
    if (processor == null)
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/VariableImpl.processDeclarations must not be null");
    if (resolveState == null)
      throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/VariableImpl.processDeclarations must not be null");
    if (place == null)
      throw new IllegalArgumentException("Argument 3 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/VariableImpl.processDeclarations must not be null");
    if (!isDeclaration())
      return true;

    return super.processDeclarations(processor, resolveState, lastParent, place);
  }

  /**
   * Uses index lookups for pass-by-reference calls; isDeclaration below skips them and relies only
   * on the built-in table.
   */
  public boolean isDeclarationGlobal() {
    return isWriteAccess();
  }

  public boolean isDeclaration() {
    return isWriteAccess(false);
  }

  /**
   * Zero-based position among the PSI children of the parent ParameterList, found by walking
   * siblings. Example: in f($a, $b) the $b gives 1. Returns -1 outside a parameter list or when no
   * child matches.
   */
  public int parameterIndex() {
    if (!(getParent() instanceof ParameterList))
      return -1;
    int i = 0;
    for(PhpPsiElement child = ((ParameterList) getParent()).getFirstPsiChild(); child != null; child = child.getNextPsiSibling(), i++) {
      if (equals(child))
        return i;
    }
    return -1;
  }

  // PhpReference part
  public boolean canReadName() {
    final ASTNode node = getNode();
    return node.getChildren(null).length > 0 && node.findChildByType(PhpTokenTypes.DOLLAR) == null && node.findChildByType(PhpTokenTypes.VARIABLE) != null;
  }

  public PsiReference getReference() {
    if (canReadName())
      return this;

    return null;
  }

  public PsiElement getElement() {
    return this;
  }

  /**
   * The range covers the whole element text, including the leading '$'.
   */
  public TextRange getRangeInElement() {
    return new TextRange(0, getTextLength());
  }

  @NotNull
  public String getCanonicalText() {
    final String text = getText();
    if (text == null)
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.getCanonicalText must not return null");
    return text;
  }

  /**
   * Delegates to setName, so a rename keeps the '$' form of the old text.
   */
  public PsiElement handleElementRename(final String s) throws IncorrectOperationException {
    return setName(s);
  }

  public PsiElement bindToElement(@NotNull final PsiElement psiElement) throws IncorrectOperationException {
    if (psiElement == null)
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/VariableImpl.bindToElement must not be null");
    throw new UnsupportedOperationException("Method bindToElement is not yet implemented in " + getClass().getName());
  }

  /**
   * Only variables, parameters and PhpDoc variables can be targets. Each is compared by identity
   * against the cached multiResolve results.
   */
  public boolean isReferenceTo(final PsiElement psiElement) {
    if (psiElement instanceof Variable || psiElement instanceof Parameter || psiElement instanceof PhpDocVariable) {
      final ResolveResult[] results = multiResolve(false);
      for (final ResolveResult result : results)
        if (psiElement == result.getElement())
          return true;
    }
    return false;
  }

  public boolean isSoft() {
    return false;
  }


  /**
   * Inside a function, searches stay within that function's subtree; elsewhere the inherited scope
   * applies.
   */
  @NotNull
  @Override
  public SearchScope getUseScope() {
    final Function f = getParentOfType(Function.class);
    if (f != null) {
      final LocalSearchScope scope = new LocalSearchScope(f);
      if (scope != null)
        return scope;
    } else {
      final SearchScope useScope = super.getUseScope();
      if (useScope != null)
        return useScope;
    }
    throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.getUseScope must not return null");
  }

  // Variable part
  @Nullable
  public Icon getIcon() {
    return PhpIcons.VARIABLE;
  }

  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getVarPresentation(this);
  }

  public boolean isWriteAccess() {
    return isWriteAccess(true);
  }

  /**
   * Checks whether the variable is written at its position.
   *
   * @param global boolean whether indexes are consulted for pass-by-reference parameters of called functions
   * @return boolean
   */
  public boolean isWriteAccess(boolean global) {
    // The loop climbs past every enclosing node whose type is in tsARRAY_EXPRESSIONS, with 'that'
    // tracking the outermost one. The assignment test below then compares the assignment's target
    // with that wrapper and not with the bare variable.
    PsiElement that = this, parent = getParent();
    IElementType parentType;
    for (parentType = parent.getNode().getElementType();
         PhpElementTypes.tsARRAY_EXPRESSIONS.contains(parentType);
         that = parent, parent = parent.getParent(), parentType = parent.getNode().getElementType())
      ;

    // Any position inside a multi-assignment counts as written.
    if (PhpElementTypes.MULTIASSIGNMENT_EXPRESSION.equals(parentType))
      return true;
    if (parent instanceof AssignmentExpression) {
      // Only the left-hand side is a write; a variable on the right side of an assignment is a
      // read.
      return ((AssignmentExpression) parent).getVariable() == that;
    }
    // Only the two write forms of unary expression qualify; other unary parents fall through to
    // false.
    if (parent instanceof UnaryExpression && (parentType == PhpElementTypes.INFIX_WRITE_EXPRESSION || parentType == PhpElementTypes.POSTFIX_EXPRESSION))
      return true;
    if (PhpElementTypes.STATIC_STATEMENT.equals(parentType)) // static statement | STATIC variable NL
      return true;
    // Key and value are compared with this, the variable itself, not with the array wrapper found
    // above.
    if (parent instanceof ForeachStatement) { // entire foreach part
      final ForeachStatement foreach = (ForeachStatement) parent;
      return foreach.getKey() == this || foreach.getValue() == this;
    }
    if (parent instanceof Catch)
      return ((Catch) parent).getException() == this;
    // A variable listed in a closure's use list always counts as a declaration.
    if (parent instanceof PhpUseList)
      return true;
    if (parent instanceof Global)
      return ArrayUtilRt.find(((Global) parent).getVariables(), this) > -1;
    // check for pass-by-reference function (like sort)
    if (parent instanceof ParameterList && parent.getParent() instanceof FunctionReference) {
      int p = parameterIndex();
      final FunctionReference functionReference = (FunctionReference) parent.getParent();
      final String name = functionReference.getName();
      if (name != null && name.length() != 0) {
        // Each entry pairs a function name with an argument index. The loop stops at the first
        // name that sorts after the called name, so it relies on ascending name order. A hit needs
        // an equal name and an index equal to p.
        for (final Object[] sig : STD_LIB_FUN_WITH_REF_ARGS) {
          final int c = ((String) sig[0]).compareTo(name);
          if (c > 0)
            break;
          else if (c == 0 && sig[1].equals(p))
            return true;
        }
        // The index values only say whether some function or method with that name has reference
        // parameters. Only then is the call resolved and its parameter at position p checked.
        // Example: foo($x) gives p 0, and a true index value plus a by-reference first parameter
        // makes it a write.
        if (global) {
          List<Boolean> candidates = FileBasedIndex.getInstance().getValues(PhpFunctionNameIndex.KEY, name, PhpIndex.getInstance(getProject()).getSearchScope());
          candidates.addAll(FileBasedIndex.getInstance().getValues(PhpMethodNameIndex.KEY, name, PhpIndex.getInstance(getProject()).getSearchScope()));
          for (final Boolean hasRefParams : candidates)
            if (hasRefParams) {
              final Function function = (Function) functionReference.resolve();
              if (p >= 0 && function != null && function.getParameters().length > p) {
                if (function.getParameters()[p].isPassByRef())
                  return true;
              }
            }
        }
      }
      // Unmatched call arguments are reads.
      return false;
    }
    return false;
  }

  /**
   * Always empty; completion lists come from the static getVariableVariants instead.
   */
  @NotNull
  public Object[] getVariants() {
    Object[] variants = PhpCompletionUtil.EMPTY_ARRAY;

    if (variants == null)
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.getVariants must not return null");
    return variants;
  }


  /**
   * Returns variable variants for given position
   *
   * @param point         PsiElement position to search from
   * @param includeGlobal boolean whether global variables from the index are added
   * @return Object[] array of LookUp Items
   */
  @NotNull
  public static Object[] getVariableVariants(@NotNull PsiElement point, boolean includeGlobal) {
    if (point == null)
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/VariableImpl.getVariableVariants must not be null");
    final Project project = point.getProject();
    final Set<String> locals = new THashSet<String>();
    final Collection<Object> allVariants = new ArrayList<Object>();
    final Set<? extends PhpNamedElement> objects = collectDeclarations(point, true, null);
    for (PhpNamedElement o : objects) {
      if (o != point) {
        final String name = o.getName();
        if (!locals.contains(name)) {
          locals.add(name);
          final LookupElement lookupElement = PhpVariantsUtil.getLookupElementForVariable(o);
          if (lookupElement != null)
            allVariants.add(lookupElement);
        }
      }
    }

    if (!locals.contains("this")) {
      // The $this item takes its type from the enclosing class.
      final PhpClass phpClass = (PhpClass) PsiTreeUtil.getParentOfType(point, PhpClass.class);
      if (phpClass != null)
        allVariants.add(new PhpLookupElement("$this", PhpVariableIndex.KEY, PhpIcons.VARIABLE, phpClass.getType(), project, null));
    }

    if (includeGlobal) {
      final PhpIndex phpIndex = PhpIndex.getInstance(project);
      final Collection<String> globalNames = phpIndex.getAllVariableNames(null);
      final List<LookupElement> globals = new ArrayList<LookupElement>(globalNames.size());
      // Names already offered as locals are skipped, so a global never duplicates a local entry.
      for (String s : globalNames) {
        if (!locals.contains(s))
          globals.add(new PhpLookupElement("$" + s, PhpVariableIndex.KEY, project, null));
      }
      allVariants.addAll(globals);
    }
    final Object[] os = allVariants.toArray();
    if (os == null)
      //noinspection ConstantConditions
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.getVariableVariants must not return null");
    return os;
  }


  /**
   * One result is returned as is. With several, the pick is the result whose file path sorts first
   * ignoring case, and on equal paths the lowest text offset. Example: b.php at 5 and a.php at 30
   * give a.php at 30. No results give null.
   */
  @Nullable
  public PsiElement resolve() {
    final ResolveResult[] results = multiResolve(false);
    if (results.length == 1) {
      return results[0].getElement();
    } else if (results.length > 1) {
      PhpPsiElement vR = (PhpPsiElement) results[0].getElement();
      assert vR != null && vR.isValid();
      String pathR = PhpPsiUtil.getPath(vR);
      int offsetR = vR.getTextOffset();
      for (final ResolveResult result : results) {
        final PhpPsiElement v = (PhpPsiElement) result.getElement();
        assert v != null && v.isValid();
        final String path = PhpPsiUtil.getPath(v);
        final int offset = v.getTextOffset();
        if (StringUtil.compare(pathR, path, true) > 0) {
          pathR = path;
          offsetR = offset;
          vR = v;
        } else if (StringUtil.equalsIgnoreCase(pathR, path)) {
          if (offsetR > offset) {
            offsetR = offset;
            vR = v;
          }
        }
      }
      return vR;
    }
    return null;
  }

  /**
   * Complete code goes through ResolveCache with the shared resolver; incomplete code calls the
   * resolver directly and is not cached.
   */
  @NotNull
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    if (!incompleteCode) {
      //noinspection ConstantConditions
      final ResolveResult[] results = ResolveCache.getInstance(getProject()).resolveWithCaching(this, MY_RESOLVER, true, false);
      if (results != null)
        return results;
    } else {
      final ResolveResult[] results = MY_RESOLVER.resolve(this, incompleteCode);
      if (results != null)
        return results;
    }
    throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.multiResolve must not return null");
  }


  /**
   * Shared by every instance so all cached lookups use one resolver; it turns resolveGlobal's
   * elements into resolve results.
   */
  private static final ResolveCache.PolyVariantResolver<PhpReference> MY_RESOLVER = new ResolveCache.PolyVariantResolver<PhpReference>() {
    @NotNull
    public ResolveResult[] resolve(@NotNull final PhpReference expression, final boolean incompleteCode) {
      if (expression == null)
        throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/VariableImpl$1.resolve must not be null");
      final Collection<? extends PhpNamedElement> globals = expression.resolveGlobal(incompleteCode);
      final ResolveResult[] results = PhpResolveResult.create(globals);
      if (results == null)
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl$1.resolve must not return null");
      return results;

    }
  };


  /**
   * Resolves within the file only, without index lookups.
   */
  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    final Set set = resolveLocal(this);
    if (set == null)
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.resolveLocal must not return null");
    return set;
  }


  /**
   * Same result as getType().
   */
  @NotNull
  public PhpType resolveLocalType() {
    final PhpType type = getType();
    if (type == null)
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.resolveLocalType must not return null");
    return type;
  }

  /**
   * Resolves the variable in its own scope without global lookup.
   *
   * @param variable Variable
   * @return set of variable declarations to refer to, empty if there's no matched variable in scope
   */
  @NotNull
  public static Set<? extends PhpNamedElement> resolveLocal(@NotNull final VariableImpl variable) {
    if (variable == null)
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/VariableImpl.resolveLocal must not be null");
    Set set = variable.resolveInFile(false);
    if (set == null)
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.resolveLocal must not return null");
    return set;
  }

  /**
   * $this inside a non-static method within a class resolves to that class alone. Any other name,
   * including $this in a static method or a plain function, goes to collectDeclarations by name.
   */
  @NotNull
  private Set<? extends PhpNamedElement> resolveInFile(boolean allowGlobalLookup) {
    Set set;
    Method method;
    PhpClass aClass;
    if ("this".equalsIgnoreCase(getName()) && (method = getParentOfType(Method.class)) != null && !method.isStatic() && (aClass = (PhpClass) PhpPsiUtil.getParentByCondition(method, PhpClass.INSTANCEOF)) != null) {
      set = Collections.singleton(aClass);
      if (set != null)
        return set;
    } else {
      set = collectDeclarations(this, allowGlobalLookup, getName());
      if (set != null)
        return set;
    }
    throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.resolveInFile must not return null");
  }


  /**
   * Collects declarations in the scope holding the position, using cached visitor results.
   * @param position PsiElement.
   * @param allowGlobalLookup boolean whether pass-by-reference checks may consult the indexes
   * @param name String name of the variable, or null for all variables
   * @return set of declarations ordered by offset
   */
  public static Set<? extends PhpNamedElement> collectDeclarations(@NotNull final PsiElement position, final boolean allowGlobalLookup, final @Nullable String name) {
    if (position == null)
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/VariableImpl.collectDeclarations must not be null");
    PsiElement scope = PhpPsiUtil.getScopeHolder(position);
    final PsiFile containingFile = position.getContainingFile().getOriginalFile();
    if (scope == null || scope instanceof PsiFile)
      scope = containingFile;

    // A fresh set, so callers never get the cached per-name sets themselves, only their elements.
    TreeSet<PhpNamedElement> decls = new TreeSet<PhpNamedElement>(OFFSET_COMPARATOR);
    THashMap<String, TreeSet<PhpNamedElement>> scopeMap;
    SLRUMap<PsiElement, THashMap<String, TreeSet<PhpNamedElement>>> cache = allowGlobalLookup ? VISITOR_RESULT_CACHE_GLOBAL : VISITOR_RESULT_CACHE;
    // Every read and write of the caches holds the shared lock; the visit itself runs outside it.
    synchronized (VISITOR_RESULT_CACHE_LOCK) {
      scopeMap = cache.get(scope);
    }
    if (scopeMap == null) {
      final DeclarationCollector collector = new DeclarationCollector(allowGlobalLookup);
      scope.accept(collector);
      WeakHashMap<PsiElement, THashMap<String, TreeSet<PhpNamedElement>>> all = collector.myAllDecls;
      for (PsiElement psiElement : all.keySet()) {
        // The map for the requested scope is picked out while the collector's results are copied
        // into the cache.
        if (psiElement == scope)
          scopeMap = all.get(psiElement);
        synchronized (VISITOR_RESULT_CACHE_LOCK) {
          cache.put(psiElement, all.get(psiElement));
        }
      }
    }
    if (scopeMap != null) {
      // A null name merges all names into one offset-ordered set, as completion needs.
      if (name == null) {
        final Collection<TreeSet<PhpNamedElement>> treeSetCollection = scopeMap.values();
        for (final TreeSet<PhpNamedElement> phpNamedElements : treeSetCollection) {
          decls.addAll(phpNamedElements);
        }
      } else {
        final Collection<? extends PhpNamedElement> phpNamedElements = scopeMap.get(name);
        if (phpNamedElements != null) {
          decls.addAll(phpNamedElements);
        }
      }
    }
    return decls;
  }

  /**
   * Two caches keyed by scope element, one per global-lookup setting, each built with 100 and 100
   * as its two queue sizes.
   */
  public static final SLRUMap<PsiElement, THashMap<String, TreeSet<PhpNamedElement>>> VISITOR_RESULT_CACHE = new SLRUMap<PsiElement, THashMap<String, TreeSet<PhpNamedElement>>>(100, 100),
    VISITOR_RESULT_CACHE_GLOBAL = new SLRUMap<PsiElement, THashMap<String, TreeSet<PhpNamedElement>>>(100, 100);
  /**
   * All cache access synchronizes on this one shared constant.
   */
  public static final String VISITOR_RESULT_CACHE_LOCK = "VISITOR_RESULT_CACHE_LOCK";
  public static final boolean USE_VISITOR_RESULT_CACHE = true;


  /**
   * Superglobals skip the file lookup. The index is searched by name for a superglobal, at top
   * level with no local declaration, or when the first local declaration sits in a global
   * statement. Example: function f() { global $cfg; echo $cfg; } finds $cfg inside Global and so
   * searches the index for cfg. A non-empty index result replaces the local one.
   */
  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    final boolean superglobal = SUPERGLOBALS.contains(getName());

    Collection<? extends PhpNamedElement> result = !superglobal ? resolveInFile(true) : EMPTY_SET;

    // && binds tighter than ||, so this reads as superglobal, or (outside any function and no
    // local result), or (a local result whose first element is in a global statement).
    boolean globOnly = superglobal || PsiTreeUtil.getParentOfType(this, Function.class, false) == null
            && result.size() == 0 || result.size() > 0 && PhpPsiUtil.getParentByCondition((PsiElement) result.iterator().next(), Global.INSTANCEOF) != null;

    if (globOnly) {
      Collection<Variable> glob = PhpIndex.getInstance(getProject()).getVariablesByName(getName());
      if (glob.size() > 0)
        result = glob;
    }

    // Closure use-list declarations are swapped for declarations from the enclosing scope; if
    // nothing remains, ResolveExtended gets the final try.
    if ((result = updateDeclarationsWithExternalRef(result, this)).size() == 0) {
      Collection collection = ResolveExtended.resolveVars(this);
      if (collection != null)
        return collection;
    } else {
      Collection collection = result;
      if (collection != null)
        return collection;
    }
    throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.resolveGlobal must not return null");
  }

  /**
   * Collects declarations by the element's own name, then applies the same use-list adjustment as
   * resolveGlobal.
   */
  public static Collection<? extends PhpNamedElement> collectDeclarationsWithExternalRef(@NotNull final PhpNamedElement element, boolean allowGlobalLook) {
    if (element == null)
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/VariableImpl.collectDeclarationsWithExternalRef must not be null");
    final Set<? extends PhpNamedElement> declarations = collectDeclarations(element, allowGlobalLook, element.getName());
    return updateDeclarationsWithExternalRef(declarations, element);
  }

  /**
   * When some declaration sits in a use list and the element is inside a function, declarations of
   * that name are gathered from the function's parent without index lookups. Example: function()
   * use ($x) { return $x; } looks up $x in the code around the closure. An empty outer result
   * keeps the original declarations.
   */
  private static Collection<? extends PhpNamedElement> updateDeclarationsWithExternalRef(@NotNull final Collection<? extends PhpNamedElement> declarations, @NotNull final PhpNamedElement element) {
    if (declarations == null)
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/VariableImpl.updateDeclarationsWithExternalRef must not be null");
    if (element == null)
      throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/VariableImpl.updateDeclarationsWithExternalRef must not be null");
    Function my;
    if (hasExternalRefInDeclaration(declarations) && (my = (Function) PhpPsiUtil.getParentByCondition(element, true, Function.INSTANCEOF)) != null) {
      final Set<? extends PhpNamedElement> phpNamedElements1 = collectDeclarations(my.getParent(), false, element.getName());
      if (phpNamedElements1.size() > 0)
        return phpNamedElements1;
    }
    return declarations;
  }

  /**
   * True as soon as any declaration has a PhpUseList ancestor; an empty collection gives false.
   */
  private static boolean hasExternalRefInDeclaration(@NotNull final Collection<? extends PhpNamedElement> result) {
    if (result == null)
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/VariableImpl.hasExternalRefInDeclaration must not be null");
    for (PhpNamedElement element : result)
      if (PhpPsiUtil.getParentByCondition(element, true, PhpUseList.INSTANCEOF) != null)
        return true;
    return false;
  }

  /**
   * $this inside a method of a class signs the class FQN. Otherwise the earliest local declaration
   * is used when it is a parameter or PhpDoc variable, or a written variable outside a global
   * statement and outside call arguments. If its type has exactly one entry, that entry is signed.
   */
  @NotNull
  public String getSignature() {
    final boolean isThis = "this".equalsIgnoreCase(getName());
    Function f;
    PhpClass phpClass;
    if (isThis && (f = (Function) PsiTreeUtil.getParentOfType(this, Function.class)) instanceof Method && (phpClass = (PhpClass) PsiTreeUtil.getParentOfType(this, PhpClass.class)) != null) {
      String s = PhpTypeSignatureKey.CLASS.sign(phpClass.getFQN());
      if (s != null)
        return s;
    } else {
      Set<? extends PhpNamedElement> vars = resolveLocal(this);
      if (vars.size() >= 1) {
        PhpNamedElement decl = vars.iterator().next();
        if (isThis || decl instanceof Parameter || decl instanceof PhpDocVariable ||
                (decl instanceof Variable && ((Variable) decl).isDeclaration() &&
                        PhpPsiUtil.getParentByCondition(decl, Global.INSTANCEOF) == null &&
                        !(decl.getParent() instanceof ParameterList))) {
          PhpType type = decl.getType();
          Set<String> types = type.getTypes();
          if (types.size() == 1) {
            final String s = types.iterator().next();
            if (s != null) {
              String s1 = PhpTypeSignatureKey.CLASS.signIfUnsigned(s);
              if (s1 != null)
                return s1;
              throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.getSignature must not return null");
            }
          }
        }
      }
      PsiElement element;
      // A call argument falls back to a parameter signature: the call's signature, a dot, then the
      // argument index, so a call signed S with the argument at index 1 signs "S.1". Any other
      // variable signs its own name.
      if (getParent() instanceof ParameterList && (element = getParent().getParent()) instanceof FunctionReference) {
        String s = PhpTypeSignatureKey.PARAMETER.sign(((FunctionReference) element).getSignature() + "." + parameterIndex());
        if (s != null)
          return s;
      } else {
        String s = PhpTypeSignatureKey.VARIABLE.sign(getName());

        if (s != null)
          return s;
      }
    }
    throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.getSignature must not return null");
  }


  /**
   * Variables carry no namespace, so this is always empty.
   */
  @NotNull
  public String getImmediateNamespaceName() {
    if ("" == null)
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.getImmediateNamespaceName must not return null");
    return "";
  }


  public boolean isAbsolute() {
    return false;
  }

  /**
   * Appends "Decl" for declaring occurrences, which marks them in PSI tree dumps.
   */
  public String toString() {
    return super.toString() + (isDeclaration() ? "Decl" : "");
  }

  // PhpTypable part

  @NotNull
  public PhpType getType() {
    // Type work is delegated to PhpTypeInferenceUtil; the overloads taking stackDepth pass the
    // depth along.
    PhpType type = PhpTypeInferenceUtil.getType(this);
    if (type == null)
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.getType must not return null");
    return type;
  }

  @NotNull
  public PhpType getType(int stackDepth) {
    PhpType type = PhpTypeInferenceUtil.getType(this, stackDepth);
    if (type == null)
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.getType must not return null");
    return type;
  }

  @NotNull
  public PhpType getDeclaredType(int stackDepth) {
    PhpType declaredType = PhpTypeInferenceUtil.getDeclaredType(this, stackDepth);
    if (declaredType == null)
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.getDeclaredType must not return null");
    return declaredType;
  }

  @NotNull
  public PhpType getInferredType(int stackDepth) {
    PhpType inferredType = PhpTypeInferenceUtil.getInferredType(this, stackDepth);
    if (inferredType == null)
      throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/VariableImpl.getInferredType must not return null");
    return inferredType;
  }

  /**
   * Subtracts text offsets, so earlier elements sort first and equal offsets compare equal.
   */
  private static class OffsetComparator implements Comparator<PhpNamedElement> {
    public int compare(final PhpNamedElement o1, final PhpNamedElement o2) {
      return o1.getTextOffset() - o2.getTextOffset();
    }
  }

  /**
   * Walks a scope recursively, pushing each file, namespace, class, function and method on a stack
   * while its children are visited. Every declaration is filed under the innermost scope on the
   * stack and then under its name. The map is weakly keyed on scope elements, and myDecls is just
   * the working map for the latest save.
   */
  private static class DeclarationCollector extends PhpRecursiveElementVisitor {
    private final Stack<PsiElement> myScope = new Stack<PsiElement>();
    private THashMap<String, TreeSet<PhpNamedElement>> myDecls = new THashMap<String, TreeSet<PhpNamedElement>>();
    private final WeakHashMap<PsiElement, THashMap<String, TreeSet<PhpNamedElement>>> myAllDecls = new WeakHashMap<PsiElement, THashMap<String, TreeSet<PhpNamedElement>>>();
    private final boolean global;

    public DeclarationCollector(boolean allowGlobalLookup) {
      global = allowGlobalLookup;
    }

    @Override
    public void visitPhpFile(final PhpFile phpFile) {
      myScope.push(phpFile);
      super.visitPhpFile(phpFile);
      myScope.pop();
    }

    @Override
    public void visitPhpFunction(final Function function) {
      myScope.push(function);
      super.visitPhpFunction(function);
      myScope.pop();
    }

    @Override
    public void visitPhpNamespace(final PhpNamespace namespace) {
      myScope.push(namespace);
      super.visitPhpNamespace(namespace);
      myScope.pop();
    }

    @Override
    public void visitPhpMethod(final Method method) {
      myScope.push(method);
      super.visitPhpMethod(method);
      myScope.pop();
    }

    @Override
    public void visitPhpClass(final PhpClass phpClass) {
      myScope.push(phpClass);
      super.visitPhpClass(phpClass);
      myScope.pop();
    }

    @Override
    public void visitPhpVariable(final Variable element) {
      // Variables are recorded only when they are written, using the collector's global-lookup
      // setting.
      if (element.isWriteAccess(global)) {
        save(element);
      }
    }

    @Override
    public void visitPhpParameter(final Parameter parameter) {
      // Parameters always count as declarations.
      save(parameter);
    }

    @Override
    public void visitPhpDocVariable(final PhpDocVariable expression) {
      // PhpDoc variables count only under @var or @type tags; other tags are ignored.
      final PhpDocTag tag = (PhpDocTag) PhpPsiUtil.getParentByCondition(expression, PhpDocTag.INSTANCEOF);
      if (tag != null) {
        final String name = tag.getName();
        if ("@var".equals(name) || "@type".equals(name)) {
          save(expression);
        }
      }
    }

    /**
     * If the visit began below any scope-pushing element the stack is empty, so the containing
     * file is pushed and stays there as the scope for the rest of the visit. The same element
     * saved twice is kept once.
     */
    private void save(final PhpNamedElement namedElement) {
      if (myScope.isEmpty())
        myScope.push(namedElement.getContainingFile());
      myDecls = myAllDecls.get(myScope.peek());
      if (myDecls == null) {
        myDecls = new THashMap<String, TreeSet<PhpNamedElement>>();
        myAllDecls.put(myScope.peek(), myDecls);
      }
      final String name = namedElement.getName();
      TreeSet<PhpNamedElement> decls = myDecls.get(name);
      if (decls == null) {
        decls = new TreeSet<PhpNamedElement>(OFFSET_COMPARATOR);
        myDecls.put(name, decls);
      }
      decls.add(namedElement);
    }
  }
}
