/*
 * Implements the stub-backed PSI element for a PHP variable, which also serves as its own
 * reference. The name comes from the stub when one is loaded, otherwise from the first VARIABLE or
 * VARIABLE_NAME token with any leading '$' removed. Resolution collects declarations in the
 * enclosing scope holder with DeclarationCollector and caches them per scope as
 * name-to-declaration sets ordered by offset. It then climbs out of closures and arrow functions,
 * and may switch to project-wide globals. The file also builds completion variants, type
 * signatures and doc-comment types for variables.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Stack;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.completion.PhpGlobalsArrayIndexCompletionProvider;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.completion.PhpVariantsUtil;
import com.jetbrains.php.completion.insert.PhpVariableInsertHandler;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocParamTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpCustomDocTagTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpGlobalVariableTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.stubs.PhpVariableStub;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpGlobalArrayAccessAssignmentIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpGlobalVariableFakeElement;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VariableImpl extends PhpNamedElementImpl<PhpVariableStub> implements Variable {
  private static final Logger LOG = Logger.getInstance(VariableImpl.class);
  /**
   * Shared immutable empty result that resolveGlobal uses for superglobals, so no file lookup is
   * done for them.
   */
  private static final Set<PhpNamedElement> EMPTY_SET = Collections.emptySet();

  /**
   * Declarations are kept in TreeSets ordered by this comparator. Two elements at the same text
   * offset compare equal, so a set keeps only the first one added.
   */
  private static final OffsetComparator OFFSET_COMPARATOR = new OffsetComparator();
  /**
   * Either token type can hold the name; getNameNode returns the first matching child.
   */
  private static final TokenSet NN = TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.VARIABLE_NAME);
  /**
   * Every resolve, cached or not, goes through resolveGlobal. Each found element is wrapped as one
   * resolve result.
   */
  private static final ResolveCache.PolyVariantResolver<PhpReference> MY_RESOLVER = (expression, incompleteCode) -> {
    Collection<? extends PhpNamedElement> globals = expression.resolveGlobal(incompleteCode);
    return PsiElementResolveResult.createResults(globals);
  };

  /**
   * Separate cache keys exist because the global flag changes which variables DeclarationCollector
   * records. One scope map computed without global lookup must never answer a global query, and
   * the reverse also holds.
   */
  private static final Key<CachedValue<Map<String, TreeSet<PhpNamedElement>>>> CHILDREN_TO_PROCESS_KEY = Key.create("php.variables.scope");
  private static final Key<CachedValue<Map<String, TreeSet<PhpNamedElement>>>> CHILDREN_TO_PROCESS_KEY_GLOBAL =
    Key.create("php.variables.scope.global");

  public VariableImpl(final ASTNode node) {
    super(node);
  }

  public VariableImpl(final PhpVariableStub stub) {
    super(stub, PhpStubElementTypes.VARIABLE);
  }

  @Override
  public @NotNull @NlsSafe String getName() {
    // The green stub answers without loading the AST. This keeps name lookups cheap for indexed
    // files.
    final PhpVariableStub stub = getGreenStub();
    if (stub != null) {
      return stub.getName();
    }

    if (canReadName()) {
      String name = getNameNode().getText();
      // For example, token text "$foo" gives "foo". Text already lacking '$' is returned
      // unchanged.
      name = name.charAt(0) == '$' ? name.substring(1) : name;
      return name;
    }
    // Variable variables such as $$a have no readable name and yield the empty string.
    return "";
  }

  @Override
  public @NotNull CharSequence getNameCS() {
    final PhpVariableStub stub = getGreenStub();
    if (stub != null) {
      return stub.getName();
    }

    final ASTNode nameNode = getNameNode();
    // A missing name node gives an empty sequence. The length check keeps charAt from failing on
    // it.
    final CharSequence name = nameNode!= null ? nameNode.getChars() : "";
    // Returns a subsequence of the node's chars instead of building a String, e.g. "$foo" becomes
    // "foo".
    return name.length() > 0 && name.charAt(0) == '$' ? name.subSequence(1, name.length()) : name;
  }

  @Override
  public ASTNode getNameNode() {
    return getNode().findChildByType(NN);
  }

  @Override
  public PsiElement setName(final @NonNls @NotNull String name) throws IncorrectOperationException {
    // Does nothing when the name is unreadable or when the new name already equals the current one
    // under PHP variable-name comparison. In both cases the current element is returned.
    if (canReadName() && !(PhpLangUtil.equalsVariableNames(getName(), name))) {
      final ASTNode nameNode = getNameNode();
      assert nameNode != null;
      // The flag keeps the original form of the token: renaming "$a" to "b" yields "$b", and a
      // bare name stays bare. Only the name node of the factory-built variable is used.
      final ASTNode newNameNode = PhpPsiElementFactory.createVariable(getProject(), name, nameNode.getChars().charAt(0) == '$').getNameNode();

      if (newNameNode != null) {
        // Only the name token is swapped, so the rest of the variable node and its parents stay in
        // place.
        nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
      }
    }
    return this;
  }

  @Override
  protected void accept(final @NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpVariable(this);
  }

  @Override
  public boolean isDeclarationGlobal() {
    // Uses global=true, while isDeclaration uses global=false. The flag only changes the
    // pass-by-reference argument check in isWriteAccess.
    return isWriteAccess();
  }

  @Override
  public boolean isDeclaration() {
    return isWriteAccess(false);
  }

  @Override
  public boolean canReadName() {
    final ASTNode node = getNode();

    // The name is readable only if the node has children, no DOLLAR token (as in $$a or ${...})
    // and a VARIABLE token. This guarantees that getNameNode is non-null in that case.
    return node.getChildren(null).length > 0 &&
           node.findChildByType(PhpTokenTypes.DOLLAR) == null &&
           node.findChildByType(PhpTokenTypes.VARIABLE) != null;
  }

  @Override
  public PsiReference getReference() {
    // Only variables with a readable name act as references, so variable variables are never
    // resolved.
    return canReadName() ? this : null;
  }

  @Override
  public @NotNull PsiElement getElement() {
    return this;
  }

  @Override
  public @NotNull TextRange getRangeInElement() {
    // The range spans the whole element, including the leading '$'.
    return new TextRange(0, getTextLength());
  }

  @Override
  public @NotNull String getCanonicalText() {
    return getText();
  }

  @Override
  public PsiElement handleElementRename(final @NotNull String s) throws IncorrectOperationException {
    return setName(s);
  }

  @Override
  public PsiElement bindToElement(final @NotNull PsiElement psiElement) throws IncorrectOperationException {
    throw new UnsupportedOperationException("Method bindToElement is not yet implemented in " + this.getClass().getName());
  }

  @Override
  public boolean isReferenceTo(final @NotNull PsiElement psiElement) {
    // Candidates are a class when this is $this, or a variable, parameter or doc variable whose
    // name matches. Any other target is rejected without resolving.
    if ((psiElement instanceof PhpClass && PhpLangUtil.isThisReference(this)) ||
        ((psiElement instanceof Variable || psiElement instanceof Parameter || psiElement instanceof PhpDocVariable) &&
         PhpLangUtil.equalsVariableNames(getNameCS(), ((PhpNamedElement)psiElement).getNameCS()))) {

      // Same scope holder means the same function or file body, so a name match is enough.
      PsiElement scopeHolder = PhpPsiUtil.getParentByCondition(this, PhpScopeHolder.INSTANCE_OF);
      if (PhpPsiUtil.getParentByCondition(psiElement, PhpScopeHolder.INSTANCE_OF) == scopeHolder) {
        return true;
      }

      // Inside a method, $this refers only to that method's own class.
      if (PhpLangUtil.isThisReference(this) && scopeHolder instanceof Method) {
        return psiElement == ((Method)scopeHolder).getContainingClass();
      }

      // Otherwise falls back to the full resolve. It accepts the target itself, or any global fake
      // element standing for a project-wide global.
      ResolveResult[] results = multiResolve(false);
      for (ResolveResult result : results) {
        PsiElement element = result.getElement();
        if (psiElement == element || (element instanceof PhpGlobalVariableFakeElement)) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean isSoft() {
    return false;
  }

  @Override
  public @NotNull SearchScope getUseScope() {
    // Usages inside a function or closure are searched only within the nearest enclosing Function.
    // File-level variables keep the default scope.
    Function function = PhpPsiUtil.getParentOfClass(this, Function.class);
    if (function != null) {
      return new LocalSearchScope(function);
    }
    return super.getUseScope();
  }

  @Override
  public @NotNull Icon getIcon() {
    return PhpIcons.VARIABLE;
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getVarPresentation(this);
  }

  @Override
  public boolean isWriteAccess() {
    return isWriteAccess(true);
  }

  @Override
  public boolean isWriteAccess(boolean global) {
    // A variable counts as written either syntactically or when passed to a by-reference
    // parameter. The global flag is forwarded only to the by-reference check.
    return isLocalWriteAccess(this) || PhpCodeInsightUtil.isPassByRefParameter(this, global);
  }

  public static boolean isLocalWriteAccess(final PsiElement variable) {
    // 'that' tracks the outermost array-access wrapper, so the assignment check below compares the
    // wrapper, not the bare variable.
    PsiElement that = variable;
    PsiElement parent = variable.getParent();
    // A detached element has no context and is treated as a read.
    if (parent == null) {
      return false;
    }
    IElementType parentType = parent.getNode().getElementType();

    // Climbs through array expressions, so in $a['k'] = 1 the assignment's left side is the access
    // expression and $a counts as written.
    while (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(parentType)) {
      that = parent;
      parent = parent.getParent();
      parentType = parent.getNode().getElementType();
    }

    // Checked first, so a variable anywhere on the target side of a list()/[...] destructuring
    // counts as written.
    if (inMultiAssignment(parent)) {
      return true;
    }

    if (parent instanceof AssignmentExpression) {
      // Only the left side is a write: in $a = $b, $a is written and $b is read.
      return ((AssignmentExpression)parent).getVariable() == that;
    }

    // unset($a) is treated as a write of $a.
    if (parent instanceof PhpUnset) {
      return true;
    }

    // Pre-increment and post-increment style expressions both modify their operand.
    if (parent instanceof UnaryExpression && (parentType == PhpElementTypes.INFIX_WRITE_EXPRESSION ||
                                             parentType == PhpElementTypes.POSTFIX_EXPRESSION)) {
      return true;
    }

    // A static $a declaration introduces $a.
    if (PhpElementTypes.STATIC_STATEMENT.equals(parentType)) {
      return true;
    }

    if (parent instanceof ForeachStatement foreach) {
      // The key, the value or any other variable bound by foreach counts, but not the iterated
      // expression.
      return foreach.getKey() == variable || foreach.getValue() == variable ||
             foreach.getVariables().contains(variable);
    }

    if (parent instanceof Catch) {
      // Only the caught exception variable, as in catch (E $e), is a write.
      return ((Catch)parent).getException() == variable;
    }

    if (parent instanceof PhpUseList) {
      // Variables in a closure's use list are declarations inside the closure.
      return true;
    }

    if (parent instanceof Global) {
      // Only variables listed in the global statement itself count.
      return ArrayUtilRt.find(((Global)parent).getVariables(), variable) > -1;
    }
    return false;
  }

  public static boolean inMultiAssignment(PsiElement parent) {
    // Searches upward from parent for a destructuring assignment and stops at the nearest
    // enclosing statement. A destructuring assignment in another statement therefore never
    // matches.
    MultiassignmentExpression multi = PhpPsiUtil.getParentByCondition(parent, false, MultiassignmentExpression.INSTANCEOF, Statement.INSTANCEOF);
    // Excludes the assigned value: in [$a, $b] = $arr, the variable $arr is not a write, but $a
    // and $b are.
    return multi != null && !PsiTreeUtil.isAncestor(multi.getValue(), parent, false);
  }

  public static LookupElement @NotNull [] getVariableVariants(final @NotNull PsiElement point, boolean includeGlobal) {
    return getVariableVariants(point, null, includeGlobal);
  }

  /**
   * Builds completion items in a fixed order. Visible declarations come first, one per name, then
   * $this where it applies, then, when includeGlobal is set, indexed global names and names
   * assigned through $GLOBALS.
   */
  public static LookupElement @NotNull [] getVariableVariants(final @NotNull PsiElement point, final @Nullable PsiElement originalPosition, boolean includeGlobal) {
    Project project = point.getProject();

    Set<String> locals = new HashSet<>();
    Collection<LookupElement> allVariants = new ArrayList<>();

    // The set is ordered by offset, so the earliest declaration of each name supplies the lookup
    // item.
    for (final @NotNull PhpNamedElement namedElement : getDeclarationsUnionWithExternalRefs(point)) {
      if (originalPosition != null && namedElement.getContainingFile() == originalPosition.getContainingFile() &&
          PsiTreeUtil.isAncestor(namedElement, originalPosition, false)) {
        // skip declarations enclosing the original position, e.g. $foo = $foo
        continue;
      }

      String name = namedElement.getName();
      // A name already added returns false here, which removes later duplicates such as repeated
      // assignments.
      if (locals.add(name)) {
        LookupElement lookupElement = PhpVariantsUtil.getLookupElementForVariable(namedElement);
        // The helper may produce no item for a declaration. That declaration is then dropped, but
        // its name stays in locals.
        if (lookupElement != null) {
          allVariants.add(lookupElement);
        }
      }
    }

    // $this is offered only if no declaration named "this" was found.
    if (!locals.contains("this")) {
      // Stopping at PhpClass means a point inside a class nested in a method body, outside that
      // class's own method, finds no method.
      Method method = PsiTreeUtil.getParentOfType(point, Method.class, true, PhpClass.class);
      // Static methods have no $this, so no item is added.
      if (method != null && !method.isStatic()) {
        PhpClass phpClass = method.getContainingClass();
        if (phpClass != null) {
          // The $this item is typed with the containing class, so later completion on it knows the
          // class.
          allVariants.add(new PhpLookupElement("this", PhpVariableIndex.KEY, PhpIcons.VARIABLE, phpClass.getType(), project, PhpVariableInsertHandler.getInstance()));
        }
      }
    }

    if (includeGlobal) {
      PhpIndex phpIndex = PhpIndex.getInstance(project);
      // A null argument asks the index for every variable name in the project.
      Collection<String> globalNames = phpIndex.getAllVariableNames(null);

      List<LookupElement> globals = new ArrayList<>(globalNames.size());

      for (String global : globalNames) {
        // Empty names are skipped, and names that already have a local item are not offered again
        // as globals.
        if (StringUtil.isNotEmpty(global)) {
          if (!locals.contains(global)) {
            globals.add(new PhpLookupElement(global, PhpVariableIndex.KEY, project, PhpVariableInsertHandler.getInstance()) {
              @Override
              protected void doRender(LookupElementPresentation presentation, @Nullable PhpType myPhpType, boolean deprecated) {
                // Keeps the default rendering and then forces the variable icon.
                super.doRender(presentation, myPhpType, deprecated);
                presentation.setIcon(PhpIcons.VARIABLE);
              }
            });
          }
        }
      }

      // add leftover global variables defined through <code>$GLOBALS['foo'] = 'foo';</code>
      for (String name : PhpGlobalArrayAccessAssignmentIndex.getAllVariableNames(project)) {
        // Names already reported by the variable index are skipped to avoid a second item for the
        // same global.
        if (!globalNames.contains(name)) {
          globals.add(createGlobalArrayAccessElement(project, name));
        }
      }

      allVariants.addAll(globals);
    }

    return allVariants.toArray(LookupElement.EMPTY_ARRAY);
  }

  private static @NotNull LookupElementBuilder createGlobalArrayAccessElement(Project project, String name) {
    // The expensive renderer runs lazily, only when the item is shown. It sets the name and lets
    // the $GLOBALS completion provider fill in the presentation details.
    return LookupElementBuilder.create(name).withInsertHandler(PhpVariableInsertHandler.getInstance())
      .withExpensiveRenderer(new LookupElementRenderer<LookupElement>() {
        @Override
        public void renderElement(LookupElement element, LookupElementPresentation presentation) {
          presentation.setItemText(name);
          PhpGlobalsArrayIndexCompletionProvider.renderGlobalVariableFromGlobalsArray(project, presentation, name);
        }
      });
  }

  public static @NotNull Collection<? extends PhpNamedElement> getDeclarationsUnionWithExternalRefs(final @NotNull PsiElement point) {
    // Gathers declarations of every name (name null) in the point's scope. It then adds what the
    // outward climb through enclosing closures finds, merging both into one offset-ordered set.
    TreeSet<PhpNamedElement> result = createVariableDeclarationsSet();

    Set<? extends PhpNamedElement> declarations = collectDeclarations(point, false, null);
    result.addAll(declarations);
    result.addAll(updateDeclarationsWithExternalRef(declarations, point, null));

    return result;
  }

  @Override
  public @Nullable PsiElement resolve() {
    // Picks one element from the cached multi-resolve results by the ordering of
    // getLeastByPathAndOffset.
    return getLeastByPathAndOffset(multiResolve(false));
  }

  /**
   * Returns a least element by application of criteria listed below:
   * <ul>
   * <li>a non-fake element</li>
   * <li>an element from the virtual file with the least id</li>
   * <li>an element with least text offset</li>
   * </ul>
   *
   * @param results resolve results for some variable
   * @return a least element or null if results does not contain any
   */
  public static @Nullable PsiElement getLeastByPathAndOffset(ResolveResult @NotNull [] results) {
    if (results.length == 0) {
      return null;
    }
    if (results.length > 1) {
      // Trace with a fake element in file 5 and a real one in file 9. The fake is taken first,
      // then the real one replaces it because non-fake wins over fake. Any later fake is skipped.
      PsiElement result = null;
      int resultId = Integer.MAX_VALUE;
      int resultTextOffset = Integer.MAX_VALUE;
      Boolean isFake = null;
      for (ResolveResult resolveResult : results) {
        PsiElement candidate = resolveResult.getElement();
        if (candidate != null && candidate.isValid()) {
          // The candidate's file gives the first sort key.
          VirtualFile file = candidate.getContainingFile().getVirtualFile();
          if (file instanceof LightVirtualFile) {
            // In-memory light copies are mapped to their original file, so they compare by the
            // real file's id.
            file = ((LightVirtualFile)file).getOriginalFile();
          }
          // Files without an id get 0, which ranks ahead of any positive id.
          int candidateId = (file instanceof VirtualFileWithId) ? ((VirtualFileWithId)file).getId() : 0;

          boolean candidateIsFake = candidate instanceof FakePsiElement;
          // Once a non-fake result exists, no fake candidate can replace it.
          if (candidateIsFake && isFake == Boolean.FALSE) {
            continue;
          }
          // A lower file id wins. A non-fake candidate also wins over a fake result regardless of
          // id.
          if (candidateId < resultId || !candidateIsFake && isFake == Boolean.TRUE) {
            resultId = candidateId;
            resultTextOffset = candidate.getTextOffset();
            result = candidate;
            isFake = candidateIsFake;
          }
          else if (candidateId == resultId) {
            // Within the same file, the earlier text offset wins.
            int candidateTextOffset = candidate.getTextOffset();
            if (candidateTextOffset < resultTextOffset) {
              resultTextOffset = candidateTextOffset;
              result = candidate;
              isFake = candidateIsFake;
            }
          }
        }
      }
      return result;
    }
    // A single result is returned as is, without the validity or fake checks.
    return results[0].getElement();
  }

  @Override
  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    if (!incompleteCode) {
      // Complete-code resolution is cached in ResolveCache with recursion prevention. The cached
      // results are reused until the PSI changes.
      return ResolveCache.getInstance(getProject()).resolveWithCaching(this, MY_RESOLVER, true, false);
    }
    // Incomplete-code resolution bypasses the cache and runs the resolver directly.
    return MY_RESOLVER.resolve(this, true);
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveLocal() {
    return resolveLocal(this);
  }

  @Override
  public @NotNull PhpType resolveLocalType() {
    return getType();
  }

  public static @NotNull Set<? extends PhpNamedElement> resolveLocal(final @NotNull VariableImpl variable) {
    // Local resolution never consults global lookup. It sees only declarations that
    // DeclarationCollector records in local mode.
    return variable.resolveInFile(false);
  }

  private @NotNull Set<? extends PhpNamedElement> resolveInFile(boolean allowGlobalLookup) {
    // The LinkedHashSet keeps the offset order of the stream and drops repeated elements.
    return resolveVariables(allowGlobalLookup).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @ApiStatus.Internal
  public @NotNull Stream<? extends PhpNamedElement> resolveVariables(boolean allowGlobalLookup) {
    // $this matches in any letter case and resolves to the containing class. Without a class, it
    // falls through to an ordinary name lookup.
    if ("this".equalsIgnoreCase(getName())) {
      PhpClass aClass = PhpClassImpl.getContainingClass(this);
      if (aClass != null) {
        return Stream.of(aClass);
      }
    }

    // Keeps only declarations starting at or before this variable, including itself when it is
    // one. For example, with $x at offset 40 and declarations at 10 and 60, only the one at 10
    // remains.
    int variableOffset = this.getTextRange().getStartOffset();
    return collectDeclarations(this, allowGlobalLookup, getName())
      .stream()
      .filter(declaration -> declaration.getTextRange().getStartOffset() <= variableOffset);
  }

  private static @NotNull TreeSet<PhpNamedElement> createVariableDeclarationsSet() {
    // A fresh set each time, since callers add to it.
    return new TreeSet<>(OFFSET_COMPARATOR);
  }

  public static Set<? extends PhpNamedElement> collectDeclarations(final @NotNull PsiElement position,
                                                                   boolean allowGlobalLookup,
                                                                   @Nullable String name) {
    // The nearest scope holder decides which cached map answers the query.
    PsiElement scope = PhpPsiUtil.getScopeHolder(position);
    PsiFile containingFile = position.getContainingFile().getOriginalFile();
    // Top-level code, or a missing scope holder, uses the original file. A completion copy of a
    // file therefore shares the cache of the file it was copied from.
    if (scope == null || scope instanceof PsiFile) {
      scope = containingFile;
    }

    return collectDeclarationsByScope(scope, allowGlobalLookup, name);
  }

  /**
   * Collects variable declarations, which reside inside provided scope
   *
   * @param scope psi element
   * @return declarations
   */
  public static Set<? extends PhpNamedElement> collectDeclarationsByScope(final @NotNull PsiElement scope,
                                                                          boolean allowGlobalLookup,
                                                                          @Nullable String name) {

    // The map groups declarations of the scope by exact name. Each value is ordered by offset.
    Map<String, TreeSet<PhpNamedElement>> scopeMap = getCachedScopeMap(scope, allowGlobalLookup);

    if (scopeMap != null) {
      if (name == null) {
        // With no name given, every name's declarations are merged into a new set, so the cached
        // sets are left untouched.
        TreeSet<PhpNamedElement> decls = createVariableDeclarationsSet();
        Collection<TreeSet<PhpNamedElement>> treeSetCollection = scopeMap.values();
        for (TreeSet<PhpNamedElement> phpNamedElements : treeSetCollection) {
          decls.addAll(phpNamedElements);
        }

        return decls;
      }
      else {
        if (scopeMap.containsKey(name)) {
          // Callers get a read-only view of the cached set, so they cannot corrupt the cache.
          return Collections.unmodifiableSortedSet(scopeMap.get(name));
        }
      }
    }

    // Also returned for a name with no declarations in this scope.
    return Collections.emptySet();
  }

  private static Map<String, TreeSet<PhpNamedElement>> getCachedScopeMap(final @NotNull PsiElement scope, boolean allowGlobalLookup) {
    if (allowGlobalLookup) {
      // The map is cached on the scope element and recomputed after any PSI modification in the
      // project.
      return CachedValuesManager.getCachedValue(scope, CHILDREN_TO_PROCESS_KEY_GLOBAL, () -> CachedValueProvider.Result
        .create(doFetchScopeMap(scope, true), PsiModificationTracker.MODIFICATION_COUNT));
    }
    return CachedValuesManager.getCachedValue(scope, CHILDREN_TO_PROCESS_KEY, () -> CachedValueProvider.Result
      .create(doFetchScopeMap(scope, false), PsiModificationTracker.MODIFICATION_COUNT));
  }

  private static Map<String, TreeSet<PhpNamedElement>> doFetchScopeMap(final @NotNull PsiElement scope, boolean allowGlobalLookup) {

    // Stays empty when nothing was declared directly in this scope.
    Map<String, TreeSet<PhpNamedElement>> scopeMap = Collections.emptyMap();
    DeclarationCollector collector = new DeclarationCollector(allowGlobalLookup);
    // Visits the whole scope subtree. Nested functions, classes and namespaces collect their
    // declarations under their own keys.
    scope.accept(collector);

    Map<PsiElement, Map<String, TreeSet<PhpNamedElement>>> all = collector.myAllDecls;
    // Only the entry for the scope itself is kept. The maps built for nested scopes in the same
    // pass are discarded.
    for (PsiElement psiElement : all.keySet()) {
      if (psiElement == scope) {
        scopeMap = all.get(psiElement);
      }
    }
    return scopeMap;
  }


  /**
   * Recursive visitor that records declarations under the innermost scope element on myScope. Each
   * scope-owning visit pushes itself before its children and pops itself afterwards.
   */
  private static class DeclarationCollector extends PhpRecursiveElementVisitor {
    private final Stack<PsiElement> myScope = new Stack<>();
    /**
     * Map for the scope last written by save; it is reassigned on each save.
     */
    private Map<String, TreeSet<PhpNamedElement>> myDecls;
    /**
     * Keyed by PSI element, holding one name-to-declarations map per scope visited.
     */
    private final Map<PsiElement, Map<String, TreeSet<PhpNamedElement>>> myAllDecls = new WeakHashMap<>();
    private final boolean global;
    private int myDepth = 0;
    private static final int MAX_TREE_DEPTH = 200;
    /**
     * Names already recorded in this pass, compared case-insensitively.
     */
    private final Collection<String> myPossibleWrites = CollectionFactory.createCaseInsensitiveStringSet();

    DeclarationCollector(boolean global) {
      myDecls = new HashMap<>();
      this.global = global;
    }

    @Override
    public void visitElement(final @NotNull PsiElement element) {
      try {
        // Post-increment compare: levels 0 through 200 are visited, and anything deeper is
        // skipped. The finally block restores the depth even when a child visit throws.
        if (myDepth++ <= MAX_TREE_DEPTH) {
          super.visitElement(element);
        }
      }
      finally {
        myDepth--;
      }
    }

    @Override
    public void visitPhpFile(PhpFile phpFile) {
      // While the file is on top, declarations outside any narrower scope are saved under the
      // file.
      myScope.push(phpFile);
      super.visitPhpFile(phpFile);
      myScope.pop();
    }

    @Override
    public void visitPhpFunction(Function function) {
      myScope.push(function);
      super.visitPhpFunction(function);
      myScope.pop();
    }

    @Override
    public void visitPhpNamespace(PhpNamespace namespace) {
      myScope.push(namespace);
      super.visitPhpNamespace(namespace);
      myScope.pop();
    }

    @Override
    public void visitPhpMethod(Method method) {
      myScope.push(method);
      super.visitPhpMethod(method);
      myScope.pop();
    }

    @Override
    public void visitPhpClass(PhpClass phpClass) {
      myScope.push(phpClass);
      super.visitPhpClass(phpClass);
      myScope.pop();
    }

    @Override
    public void visitPhpVariable(Variable element) {
      // Writes are always recorded. In local mode, the first occurrence of a name not yet seen is
      // also recorded even when it is only read, so a read-only variable still resolves to its
      // first use. For example, 'echo $a; $a = 1; echo $a;' records the first $a and the
      // assignment, not the last read.
      if (element.isWriteAccess(global) || (!global && !myPossibleWrites.contains(element.getName()))) {
        myPossibleWrites.add(element.getName());
        save(element);
      }
    }

    @Override
    public void visitPhpParameter(Parameter parameter) {
      // Every parameter counts as a declaration of its scope.
      save(parameter);
    }

    @Override
    public void visitPhpDocVariable(PhpDocVariable expression) {
      PhpDocTag tag = PhpPsiUtil.getParentOfClass(expression, PhpDocTag.class);
      if (tag != null) {
        String name = tag.getName();
        // Only @var and @type tags introduce doc-comment declarations.
        if ("@var".equals(name) || "@type".equals(name)) {
          PhpDocComment docComment = PhpPsiUtil.getParentOfClass(tag, PhpDocComment.class);
          // Skipped when a variable under the comment's owner carries this tag and is written
          // locally. The written variable is then recorded on its own.
          if (docComment != null && isDocCommentWithOwnerVariableToSave(tag, docComment)) return;
          save(expression);
        }
      }
    }

    private static boolean isDocCommentWithOwnerVariableToSave(PhpDocTag tag, PhpDocComment docComment) {
      // Scans every Variable in the owner's subtree. A single match that has this tag and is a
      // local write is enough.
      return ContainerUtil.exists(PsiTreeUtil.findChildrenOfAnyType(docComment.getOwner(), Variable.class),
                                  (variable) -> variable.getDocTags().contains(tag) && isLocalWriteAccess(variable));
    }

    private void save(final PhpNamedElement namedElement) {
      // When traversal did not start at a scope-owning element, the containing file becomes the
      // scope. It is never popped, so later saves in the same pass also land there.
      if (myScope.isEmpty()) {
        myScope.push(namedElement.getContainingFile());
      }
      myDecls = myAllDecls.get(myScope.peek());

      if (myDecls == null) {
        myDecls = new HashMap<>();
        myAllDecls.put(myScope.peek(), myDecls);
      }

      String name = namedElement.getName();
      TreeSet<PhpNamedElement> decls = myDecls.get(name);
      if (decls == null) {
        decls = createVariableDeclarationsSet();
        myDecls.put(name, decls);
      }
      // The set is ordered by offset, so re-adding an element at an existing offset leaves the set
      // unchanged.
      decls.add(namedElement);
    }
  }

  private static class OffsetComparator implements Comparator<PhpNamedElement> {
    @Override
    public int compare(final PhpNamedElement o1, final PhpNamedElement o2) {
      // Text offsets are non-negative, so the subtraction cannot overflow.
      return o1.getTextOffset() - o2.getTextOffset();
    }
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    boolean superGlobal = SUPERGLOBALS.contains(getName());
    // Superglobals skip the file lookup entirely. Other names use global-mode collection, where
    // only writes count as declarations.
    Collection<? extends PhpNamedElement> result = !superGlobal ? resolveInFile(true) : EMPTY_SET;

    // Project globals are consulted for superglobals and for top-level variables with no
    // declaration. They are also consulted when the first declaration found sits in a global
    // statement. For example, in 'function f() { global $db; echo $db; }' the first declaration is
    // inside Global.
    final boolean globOnly = superGlobal ||
                             (PhpPsiUtil.getParentOfClass(this, false, Function.class) == null && result.size() == 0) ||
                             (result.size() > 0 &&
                              PhpPsiUtil.getParentOfClass(result.iterator().next(), Global.class) != null);
    if (globOnly) {
      Collection<? extends PhpNamedElement> glob = PhpGlobalVariableTP.resolveGlobalVariables(getProject(), getName());
      // Project-wide results replace local ones only if any exist. Otherwise the global
      // statement's own declaration is kept.
      if (!glob.isEmpty()) {
        result = glob;
      }
    }

    // The closure and arrow-function climb runs last, on whichever result was chosen.
    return updateDeclarationsWithExternalRef(result, this, getName());
  }

  /**
   * Collects possible declarations of variable providing access to the whole hierarchy of
   * containing function scopes.
   *
   *
   * @param element context scope
   * @return referable declarations for provided scope
   */
  public static Collection<? extends PhpNamedElement> collectDeclarationsWithExternalRef(final @NotNull PhpNamedElement element,
                                                                                        boolean allowGlobalLookup) {
    // Uses the element's own name, so only declarations of that name are collected.
    return collectDeclarationsWithExternalRef(element, allowGlobalLookup, element.getName());
  }

  public static Collection<? extends PhpNamedElement> collectDeclarationsWithExternalRef(final @NotNull PsiElement element,
                                                                                        boolean allowGlobalLookup,
                                                                                        @Nullable String name) {
    Set<? extends PhpNamedElement> declarations = collectDeclarations(element, allowGlobalLookup, name);

    // The declarations of the element's own scope are the starting point of the outward climb.
    return updateDeclarationsWithExternalRef(declarations, element, name);

  }

  private static Collection<? extends PhpNamedElement> updateDeclarationsWithExternalRef(final @NotNull Collection<? extends PhpNamedElement> declarations,
                                                                                         final @NotNull PsiElement element, @Nullable String name) {
    // Strict lookup: the nearest Function strictly above the element.
    Function my = PhpPsiUtil.getParentOfClass(element, true, Function.class);

    Collection<? extends PhpNamedElement> result = declarations;
    // Trace: for '$x = 1; $f = function() use ($x) { echo $x; };', the inner result holds the
    // use-list $x. The parent scope then supplies '$x = 1'. The next enclosing function is null,
    // which ends the loop.
    while (hasReferencesToExternalScope(result, my)) {
      // Outer scopes are always searched without global lookup. A null name collects all names
      // there.
      Set<? extends PhpNamedElement> declarationFromParenScope = collectDeclarations(my.getParent(), false, name);

      if (declarationFromParenScope.isEmpty()) {
        // When the outer scope declares nothing, the declarations found so far stay the answer.
        return result;
      }

      result = declarationFromParenScope;

      // Moves strictly past the current function, so nested closures climb one level per
      // iteration.
      my = PhpPsiUtil.getParentOfClass(my, true, Function.class);
    }

    return result;
  }

  /**
   * Indicates that context function scope requires access to undeclared variable of external scope. Used for closures and arrow functions.
   */
  private static boolean hasReferencesToExternalScope(final @NotNull Collection<? extends PhpNamedElement> declarations,
                                                      @Nullable Function my) {
    // Arrow functions always climb, since they capture outer variables implicitly. A null function
    // ends the climb.
    return my != null && (hasExternalRefInDeclaration(declarations) || my.isClosure() && FunctionImpl.isShortArrowFunction(my));
  }

  /**
   * Indicates that context function scope uses external variable. Compares found declarations against stubs and tries to infer
   * if a declaration is external.
   */
  private static boolean hasExternalRefInDeclaration(final @NotNull Collection<? extends PhpNamedElement> result) {
    for (PhpNamedElement element : result) {
      // Only stub-based elements can have a stub here; all other elements get null.
      StubElement<?> stub = element instanceof StubBasedPsiElementBase ? ((StubBasedPsiElementBase<?>)element).getStub() : null;
      // Stubbed elements whose parent stub is not a closure are skipped. Elements without a stub
      // are always checked.
      if (stub != null && !stubParentIsClosure(stub)) {
        continue;
      }
      // A declaration in a closure use list means the real value comes from the outer scope.
      if (element.getParent() instanceof PhpUseList) {
        return true;
      }
    }

    return false;
  }

  private static boolean stubParentIsClosure(final @NotNull StubElement<?> stub) {
    // Expects the stub to have a parent stub.
    PsiElement psi = stub.getParentStub().getPsi();
    return (psi instanceof Function && ((Function)psi).isClosure());
  }

  @Override
  public @NotNull Collection<String> getSignatureParts() {
    return getSignatures(this);
  }

  private static @NotNull Collection<String> getSignatures(VariableImpl me) {
    boolean isThis = "this".equalsIgnoreCase(me.getName());
    if (isThis) {
      // $this in a method gets the class signature of the nearest enclosing class. Anywhere else
      // it gets "\null".
      Function function = PhpPsiUtil.getParentOfClass(me, Function.class);
      if (function instanceof Method) {
        PhpClass phpClass = PhpPsiUtil.getParentOfClass(me, PhpClass.class);
        if (phpClass != null) {
          return Collections.singleton(PhpTypeSignatureKey.CLASS.sign(phpClass.getFQN()));
        }
      }
      return Collections.singleton("\\null");
    }

    // Takes the first local declaration, in offset order, that passes isSuitableDeclaration.
    PhpNamedElement decl = ContainerUtil.find(resolveLocal(me), (candidate) -> me.isSuitableDeclaration(candidate));

    if (decl != null) {
      // variadic parameters get no signature
      if (decl instanceof Parameter && ((Parameter)decl).isVariadic()) return Collections.emptyList();
      // a variable that is its own declaration prefers its doc type
      PhpType type = (me == decl && !me.getDocType().isEmpty()) ? me.getDocType() : decl.getType();
       // Primitive and plural primitive types are dropped after removing type parameters.
       // Unresolved types are kept as they are, and the rest are signed as classes. For example,
       // "int|\Foo" leaves only the class signature for "\Foo".
       return type.getTypesWithParametrisedParts().stream()
                 .filter(s -> !(PhpType.isPrimitiveType(PhpType.removeParametrisedType(s)) ||
                                PhpType.isPluralPrimitiveType(PhpType.removeParametrisedType(s))))
                 .map(s -> PhpType.isUnresolved(s) ? s : PhpTypeSignatureKey.CLASS.sign(s))
                 .collect(Collectors.toList());
    }
    // no declaration: take signatures from the enclosing call argument
    List<String> callSignatures = getSignaturesFromFunctionCall(me);
    if (!callSignatures.isEmpty()) return callSignatures;

    // With no declaration and no call context, the signature is the variable's own name, to be
    // resolved later.
    return Collections.singleton(PhpTypeSignatureKey.VARIABLE.sign(me.getName()));
  }

  public static @NotNull List<String> getSignaturesFromFunctionCall(@Nullable Variable me) {
    // Applies only when the variable is itself an argument of a function call.
    if (me != null && me.getParent() instanceof ParameterList) {
      PsiElement element = me.getParent().getParent();
      if (element instanceof FunctionReference) {
        // Each signature part of the call yields one parameter signature. For example, part "X"
        // with the variable at index 1 is signed from "X.1".
        return ContainerUtil.map(
          ((FunctionReference)element).getSignatureParts(),
          part -> PhpTypeSignatureKey.PARAMETER.sign(part + "." + PhpCodeInsightUtil.getParameterIndex(me))
        );
      }
    }
    return Collections.emptyList();
  }

  private boolean isSuitableDeclaration(PhpNamedElement decl) {
    PsiElement parent = decl.getParent();
        // Parameters and doc-comment variables are always accepted.
        if (decl instanceof Parameter || decl instanceof PhpDocVariable) {
          return true;
        }
        else if (PhpPsiUtil.getParentOfClass(decl, Global.class) != null ||
            parent instanceof ParameterList) {
          return false;
        }
        else if (decl instanceof Variable && ((Variable)decl).isDeclaration()) {
        if (PhpPsiUtil.getParentOfClass(decl, Global.class) != null) {
          return false;
        }
        else if ((parent instanceof AssignmentExpression && ((AssignmentExpression)parent).getVariable() == decl) ||
                 (parent instanceof MultiassignmentExpression && ((MultiassignmentExpression)parent).getVariables().contains(decl))) {
          return !PsiTreeUtil.isAncestor(((AssignmentExpression)parent).getValue(), this, false);
        }
        else {
          // Other declarations, such as foreach, catch or static variables, are accepted.
          return PhpPsiUtil.getParentOfClass(decl, Global.class) == null;
        }
      }
    return false;
  }

  @Override
  public @NotNull String getImmediateNamespaceName() {
    return "";
  }

  @Override
  public boolean isAbsolute() {
    return false;
  }

  @Override
  public @NotNull PhpType getType() {
    PhpTypedStub<?> stub = getGreenStub();
    // The stub's stored type saves loading the AST. Without a stub, the inherited type computation
    // is used.
    return stub != null ? stub.getType() : super.getType();
  }

  @Override
  public @NotNull PhpType getDocType() {
    final PhpDocComment comment = getDocComment();
    // Without a doc comment, returns the shared empty type.
    if (comment == null) return PhpType.EMPTY;

    final PhpType res = new PhpType();

    // Standard var tags and custom var tags both contribute, as long as they name this variable.
    getCurrentVarTags(comment).forEach(res::add);
    customTagsForVariable(comment).forEach(res::add);


    return res;
  }

  public Collection<PhpDocParamTag> getCurrentVarTags(PhpDocComment comment) {
    if (comment == null) return Collections.emptyList();
    // Assumes the comment is a PhpDocCommentImpl. Keeps only var tags whose variable name matches
    // this variable's name.
    return ContainerUtil.filter(((PhpDocCommentImpl)comment)
                                  .getVarTags(), tag -> PhpLangUtil.equalsVariableNames(tag.getVarName(), getName()));
  }

  public @NotNull Stream<PhpDocTag> customTagsForVariable(PhpDocComment comment) {
    // Custom tags are filtered by the variable name read from each tag.
    return customVarTags(comment)
        .stream()
        .filter(tag -> PhpLangUtil.equalsVariableNames(PhpDocParamTagImpl.getVarName(tag), getName()));
  }

  public static @NotNull Collection<PhpDocTag> customVarTags(PhpDocComment comment) {
    return PhpCustomDocTagTypeProvider.getTypeFromCustomTag(comment, PhpCustomDocTagTypeProvider::getVarTag);
  }

  @Override
  public Collection<PhpDocTag> getDocTags() {
    // Combines matching custom tags with the inline var tag, if present, into one set without
    // duplicates.
    return Stream.concat(customTagsForVariable(getDocComment()),
                         Stream.ofNullable(getDocTag(this)))
      .collect(Collectors.toSet());
  }

  public static @Nullable PhpDocParamTag getDocTag(final @NotNull Variable variable) {
    PhpDocParamTag inlineTag;
    PhpDocComment docComment = variable.getDocComment();

    // Only the comment's single var tag is considered, and only when it names this variable.
    if (docComment != null &&
        null != (inlineTag = docComment.getVarTag()) &&
        PhpLangUtil.equalsVariableNames(inlineTag.getVarName(), variable.getName())) {
      return inlineTag;
    }

    return null;
  }

  /**
   * Prefers the doc comment of the nearest enclosing statement, stopping at a group statement. It
   * falls back to the inherited lookup otherwise.
   */
  @Override
  public @Nullable PhpDocComment getDocComment() {
    // look for the doc comment at the enclosing statement
    PhpDocComment docComment = PhpPsiUtil.getDocCommentFor(
        this,
        (candidate) -> (PhpPsiElement)PhpPsiUtil.getParentByCondition(candidate, Statement.INSTANCEOF, GroupStatement.INSTANCEOF)
    );

    return docComment != null ? docComment : super.getDocComment();
  }

  public static boolean isVariableVariable(final @NotNull Variable variable) {
    // Variables inside string literals never count.
    if ((!(variable.getParent() instanceof StringLiteralExpression))) {
      if (!variable.canReadName()) {

        final PhpPsiElement child = variable.getFirstPsiChild();

        // An unreadable name whose first child is a variable or an array access, as in $$a or
        // ${$a['k']}, is a variable variable.
        if (child instanceof Variable || child instanceof ArrayAccessExpression) {
          return true;
        }
      }
      else if (PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(variable, true), PhpTokenTypes.ARROW) &&
               !PhpPsiUtil.isOfType(PhpPsiUtil.getNextSiblingIgnoreWhitespace(variable, true), PhpTokenTypes.chLPAREN)) {
        return true;
      }
    }

    return false;
  }
}
