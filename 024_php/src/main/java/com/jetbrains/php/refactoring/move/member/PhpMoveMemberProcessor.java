/*
 * Moves the selected members of one PHP class into another and rewrites every code and doc
 * reference to them so that they point at the target class. findUsages gathers member, doc and
 * callback references to each selected member. preprocessUsages checks conflicts, records the
 * files that will change and confirms they can be written. performMainRefactoring then imports the
 * target class where needed, rewrites each qualifier to the target name or self (turning -> into
 * ::), drops trait use rules when the source is a trait, moves the members as public and optimizes
 * imports. The affected-file set is filled in preprocessUsages and read at the end of
 * performMainRefactoring, so that order must hold.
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
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpReferenceContributor;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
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
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveMemberProcessor extends PhpBaseRefactoringProcessor {
  private static final Logger LOG = Logger.getInstance(PhpMoveMemberProcessor.class.getName());

  @NotNull
  protected final Collection<PhpMemberInfo> mySelectedMemberInfos;

  @NotNull
  protected PhpClass myFromClass;

  @NotNull
  protected PhpClass myTargetClass;

  /**
   * Assigned only by the constructor that takes an editor; the other constructor leaves this and
   * myDocument unset.
   */
  @NotNull
  protected Editor myEditor;

  @NotNull
  protected Document myDocument;

  /**
   * Holds the file of every usage plus the files of the source and target classes;
   * performMainRefactoring passes it to optimizeImports once the move is done.
   */
  @NotNull
  protected Set<PsiFile> affectedFiles;

  protected PhpMoveMemberProcessor(@NotNull Project project,
                                   @NotNull PhpClass fromClazz,
                                   @NotNull PhpClass targetClazz,
                                   @NotNull final Editor editor,
                                   @NotNull Collection<PhpMemberInfo> selectedMemberInfos) {
    super(project);
    myFromClass = fromClazz;
    myTargetClass = targetClazz;
    mySelectedMemberInfos = selectedMemberInfos;
    myEditor = editor;
    myDocument = editor.getDocument();
    affectedFiles = new THashSet<PsiFile>();
  }

  protected PhpMoveMemberProcessor(@NotNull Project project,
                                   @NotNull PhpClass fromClazz,
                                   @NotNull PhpClass targetClazz,
                                   @NotNull Collection<PhpMemberInfo> selectedMemberInfos) {
    super(project);
    myFromClass = fromClazz;
    myTargetClass = targetClazz;
    mySelectedMemberInfos = selectedMemberInfos;
    affectedFiles = new THashSet<PsiFile>();
  }

  /**
   * Runs the checks in a fixed order: duplicate and final-member conflicts in the target, then
   * conflicts raised by the usages. Next it gathers the affected files and stops with false if
   * they cannot be made writable. Only then does it check what the moved methods reference
   * internally, and it ends by letting showConflicts decide whether to go on.
   */
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    UsageInfo[] usages = refUsages.get();
    PhpMoveMemberConflicts moveConflicts = new PhpMoveMemberConflicts(mySelectedMemberInfos, myFromClass, myTargetClass);
    moveConflicts.checkAlreadyDefinedMembers(myTargetClass);
    moveConflicts.checkFinalMethods(myTargetClass);
    moveConflicts.checkUsagesForConflicts(usages);
    for (UsageInfo usageInfo : usages) {
      affectedFiles.add(usageInfo.getFile());
    }
    // Both class files are added even when there are no usages, because the move edits both of
    // them.
    affectedFiles.add(myFromClass.getContainingFile());
    affectedFiles.add(myTargetClass.getContainingFile());

    final boolean status = CommonRefactoringUtil.checkReadOnlyStatusRecursively(myProject, affectedFiles, true);
    if (!status) return false;

    // Only methods get the internal-reference check; other members are skipped.
    for (PhpMemberInfo memberInfo : mySelectedMemberInfos) {
      if (memberInfo.getMember() instanceof Method) {
        moveConflicts.checkInternalReferences((Method)memberInfo.getMember());
      }
    }


    return showConflicts(moveConflicts.getConflicts(), usages);
  }

  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo[] usages) {
    // The descriptor lists no elements and gives no text for comment references, so the usage view
    // shows only code references, under the move-members headers.
    UsageViewDescriptor descriptor = new UsageViewDescriptor() {
      @NotNull
      public PsiElement[] getElements() {
        PsiElement[] elements = new PsiElement[0];
        return elements;
      }

      public String getProcessedElementsHeader() {
        return PhpBundle.message("refactoring.move.method.message");
      }

      public String getCodeReferencesText(int usagesCount, int filesCount) {
        return PhpBundle.message("refactoring.move.members.to.be.moved", UsageViewBundle.getReferencesString(usagesCount, filesCount));
      }

      @Nullable
      public String getCommentReferencesText(int usagesCount, int filesCount) {
        return null;
      }
    };
    return descriptor;
  }


  /**
   * Keeps only member references, PHPDoc references and callback references from a full search;
   * any other reference kind is dropped and will not be rewritten.
   */
  public Collection<PsiReference> findReferences(PsiElement element) {
    Collection<PsiReference> references = ReferencesSearch.search(element).findAll();
    Collection<PsiReference> referenceCollection = new ArrayList<PsiReference>(references.size());
    for (PsiReference reference : references) {
      if (reference instanceof MemberReference || reference instanceof PhpDocRef ||
          reference instanceof PhpReferenceContributor.PhpCallbackReference) {
        referenceCollection.add(reference);
      }
    }
    return referenceCollection;
  }

  /**
   * Check if 'use ...TargetClass' and 'use ...TargetClass as aliasName' exist in statement lists of scope. If not insert 'use ...'
   * operator into the scope.
   *
   * @param scope   A scope in which reference to TargetClass is searched for.
   * @param element A PHP element which is being processed for move
   *
   * @return Alias name which could be used as a reference to TargetClass.
   */
  @Nullable
  private String resolveImportsInNamespace(PhpPsiElement scope, PhpPsiElement element) {
    // Starts as the target's short name and is replaced by an alias when an existing use statement
    // already imports the target under that alias.
    String answer = myTargetClass.getName();
    Set<String> usedNames = new HashSet<String>();
    boolean shouldImport = true;
    boolean shouldAlias = false;
    List<PhpUseList> imports = PhpCodeInsightUtil.collectImports(scope);

    for (PhpUseList list : imports) {
      PhpUse[] declarations = list.getDeclarations();

      if (declarations != null) {
        for (PhpUse declaration : declarations) {
          // Any import of the target's fully qualified name means no new use statement is needed.
          if (PhpLangUtil.equalsClassNames(declaration.getFQN(), myTargetClass.getFQN()))
          {
            shouldImport = false;
          }

          String name = declaration.getName();
          String aliasName = declaration.getAliasName();

          // usedNames collects the name each import binds in this scope: the alias if there is
          // one, otherwise the imported name.
          if (aliasName != null) {
            usedNames.add(aliasName);
            if (PhpLangUtil.equalsClassNames(declaration.getFQN(), myTargetClass.getFQN())) {
              answer = aliasName;
            }
          }
          else {
            usedNames.add(name);
          }
          // Another import with the target's short name means a plain import would clash, so a
          // numbered alias is needed.
          if (PhpLangUtil.equalsClassNames(declaration.getName(), myTargetClass.getName()))
          {
            shouldAlias = true;
          }
        }
      }
    }

     // No import is needed when the element's class lives in the target's own namespace.
     shouldImport = shouldImport && !scopeContainsClass(element, myTargetClass);

    if (shouldImport) {
      String fqn = myTargetClass.getFQN();

      if (fqn != null) {
        if (shouldAlias) {
          // pick a numbered alias that is not used by other imports
          int i = 1;
          // For example, with target Foo and usedNames holding Foo and Foo1, the loop tries Foo1
          // and then settles on Foo2, and that alias is written into the new use statement.
          while (usedNames.contains(answer)) {
            answer = myTargetClass.getName() + i;
            i++;
          }
          PhpAliasImporter.insertUseStatement(fqn, answer, scope);

        }
        else {
          PhpAliasImporter.insertUseStatement(fqn, scope);
        }
      }
    }
    return answer;
  }



  /**
   * Checks if the namespace of the class containing element is the namespace of targetClazz
   *
   * @param element     an element in PSI tree
   * @param targetClazz PHP class to check
   *
   * @return true if both are in the same namespace (or, outside a class, targetClazz is in the global namespace), false otherwise
   */
  public static boolean scopeContainsClass(PhpPsiElement element, @NotNull PhpClass targetClazz) {
    // Looks up the nearest enclosing class and compares namespace names. Outside any class, it is
    // true only when the target sits in the global namespace "\\".
    PhpClass thisClazz = PhpPsiUtil.getParentByCondition(element, PhpClass.INSTANCEOF);
    String targetClazzNamespaceName = targetClazz.getNamespaceName();

    if (thisClazz != null) {
      return thisClazz.getNamespaceName().equals(targetClazzNamespaceName);
    }
    else {
      return targetClazzNamespaceName.equals("\\");
    }
  }

  @NotNull
  protected UsageInfo[] findUsages() {
    // Builds one UsageInfo for each reference element, across all selected members.
    List<UsageInfo> result = new ArrayList<UsageInfo>();
    for (PhpMemberInfo it : mySelectedMemberInfos) {
      Collection<PsiReference> references = findReferences(it.getMember());
      for (PsiReference reference : references) {
        PsiElement element = reference.getElement();
        result.add(new UsageInfo(element));
      }

    }
    UsageInfo[] infos = result.toArray(new UsageInfo[result.size()]);
    return infos;
  }

  protected List<PhpClassMember> getSelectedMembers() {
    List<PhpClassMember> members = new ArrayList<PhpClassMember>();
    for (PhpMemberInfo member : mySelectedMemberInfos) {
      members.add(member.getMember());
    }
    return members;
  }

  /**
   * Returns the nearest enclosing PhpClass, or null when the element is not inside a class.
   */
  public static PhpClass getClass(PsiElement element) {
    return PhpPsiUtil.getParentByCondition(element, PhpClass.INSTANCEOF);
  }

  /**
   * Removes trait use rules that contain method references to the moved members from their 'use' lists.
   */
  private static void processTraitMembers(UsageInfo[] usages) {
    // Each usage element is cast to PhpPsiElement. A method reference found inside a trait use
    // rule, such as an insteadof or as rule, leads to the removal of that whole rule from the
    // enclosing use list.
    for (UsageInfo usage : usages) {
      PhpPsiElement element = (PhpPsiElement)usage.getElement();

      if (element instanceof MethodReference) {
        PhpNamedElement namedElement = PhpPsiUtil.getParentByCondition(element, false, PhpNamedElement.INSTANCEOF);

        if (namedElement instanceof PhpTraitUseRule) {
          PhpTraitUseRule rule = (PhpTraitUseRule)namedElement;
          PhpUseList traitUseList = PhpPsiUtil.getParentByCondition(namedElement, false, PhpUseList.INSTANCEOF);
          if (traitUseList != null) {
            traitUseList.getNode().removeChild(rule.getNode());
          }
        }
      }
    }
  }

  @Override
  protected void performMainRefactoring(@NotNull UsageInfo[] usages) {
    // Used both to tell whether a reference sits inside a moved method and as the list handed to
    // the final move.
    List<PhpClassMember> members = getSelectedMembers();

    for (UsageInfo usage : usages) {
      PhpPsiElement element = (PhpPsiElement)usage.getElement();
      if (element != null) {
        // The import is resolved before the rewrite, so the returned name is valid in the
        // element's scope; the self cases below may override it.
        String name = addUses(element);
        if (element instanceof MemberReference) {
          PhpClass containingClass = getClass(element);
          // References written inside the target class itself can use self.
          if (containingClass != null && containingClass.getManager().areElementsEquivalent(containingClass, myTargetClass)) {
            name = "self";
          }
          // A self:: reference inside a method that is being moved still refers to its own class
          // after the move, so it stays self.
          Method containingMethod = PhpPsiUtil.getParentByCondition(element, Method.INSTANCEOF);
          if (containingClass != null && members.contains(containingMethod) &&
              ((MemberReference)element).getClassReference().getName().equalsIgnoreCase("self")) {
            name = "self";
          }
        }
        // For a reference like $obj->m() the first child is the qualifier $obj and the sibling is
        // the -> token; for a doc ref Foo::bar it is Foo followed by ::.
        PsiElement firstChild = element.getFirstChild();
        PsiElement sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true);

        if (sibling != null) {
          // Rewrites only doc refs of the form Identifier::member.
          if (element instanceof PhpDocRef && PhpPsiUtil.isOfType(firstChild, PhpDocTokenTypes.DOC_IDENTIFIER) &&
              PhpPsiUtil.isOfType(sibling, PhpDocTokenTypes.DOC_STATIC)) {
            basicDocRefactoring(name, firstChild, (PhpDocRef)element);
          }

          if (element instanceof MemberReference) {
            // When the qualifier is a new expression, as in (new A())->m(), a standalone "new
            // A();" statement built from the class name is inserted before the enclosing
            // statement, so the instantiation is kept once the qualifier is replaced.
            if (firstChild instanceof NewExpression) {
              ClassReference classReference = ((NewExpression)firstChild).getClassReference();
              assert classReference != null;
              Statement newClassStatement = PhpPsiElementFactory.createStatement(myProject, "new " + classReference.getName() + "();");

              PsiElement elementStatement = PhpPsiUtil.getParentByCondition(element, true, Statement.INSTANCEOF);
              if (elementStatement != null) {
                PsiElement prevStatement = elementStatement.getPrevSibling();
                // addAfter on the previous sibling places the new statement right before the
                // statement that holds the reference.
                elementStatement.getParent().addAfter(newClassStatement, prevStatement);
              }
            }
            // Only qualifiers followed by -> or :: are rewritten.
            if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.ARROW) || PhpPsiUtil.isOfType(sibling, PhpTokenTypes.SCOPE_RESOLUTION)) {
              String elementText = element.getText();
              int restTextOffset = sibling.getTextRange().getEndOffset();
              int startOffset = firstChild.getTextRange().getStartOffset();
              // Worked example: for "$a->foo($x)" with $a starting at offset 10 and -> ending at
              // 14, the split is at index 4. restText is "foo($x)" and the prefix "$a->" becomes
              // "Target->". Below, that becomes "Target::foo($x)".
              String restText = elementText.substring(restTextOffset - startOffset);
              String newReferenceText = elementText.substring(0, restTextOffset - startOffset).replace(firstChild.getText(), name);

              if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.ARROW)) {
                newReferenceText = newReferenceText.replaceFirst("->", "::");
              }
              // The "<?php " prefix makes the factory parse the text as PHP code, and the first
              // MemberReference in the result replaces the old element.
              element.replace(PhpPsiElementFactory.createFirstFromText(myProject, MemberReference.class, "<?php " + newReferenceText +
                                                                                                        restText));
            }
          }
        }
      }
    }

    // Trait rules are pruned only after all references have been rewritten, and only when the
    // source class is a trait.
    if (myFromClass.isTrait()) {
      processTraitMembers(usages);
    }


    // The move happens after every usage has been rewritten, and the members end up with public
    // access whatever their modifier was before.
    PhpMoveClassMemberBase.getInstance(myTargetClass, false).move(members, PhpModifier.Access.PUBLIC, true);

    // affectedFiles must already have been filled by preprocessUsages for these imports to be
    // tidied.
    optimizeImports(affectedFiles);
  }

  private void basicDocRefactoring(String name, PsiElement firstChild, PhpDocRef ref) {
    String referenceString = ref.getText();
    int length = firstChild.getTextRange().getLength();
    referenceString = name + referenceString.substring(length);
    ref.replace(PhpPsiElementFactory.createPhpPsiFromText(myProject, PhpDocRef.class, "/** @see " + referenceString + "  */\n"));
  }

  /**
   * Imports the target class into the scope of element and returns the name to refer to it with.
   */
  private String addUses(@NotNull PhpPsiElement element) {
    // Finds the element that can hold use statements for this element, and casts it to
    // PhpPsiElement for resolveImportsInNamespace.
    PsiElement namespace = PhpCodeInsightUtil.findScopeForUseOperator(element);

    return resolveImportsInNamespace((PhpPsiElement)namespace, element);
  }

  @NotNull
  protected PhpPsiElement getScopeHolder(@NotNull PhpClass targetClass) {
    // LOG.assertTrue reports an error when no scope for use statements exists above the target
    // class.
    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(targetClass);
    LOG.assertTrue(scopeHolder != null);
    return scopeHolder;
  }

  @Override
  protected String getCommandName() {
    // The command name comes from the delegate's refactoring name constant.
    return PhpMoveMemberDelegate.REFACTORING_NAME;
  }
}
