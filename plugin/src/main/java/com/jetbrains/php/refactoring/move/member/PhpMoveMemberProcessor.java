/*
 * Moves the selected members of one PHP class into another and rewrites every found reference so
 * it points at the target class. findUsages keeps only member, doc-comment and callback references
 * from a reference search. preprocessUsages gathers conflicts and the set of touched files and
 * checks that those files are writable. performMainRefactoring then rewrites the usages, moves the
 * members with public access and optimizes imports. affectedFiles is filled by preprocessUsages
 * and read after the move, so preprocessing must run before the main refactoring.
 */
package com.jetbrains.php.refactoring.move.member;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewBundle;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpTargetElementEvaluator;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocRefImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.intentions.PhpReplaceWithAliasIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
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
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.refactoring.PhpAliasImporter;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Refactoring processor whose source class, target class and member list are fixed at
 * construction; the static helpers below are also called with explicit arguments, without an
 * instance.
 */
public class PhpMoveMemberProcessor extends PhpBaseRefactoringProcessor {
  @NotNull protected final Collection<PhpClassMember> mySelectedMembers;
  @NotNull protected PhpClass myFromClass;
  @NotNull protected PhpClass myTargetClass;

  /**
   * Files whose imports are optimized after the move: every usage file plus the source and target
   * class files. Being a set, a file hit by many usages is listed once.
   */
  @NotNull protected Set<PsiFile> affectedFiles;

  protected PhpMoveMemberProcessor(@NotNull Project project,
                                   @NotNull PhpClass fromClazz,
                                   @NotNull PhpClass targetClazz,
                                   @NotNull Collection<PhpClassMember> selectedMemberInfos) {
    super(project);
    myFromClass = fromClazz;
    myTargetClass = targetClazz;
    mySelectedMembers = selectedMemberInfos;
    affectedFiles = new THashSet<>();
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> ref) {
    UsageInfo[] usages = ref.get();
    PhpMoveMemberConflicts conflicts = new PhpMoveMemberConflicts(mySelectedMembers, myFromClass, myTargetClass);
    conflicts.checkAlreadyDefinedMembers(myTargetClass);
    conflicts.checkFinalMethods(myTargetClass);
    conflicts.checkUsagesForConflicts(usages);

    for (UsageInfo usageInfo : usages) {
      affectedFiles.add(usageInfo.getFile());
    }
    affectedFiles.add(myFromClass.getContainingFile());
    affectedFiles.add(myTargetClass.getContainingFile());

    // Returning false here cancels the refactoring before any conflict dialog is shown.
    if (!CommonRefactoringUtil.checkReadOnlyStatusRecursively(myProject, affectedFiles, true)) {
      return false;
    }

    for (PhpClassMember member : mySelectedMembers) {
      if (member instanceof Method) {
        conflicts.checkInternalReferences((Method)member);
      }
    }

    return showConflicts(conflicts.getConflicts(), usages);
  }

  @NotNull
  @Override
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new UsageViewDescriptor() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return PsiUtilCore.toPsiElementArray(mySelectedMembers);
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpBundle.message("refactoring.move.members.preview.header");
      }

      @NotNull
      @Override
      public String getCodeReferencesText(int usagesCount, int filesCount) {
        return PhpBundle.message("refactoring.make.method.static.references.to.be.changed", UsageViewBundle.getReferencesString(
          usagesCount, filesCount));
      }
    };
  }

  /**
   * Runs a full reference search and keeps only member references, PHPDoc element references and
   * callback references. Other reference kinds are dropped, so they are never rewritten by
   * processUsages.
   */
  public static Collection<PsiReference> findReferences(PsiElement element) {
    Collection<PsiReference> references = ReferencesSearch.search(element).findAll();
    Collection<PsiReference> referenceCollection = new ArrayList<>(references.size());
    for (PsiReference reference : references) {
      if (reference instanceof MemberReference ||
          reference instanceof PhpDocRefImpl.PhpDocElementReference ||
          reference instanceof PhpCallbackReferenceBase) {
        referenceCollection.add(reference);
      }
    }
    return referenceCollection;
  }

  protected UsageInfo @NotNull [] findUsages() {
    return findUsages(mySelectedMembers);
  }

  /**
   * Builds one UsageInfo per kept reference element, member by member; an empty member collection
   * yields an empty array.
   */
  public static UsageInfo @NotNull [] findUsages(Collection<PhpClassMember> members) {
    List<UsageInfo> result = new ArrayList<>();
    for (PhpClassMember it : members) {
      Collection<PsiReference> references = findReferences(it);
      for (PsiReference reference : references) {
        PsiElement element = reference.getElement();
        result.add(new UsageInfo(element));
      }
    }

    return result.toArray(UsageInfo.EMPTY_ARRAY);
  }

  /**
   * Nearest enclosing PhpClass, or null when the element is not inside a class.
   */
  public static PhpClass getClass(PsiElement element) {
    return PhpPsiUtil.getParentByCondition(element, PhpClass.INSTANCEOF);
  }

  /**
   * For a method reference that sits inside a trait use rule, removes that whole rule from its
   * enclosing use list, so no rule keeps naming a method that has left the trait. Each usage
   * element is cast to PhpPsiElement.
   */
  private static void processTraitMembers(UsageInfo[] usages) {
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
  protected void performMainRefactoring(UsageInfo @NotNull [] usages) {
    // The selected members are copied into a new list because performRefactoring takes a List.
    // Imports are optimized only after the move, once new use statements have been added.
    performRefactoring(myProject, usages, new ArrayList<>(mySelectedMembers), myTargetClass, myFromClass);
    optimizeImports(affectedFiles);
    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringFinished(myProject, "move.static.members");
  }

  public static void performRefactoring(final Project project,
                                        final UsageInfo @NotNull [] usages,
                                        List<PhpClassMember> members,
                                        PhpClass targetClass,
                                        PhpClass fromClass) {
    performRefactoring(project, usages, members, targetClass, fromClass, true);
  }

  /**
   * Usages are rewritten before the members are moved: the self check in
   * targetCanBeReferencedAsSelf looks for the usage's containing method in the member list, and
   * that context must still be in place. shouldRemoveMethods is passed through to the move; the
   * shorter overload passes true.
   */
  public static void performRefactoring(final Project project,
                                        final UsageInfo @NotNull [] usages,
                                        List<PhpClassMember> members,
                                        PhpClass targetClass,
                                        PhpClass fromClass,
                                        boolean shouldRemoveMethods) {
    processUsages(project, usages, fromClass, members, targetClass);

    PhpMoveClassMemberBase.getInstance(targetClass, false).move(members, PhpModifier.Access.PUBLIC, shouldRemoveMethods);
  }

  private static void processUsages(Project project, UsageInfo @NotNull [] usages, PhpClass fromClass, List<PhpClassMember> members, PhpClass targetClass) {
    if (fromClass.isTrait()) {
      // Trait rules are removed before the loop below rewrites the remaining usages.
      processTraitMembers(usages);
    }

    for (UsageInfo usage : usages) {
      PhpPsiElement usageElement = (PhpPsiElement)usage.getElement();
      if (usageElement != null) {
        // The replacement class name is resolved first, since it may add or retarget a use
        // statement in the usage's file.
        final String name = importClassAndGetName(usageElement, members, targetClass.getFQN());
        if (usageElement instanceof PhpDocRef) {
          replaceDocReference((PhpDocRef)usageElement, name);
        }
        else if (usageElement instanceof MemberReference) {
          // firstChild is the qualifier (object expression or class name) and sibling is the next
          // non-whitespace token, expected to be the arrow or the scope-resolution token.
          PsiElement firstChild = usageElement.getFirstChild();
          final PsiElement sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true);

          if (sibling != null) {
            // For a qualifier such as (new Foo())->bar(), the new expression is first inserted as
            // its own statement before the enclosing statement. The rewritten static call drops
            // the instance, and this keeps the constructor call running.
            if (firstChild instanceof ParenthesizedExpression) {
              PhpPsiElement arg = ((ParenthesizedExpression) firstChild).getArgument();
              if (arg instanceof NewExpression) {
                ClassReference classReference = ((NewExpression) arg).getClassReference();
                // A NewExpression inside parentheses is expected to always carry a class
                // reference. The statement below repeats the whole expression, arguments included.
                assert classReference != null;

                Statement newClassStatement = PhpPsiElementFactory.createStatement(project, arg.getText() + ";");
                PsiElement elementStatement = PhpPsiUtil.getParentByCondition(usageElement, true, Statement.INSTANCEOF);
                if (elementStatement != null) {
                  PsiElement prevStatement = elementStatement.getPrevSibling();
                  elementStatement.getParent().addAfter(newClassStatement, prevStatement);
                }
              }
            }

            // Only the qualifier and operator are rewritten. Example: "$obj->foo(1)" with name
            // "Bar": the arrow ends 6 characters after "$obj" starts, so the prefix is "$obj->"
            // and the rest is "foo(1)". "$obj" is replaced by "Bar", "->" becomes "::", and the
            // result "Bar::foo(1)" is parsed after "<?php " to get a new MemberReference.
            if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.ARROW) || PhpPsiUtil.isOfType(sibling, PhpTokenTypes.SCOPE_RESOLUTION)) {
              String elementText = usageElement.getText();
              int restTextOffset = sibling.getTextRange().getEndOffset();
              int startOffset = firstChild.getTextRange().getStartOffset();
              String restText = elementText.substring(restTextOffset - startOffset);
              String newReferenceText = elementText.substring(0, restTextOffset - startOffset).replace(firstChild.getText(), name);
              if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.ARROW)) {
                newReferenceText = newReferenceText.replaceFirst("->", "::");
              }
              usageElement
                .replace(PhpPsiElementFactory.createFirstFromText(project, MemberReference.class, "<?php " + newReferenceText + restText));
            }
          }
        }
      }
    }

  }

  /**
   * Picks how the usage names the target class. It returns "self" when that resolves to the
   * target; for member references it reuses an alias import if one can be retargeted; otherwise it
   * finds or adds a use statement.
   */
  @NotNull
  public static String importClassAndGetName(PhpPsiElement usageElement,
                                             List<PhpClassMember> members,
                                             @NotNull @NlsSafe String targetClassFQN) {
    if (targetCanBeReferencedAsSelf(usageElement, members, targetClassFQN)) {
      return "self";
    }
    else {
      if (usageElement instanceof MemberReference) {
        String importedClassName = importTargetClassInsteadOfOwnAndGetName((MemberReference)usageElement, targetClassFQN);
        if (importedClassName != null) return importedClassName;
      }

      return addImportStatementAndGetName(usageElement, PhpGroupUseElement.PhpUseKeyword.CLASS, targetClassFQN);
    }
  }

  /**
   * True when the usage already lies in the target class, or when it is a self:: member reference
   * inside one of the moved methods, since after the move self in that method means the target
   * class. Class names are compared with PhpLangUtil.equalsClassNames.
   */
  public static boolean targetCanBeReferencedAsSelf(PhpPsiElement usageElement, List<PhpClassMember> members, @NotNull @NlsSafe String targetClassFQN) {
    final PhpClass containingClass = getClass(usageElement);
    if (containingClass != null && PhpLangUtil.equalsClassNames(containingClass.getFQN(), targetClassFQN)) return true;
    if (usageElement instanceof MemberReference) {
      Method containingMethod = PhpPsiUtil.getParentByCondition(usageElement, Method.INSTANCEOF);

      if (containingClass != null &&
          members.contains(containingMethod) &&
          ((MemberReference)usageElement).getClassReference().getName().equalsIgnoreCase("self")) return true;
    }
    return false;
  }

  /**
   * Only the "Identifier::member" form is rewritten. If nothing follows the first child, or the
   * tokens differ, the doc reference is left unchanged.
   */
  public static void replaceDocReference(@NotNull PhpDocRef usageElement, @NotNull String className) {
    PsiElement firstChild = usageElement.getFirstChild();
    PsiElement sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true);

    if (sibling == null) return;

    if (PhpPsiUtil.isOfType(firstChild, PhpDocTokenTypes.DOC_IDENTIFIER) && PhpPsiUtil.isOfType(sibling, PhpDocTokenTypes.DOC_STATIC)) {
      replaceDocReferenceToOffset(usageElement.getProject(), usageElement, className, firstChild.getTextRange().getLength());
    }
  }

  public static void replaceDocReferenceToOffset(Project project, PhpDocRef ref, String name, int endOffset) {
    String referenceString = ref.getText();
    // Only the leading prefix is replaced. endOffset is the length of the class identifier, so for
    // "Foo::bar" with name "Baz" the result is "Baz::bar".
    referenceString = name + referenceString.substring(endOffset);
    // The new reference is made by parsing a throwaway @see doc comment and taking its PhpDocRef.
    ref.replace(PhpPsiElementFactory.createPhpPsiFromText(project, PhpDocRef.class, "/** @see " + referenceString + "  */\n"));
  }

  /**
   * Applies when the qualifier resolves to a use import whose every reference is a member
   * reference with the same name as this one, compared case-insensitively. Example: with "use
   * A\Foo as F;" and only F::bar() calls, moving bar to B\Baz makes the import "use B\Baz as F"
   * and returns "F". If any other reference uses the alias, null is returned and a separate import
   * is made.
   */
  @Nullable
  private static String importTargetClassInsteadOfOwnAndGetName(@NotNull MemberReference reference, @NotNull @NlsSafe String targetClassFQN)  {
    ClassReference classReference = ObjectUtils.tryCast(reference.getClassReference(), ClassReference.class);

    PhpUse targetAliasUse = classReference != null ? PhpTargetElementEvaluator.getElementByReference(classReference) : null;
    if (targetAliasUse != null) {
      String referenceName = reference.getName();
      boolean aliasReferencedOnlyToMovedMember =
        PhpCodeInsightUtil.collectReferencesToAlias(targetAliasUse)
          .stream()
          .map(r -> r.getElement().getParent())
          .allMatch(r -> r instanceof MemberReference && StringUtil.equalsIgnoreCase(((MemberReference) r).getName(), referenceName));

      if (aliasReferencedOnlyToMovedMember) {
        replaceTargetReference(targetAliasUse, PhpLangUtil.toPresentableFQN(targetClassFQN));
        return targetAliasUse.getName();
      }
    }
    return null;
  }

  /**
   * Tried in order: a relative name from the use scope when it is not fully qualified; an existing
   * import with the same FQN and the same use keyword; a new import under the short name when
   * canImport allows it; otherwise a new import under a unique alias.
   */
  @NotNull
  public static String addImportStatementAndGetName(@NotNull PhpPsiElement usage,
                                                    @NotNull PhpGroupUseElement.PhpUseKeyword keyword,
                                                    String targetFQN) {
    final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(usage);

    // check that it's use without namespace
    if (scopeForUseOperator != null) {
      final String qualifiedName = PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, targetFQN);
      if (!PhpLangUtil.isFqn(qualifiedName)) {
        return qualifiedName;
      }
    }

    final List<PhpUse> declarations = PhpCodeInsightUtil.collectImports(scopeForUseOperator).stream().flatMap(use -> StreamEx.of(use.getDeclarations()))
      .collect(Collectors.toList());
    // The keyword must match too, so an import of the same FQN with a different use keyword is not
    // reused.
    final PhpUse targetUse =
      ContainerUtil.find(declarations, declaration -> PhpLangUtil.equalsClassNames(declaration.getFQN(), targetFQN) &&
                                                      StringUtil.equals(PhpGroupUseElement.getKeyword(declaration, null), keyword.getValue()));

    if (targetUse != null) {
      return targetUse.getName();
    }
    else if (PhpCodeInsightUtil.canImport(scopeForUseOperator, targetFQN, keyword)) {
      PhpAliasImporter.insertUseStatementWithKeyword(StringUtil.nullize(keyword.getValue()), targetFQN, null, scopeForUseOperator);
      return PhpLangUtil.toShortName(targetFQN);
    }
    else {
      // Reached when the short name cannot be imported as is; a unique alias built from the short
      // name is imported and returned.
      String nameAlias = PhpReplaceWithAliasIntention.createUniqueClassAliasName(scopeForUseOperator,
                                                                                 PhpLangUtil.toShortName(targetFQN),
                                                                                 keyword);
      PhpAliasImporter.insertUseStatementWithKeyword(StringUtil.nullize(keyword.getValue()), targetFQN, nameAlias, scopeForUseOperator);
      return nameAlias;
    }
  }

  /**
   * Points an existing use statement at the given class name and keeps its alias; nothing changes
   * if the use has no target reference.
   */
  private static void replaceTargetReference(@NotNull PhpUse use, @NotNull String presentableFQN) {
    final PhpReference targetReference = use.getTargetReference();
    if (targetReference != null) {
      targetReference.replace(PhpPsiElementFactory.createClassReference(use.getProject(), presentableFQN));
    }
  }

  @NotNull
  @Override
  protected String getCommandName() {
    return PhpMoveMemberDelegate.getRefactoringName();
  }
}
