/*
 * Moves a chosen set of members from one PHP class to another and rewrites every reference to them
 * so it names the target class. findUsages gathers the member, PHPDoc and callback references.
 * preprocessUsages records the files those references live in, checks that they are writable and
 * shows any conflicts. performMainRefactoring rewrites each usage, adding a use statement where
 * one is needed, and removes trait use rules when the source is a trait. It then moves the members
 * into the target as public and optimizes imports in the recorded files, so affectedFiles must be
 * filled by preprocessUsages before this step runs.
 */
package com.jetbrains.php.refactoring.move.member;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewBundle;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocRefImpl;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.refactoring.PhpAliasImporter;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.psi.PhpPsiUtil.getNextSiblingIgnoreWhitespace;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getParentByCondition;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;

public class PhpMoveMemberProcessor extends PhpBaseRefactoringProcessor {
  private final static Logger LOG = Logger.getInstance(PhpMoveMemberProcessor.class);

  /**
   * The members to move; getSelectedMembers hands out a copy of this collection rather than the
   * collection itself.
   */
  @NotNull
  final protected Collection<PhpClassMember> mySelectedMembers;
  @NotNull
  protected PhpClass myFromClass;
  @NotNull
  protected PhpClass myTargetClass;
  /**
   * Set only by the constructor that takes an editor, together with myDocument.
   */
  @NotNull
  protected Editor myEditor;
  @NotNull
  protected Document myDocument;
  /**
   * Holds the file of each usage plus the files of the source and target classes; filled in
   * preprocessUsages and passed to optimizeImports once the move is done.
   */
  @NotNull
  protected Set<PsiFile> affectedFiles;


  protected PhpMoveMemberProcessor(@NotNull final Project project,
                                   @NotNull final PhpClass fromClazz,
                                   @NotNull final PhpClass targetClazz,
                                   @NotNull final Editor editor,
                                   @NotNull final Collection<PhpClassMember> selectedMembers) {
    super(project);
    myFromClass = fromClazz;
    myTargetClass = targetClazz;
    mySelectedMembers = selectedMembers;
    myEditor = editor;
    myDocument = editor.getDocument();
    affectedFiles = new THashSet<PsiFile>();
  }

  /**
   * Variant without an editor, so myEditor and myDocument are not assigned here.
   */
  protected PhpMoveMemberProcessor(@NotNull final Project project, @NotNull final PhpClass fromClazz, @NotNull final PhpClass targetClazz,
                                   @NotNull final Collection<PhpClassMember> selectedMemberInfos) {
    super(project);

    myFromClass = fromClazz;
    myTargetClass = targetClazz;
    mySelectedMembers = selectedMemberInfos;
    affectedFiles = new THashSet<PsiFile>();
  }

  @Override
  protected boolean preprocessUsages(@NotNull final Ref<UsageInfo[]> ref) {
    final UsageInfo[] usages = ref.get();
    PhpMoveMemberConflicts conflicts = new PhpMoveMemberConflicts(mySelectedMembers, myFromClass, myTargetClass);
    // Clashes with members the target already has and with final methods are checked before the
    // usages are examined.
    conflicts.checkAlreadyDefinedMembers(myTargetClass);
    conflicts.checkFinalMethods(myTargetClass);
    conflicts.checkUsagesForConflicts(usages);

    for (UsageInfo usageInfo : usages) {
      affectedFiles.add(usageInfo.getFile());
    }

    affectedFiles.add(myFromClass.getContainingFile());
    affectedFiles.add(myTargetClass.getContainingFile());
    // This return comes before the internal-reference checks, so a read-only file ends the
    // refactoring without showing those conflicts.
    if (!CommonRefactoringUtil.checkReadOnlyStatusRecursively(myProject, affectedFiles, true)) {
      return false;
    }

    for (PhpClassMember member : mySelectedMembers) {
      // Only methods are scanned for internal references; other member kinds skip this check.
      if (member instanceof Method) {
        conflicts.checkInternalReferences((Method)member);
      }
    }
    return showConflicts(conflicts.getConflicts(), usages);
  }

  @Override
  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages) {
    // No elements are listed as the ones being processed, and comment references get no text
    // because null is returned.
    return new UsageViewDescriptor() {
      @Override
      @NotNull
      public PsiElement[] getElements() {
        return PsiElement.EMPTY_ARRAY;
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpBundle.message("refactoring.move.method.message");
      }

      @Override
      public String getCodeReferencesText(int usagesCount, int filesCount) {
        return PhpBundle.message("refactoring.move.members.to.be.moved", UsageViewBundle.getReferencesString(usagesCount, filesCount));
      }

      @Override
      @Nullable
      public String getCommentReferencesText(int usagesCount, int filesCount) {
        return null;
      }
    };
  }

  /**
   * Runs a full reference search and keeps only member references, PHPDoc element references and
   * callback references; every other kind of reference is dropped.
   */
  public static Collection<PsiReference> findReferences(final PsiElement element) {
    final Collection<PsiReference> references = ReferencesSearch.search(element).findAll();
    final Collection<PsiReference> referenceCollection = new ArrayList<PsiReference>(references.size());
    for (PsiReference ref : references) {
      // keep only member, PHPDoc and callback references
      if (ref instanceof MemberReference || ref instanceof PhpDocRefImpl.PhpDocElementReference || ref instanceof PhpCallbackReferenceBase){
        referenceCollection.add(ref);
      }
    }
    return referenceCollection;
  }

  @Nullable
  public static String resolveImportsInNamespace(PhpClass targetClass, PhpPsiElement scopeToResolveNamespaces, PhpPsiElement element) {
    String answer = targetClass.getName();
    Set<String> usedNames = new HashSet<String>();
    boolean importTargetClass = true;
    boolean importWithAlias = false;
    List<PhpUseList> imports = PhpCodeInsightUtil.collectImports(scopeToResolveNamespaces);
    for (final PhpUseList list : imports) {
      final PhpUse[] declarations = list.getDeclarations();
      for (final PhpUse declaration : declarations) {
        // An import of the same fully qualified name means no new import is needed.
        if (PhpLangUtil.equalsClassNames(declaration.getFQN(), targetClass.getFQN())) {
          importTargetClass = false;
        }
        final String name = declaration.getName();
        String aliasName = declaration.getAliasName();
        if (aliasName != null) {
          usedNames.add(aliasName);
          if (PhpLangUtil.equalsClassNames(declaration.getFQN(), targetClass.getFQN())) {
            answer = aliasName;
          }
        } else {
          usedNames.add(name);
        }
        // A short-name match with any import, even one for a different namespace, forces the alias
        // path below.
        if (PhpLangUtil.equalsClassNames(declaration.getName(), targetClass.getName())) {
          importWithAlias = true;
        }
      }
    }
    // No import is needed when the usage already sits in the target's namespace.
    importTargetClass = importTargetClass && !scopeContainsNamedElement(element, targetClass);
    if (importTargetClass) {
      String fqn = targetClass.getFQN();
      if (fqn != null) {
        if (importWithAlias) {
          int i = 1;
          // Tries Foo1, then Foo2 and so on, until it finds a name that no import uses.
          while (usedNames.contains(answer)) {
            answer = targetClass.getName() + i;
            i++;
          }
          PhpAliasImporter.insertUseStatement(fqn, answer, scopeToResolveNamespaces);
          return answer;
        }
        PhpAliasImporter.insertUseStatement(fqn, scopeToResolveNamespaces);
      }
    }
    return answer;
  }

  /**
   * Compares the namespace of the class around element with namedElement's namespace; outside any
   * class it returns true only when namedElement is in the root namespace.
   */
  public static boolean scopeContainsNamedElement(PhpPsiElement element, @NotNull PhpNamedElement namedElement) {
    PhpClass thisClazz = getParentByCondition(element, PhpClass.INSTANCEOF);
    String targetClazzNamespaceName = namedElement.getNamespaceName();
    if (thisClazz != null) {
      return thisClazz.getNamespaceName().equals(targetClazzNamespaceName);
    }
    return targetClazzNamespaceName.equals("\\");
  }

  @Override
  @NotNull
  protected UsageInfo[] findUsages() {
    final List<UsageInfo> result = new ArrayList<UsageInfo>();
    for (PhpClassMember member : mySelectedMembers) {
      final Collection<PsiReference> references = findReferences(member);
      for (PsiReference reference : references) {
        PsiElement element = reference.getElement();
        result.add(new UsageInfo(element));
      }
    }
    return result.toArray(UsageInfo.EMPTY_ARRAY);
  }


  protected List<PhpClassMember> getSelectedMembers() {
    return new ArrayList<PhpClassMember>(mySelectedMembers);
  }

  public static PhpClass getClass(PsiElement element) {
    return getParentByCondition(element, PhpClass.INSTANCEOF);
  }

  /**
   * For each method reference that sits inside a trait use rule, removes that rule's node from its
   * enclosing use list, so the rule no longer names a method the trait loses.
   */
  private static void processTraitMembers(UsageInfo[] usages) {
    for (UsageInfo usage : usages) {
      PhpPsiElement element = (PhpPsiElement)usage.getElement();
      if (element instanceof MethodReference) {
        final PhpNamedElement namedElement = getParentByCondition(element, false, PhpNamedElement.INSTANCEOF);
        if (namedElement instanceof PhpTraitUseRule) {
          final PhpTraitUseRule rule = (PhpTraitUseRule)namedElement;
          final PhpUseList traitUseList = getParentByCondition(namedElement, false, PhpUseList.INSTANCEOF);
          if (traitUseList != null) {
            traitUseList.getNode().removeChild(rule.getNode());
          }
        }
      }
    }
  }

  @Override
  protected void performMainRefactoring(@NotNull UsageInfo[] usages) {
    // A list copy of the selection, used for the contains check on the enclosing method below.
    final List<PhpClassMember> members = getSelectedMembers();
    for (final UsageInfo usage : usages) {
      final PhpPsiElement usageElement = (PhpPsiElement)usage.getElement();
      if (usageElement == null) continue;
      // Runs for every usage, so a use statement may be added even when the name is then replaced
      // by self.
      String name = addUses(myTargetClass, usageElement);
      if (usageElement instanceof MemberReference) {
        PhpClass containingClass = getClass(usageElement);
        // A reference written inside the target class itself becomes self.
        if (containingClass != null && containingClass.getManager().areElementsEquivalent(containingClass, myTargetClass)){
          name = "self";
        }
        Method containingMethod = getParentByCondition(usageElement, Method.INSTANCEOF);
        // A self:: reference inside one of the moved methods stays self, because it will live in
        // the target class after the move; containingMethod is null outside a method, and then
        // contains fails.
        if (containingClass != null && members.contains(containingMethod) && ((MemberReference)usageElement).getClassReference().getName().equalsIgnoreCase("self")) {
          name = "self";
        }
      }
      final PsiElement firstChild = usageElement.getFirstChild();
      // The sibling is the token after the qualifier, such as -> or ::; a usage without one is
      // skipped.
      final PsiElement sibling = getNextSiblingIgnoreWhitespace(firstChild, true);
      if (sibling == null) continue;
      // A PHPDoc reference of the form Foo::bar has its leading class identifier replaced.
      if (usageElement instanceof PhpDocRef && isOfType(firstChild, PhpDocTokenTypes.DOC_IDENTIFIER) && isOfType(sibling, PhpDocTokenTypes.DOC_STATIC)){
        basicDocRefactoring(name,firstChild, (PhpDocRef)usageElement);
      }
      if (usageElement instanceof MemberReference) {
        // For a qualifier like (new Foo())->bar(), a separate new Foo(); statement is inserted in
        // front of the enclosing statement, so the construction is kept as its own statement once
        // the qualifier is replaced.
        if (firstChild instanceof ParenthesizedExpression) {
          PhpPsiElement arg = ((ParenthesizedExpression)firstChild).getArgument();
          if (arg instanceof NewExpression) {
            ClassReference classReference = ((NewExpression)arg).getClassReference();
            assert classReference != null;
            Statement newClassStatement = PhpPsiElementFactory.createStatement(myProject, "new " + classReference.getName() + "();");
            PsiElement elementStatement = getParentByCondition(usageElement, true, Statement.INSTANCEOF);
            if (elementStatement != null){
              PsiElement prevStatement = elementStatement.getPrevSibling();
              elementStatement.getParent().addAfter(newClassStatement, prevStatement);
            }
          }
        }
        // Text surgery on the reference. For $obj->bar($x) with name Target, the prefix $obj->
        // becomes Target->, then Target::, and adding the rest bar($x) gives Target::bar($x). The
        // replace acts only on the prefix, before the member name.
        if ((isOfType(sibling, PhpTokenTypes.ARROW) || isOfType(sibling, PhpTokenTypes.SCOPE_RESOLUTION))) {
          String elementText = usageElement.getText();
          int restTextOffset = sibling.getTextRange().getEndOffset();
          int startOffset = firstChild.getTextRange().getStartOffset();
          String restText = elementText.substring(restTextOffset - startOffset);
          String newReferenceText = elementText.substring(0,restTextOffset - startOffset).replace(firstChild.getText(), name);
          if (isOfType(sibling, PhpTokenTypes.ARROW)){
            newReferenceText = newReferenceText.replaceFirst("->","::");
          }
          // The text gets an opening PHP tag so the factory parses it as PHP code and can return
          // its first MemberReference.
          usageElement.replace(PhpPsiElementFactory.createFirstFromText(myProject, MemberReference.class, "<?php " + newReferenceText + restText));
        }
      }
    }
    // This runs after the references are rewritten and before the members move out of the trait.
    if (myFromClass.isTrait()) {
      processTraitMembers(usages);
    }

    // The members become public in the target, since their references now come from outside it.
    PhpMoveClassMemberBase.getInstance(myTargetClass, false).move(members, PhpModifier.Access.PUBLIC, true);
    optimizeImports(affectedFiles);
  }

  /**
   * Replaces the first length characters, which are the class identifier, with name. For example,
   * Foo::bar with name Target gives Target::bar. The result is wrapped in a one-line doc comment
   * with a see tag so it can be parsed back into a PhpDocRef.
   */
  private void basicDocRefactoring(String name, PsiElement firstChild, PhpDocRef ref){
    String referenceString = ref.getText();
    int length = firstChild.getTextRange().getLength();
    referenceString = referenceString.replace(referenceString.substring(0, length), name);
    ref.replace(PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpDocRef.class, "/** @see " + referenceString + "  */\n"));
  }

  /**
   * Finds the scope that would hold a use statement for this usage and resolves the target class
   * name there.
   */
  private static String addUses(PhpClass targetClass, @NotNull PhpPsiElement usageElement) {
    PsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(usageElement);
    return resolveImportsInNamespace(targetClass, (PhpPsiElement)scopeForUseOperator, usageElement);
  }

  @NotNull
  protected PhpPsiElement getScopeHolder(@NotNull PhpClass targetClass) {
    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(targetClass);
    LOG.assertTrue(scopeHolder != null);
    return scopeHolder;
  }

  @Override
  @NotNull
  protected String getCommandName() {
    return PhpMoveMemberDelegate.REFACTORING_NAME;
  }
}
