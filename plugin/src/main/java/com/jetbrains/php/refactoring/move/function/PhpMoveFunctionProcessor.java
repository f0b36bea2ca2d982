/*
 * Turns standalone PHP functions into public static methods of one target class and rewrites the
 * references to them. findUsages collects references across the whole project.
 * performMainRefactoring then qualifies direct calls with their fully qualified names and copies
 * each function into the class. It rescans the target file for references inside the new copies,
 * and rewrites calls, PhpDoc references and string callbacks to point at the class. Last, it
 * deletes the originals and optimizes imports. The qualifying pass resolves calls against the
 * original functions, so it has to run before they are deleted.
 */
package com.jetbrains.php.refactoring.move.function;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;
import com.jetbrains.php.refactoring.makeStatic.PhpMakeStaticProcessor;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpMoveFunctionProcessor extends PhpBaseRefactoringProcessor {
  /**
   * Callable array literal, e.g. with class "\A\B" and function "foo" it gives array('\A\B',
   * 'foo').
   */
  private static final String ARRAY = "array('%s', '%s')";

  @NotNull private final Collection<Function> myFunctions;
  private final PhpClass  myTargetClass;

  public PhpMoveFunctionProcessor(@NotNull Collection<Function> functions, PhpClass targetClass) {
    // The project is taken from the target class, so targetClass must not be null.
    super(targetClass.getProject());
    myFunctions = functions;
    myTargetClass = targetClass;
  }

  @NotNull
  @Override
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        // The usage view shows no elements of its own, only the found usages under the refactoring
        // title.
        return PsiElement.EMPTY_ARRAY;
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpMoveFunctionDelegate.getRefactoringNameText();
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    return usages(GlobalSearchScope.allScope(myTargetClass.getProject())).toArray(UsageInfo.EMPTY_ARRAY);
  }

  @NotNull
  private StreamEx<UsageInfo> usages(SearchScope scope) {
    // Each reference of each moved function found in the scope becomes one UsageInfo.
    return StreamEx.of(myFunctions).flatMap(f -> ReferencesSearch.search(f, scope).findAll().stream()).map(UsageInfo::new);
  }

  @Override
  protected void performMainRefactoring(UsageInfo[] usages) {
    moveFunctionsAsMethodsToClass(usages);
  }

  public void moveFunctionsAsMethodsToClass(UsageInfo[] usages) {
    // Kept as a set so references found again by the target-file rescan below are not processed
    // twice.
    Collection<UsageInfo> usagesCollection = ContainerUtil.newHashSet(usages);
    Set<PsiFile> affectedFiles = new THashSet<>();

    for (UsageInfo usageInfo : usages) {
      // Only files holding an original usage are collected for import optimization at the end.
      affectedFiles.add(usageInfo.getFile());

      PsiElement usageInfoElement = usageInfo.getElement();
      qualifyFunctionReferencesWithFqn(usageInfoElement);
    }

    for (Function function : myFunctions) {
      copyFunctionToTargetClassAsMethod(function);
    }

    Collection<UsageInfo> possibleReferencesToMovedFunctions = new SmartList<>();
    // Only the target class's file is rescanned. The copies just added there are new elements, so
    // their calls to moved functions (recursive calls, or calls between moved functions) were not
    // among the original usages.
    usages(new LocalSearchScope(myTargetClass.getContainingFile())).forEach(possibleReferencesToMovedFunctions::add);

    usagesCollection.addAll(possibleReferencesToMovedFunctions);

    for (Function function : myFunctions) {
      replaceUsagesWithMethodReference(usagesCollection, function);
      // Each original is deleted only after its references are rewritten, because
      // isReferenceToFunction checks usages against it.
      PhpMoveClassMemberBase.removeFunctionWithPhpDoc(function);
    }

    optimizeImports(affectedFiles);
  }

  private void qualifyFunctionReferencesWithFqn(PsiElement usageInfoElement) {
    if (usageInfoElement instanceof FunctionReference) {
      FunctionReference functionReference = (FunctionReference)usageInfoElement;

      PsiElement function = functionReference.resolve();
      // References that do not resolve, or that resolve to something other than a function, are
      // left alone.
      if (!(function instanceof Function)) {
        return;
      }

      PhpUse use = PhpPsiUtil.getParentByCondition(functionReference, PhpUse.INSTANCEOF);
      // Names inside use statements are skipped here and deleted later. Only calls to a moved
      // function with a known FQN are rewritten, e.g. bar(1) whose FQN is \A\bar becomes
      // \A\bar(1).
      if (use == null && myFunctions.contains(function) && functionReference.getFQN() != null) {
        refactorFunctionCall(functionReference.getFQN(), functionReference, true);
      }
    }
  }

  private void copyFunctionToTargetClassAsMethod(Function function) {
    Method method = PhpMoveClassMemberBase.PhpMoveClassMember.copyAsMethodToTargetClass(function, null, null, myTargetClass, Collections.emptyList());

    importClassReferences(function, method);

    // makeStaticMethod builds a static version, and replace returns the element actually in the
    // tree, so the variable is reassigned before the visibility change. Static and public match
    // the Class::name calls written from any caller.
    method = (Method)method.replace(PhpMakeStaticProcessor.makeStaticMethod(myProject, method));

    PhpChangeSignatureUsageProcessor.updateMethodVisibility(method, PhpModifier.Access.PUBLIC.toString());
  }

  private void importClassReferences(Function movedFunction, Method copiedMethod) {
    PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();

    // Class references are gathered from the original function, where they still resolve against
    // its own namespace and imports.
    referenceResolver.processElement(movedFunction);

    PhpPsiElement operator = PhpCodeInsightUtil.findScopeForUseOperator(myTargetClass);
    // If the target file offers no scope for use statements, nothing is imported.
    if (operator != null) {
      referenceResolver.importReferences(operator, Collections.singletonList(copiedMethod));
    }
  }

  private void replaceUsagesWithMethodReference(@NotNull Collection<UsageInfo> usages, Function function) {
    String functionName = function.getName();
    Collection<PhpUse> usesToDelete = new SmartList<>();

    for (UsageInfo usage : usages) {
      PsiElement element = usage.getElement();
      if (!isReferenceToFunction(element, function)) {
        continue;
      }

      // Names in use statements are not rewritten; they are collected and deleted after the loop.
      PhpUse use = PhpPsiUtil.getParentByCondition(element, PhpUse.INSTANCEOF);
      if (use != null) {
        usesToDelete.add(use);
        continue;
      }

      // The name to write for the target class in this place, importing it if needed; it may come
      // back as self.
      String className = PhpMoveMemberProcessor.importClassAndGetName((PhpPsiElement)element, Collections.emptyList(), myTargetClass.getFQN());

      if (element instanceof PhpDocRef) {
        PsiElement identifier = PhpPsiUtil.getChildOfType(element, PhpDocTokenTypes.DOC_IDENTIFIER);
        if (identifier != null) {
          // In PhpDoc, self is replaced by the class name, e.g. class Foo and function bar give
          // Foo::bar. The text is replaced up to the end of the identifier.
          String functionReferenceName = (className.equals("self") ? myTargetClass.getName() : className) + "::" + functionName;
          PhpMoveMemberProcessor.replaceDocReferenceToOffset(myProject, (PhpDocRef) element, functionReferenceName, identifier.getStartOffsetInParent() + identifier.getTextLength());
        }
      } else if (element instanceof FunctionReference) {
        // e.g. bar($x) becomes Foo::bar($x), built as a method reference.
        refactorFunctionCall(className + "::" + functionName, (FunctionReference)element, false);
      } else if (element instanceof StringLiteralExpression) {
        // A string callback such as 'bar' becomes the callable array built from ARRAY with the
        // target class FQN.
        refactorCallbackReference(function, (StringLiteralExpression)element);
      }
    }

    usesToDelete.forEach(PhpCodeEditUtil::deleteUse);
  }

  private void refactorCallbackReference(Function function, StringLiteralExpression callbackReference) {
    callbackReference.replace(PhpPsiElementFactory.createPhpPsiFromText(
      myProject, ArrayCreationExpression.class, String.format(ARRAY, myTargetClass.getFQN(), function.getName())));
  }

  private static boolean isReferenceToFunction(PsiElement element, Function function) {
    if (element instanceof PhpDocRef || element instanceof StringLiteralExpression) {
      // PhpDoc and string elements can carry several references; any one that points at the
      // function counts.
      return Arrays.stream(element.getReferences()).anyMatch(r -> r.isReferenceTo(function));
    } else if (element instanceof PhpReference) {
      return ((PhpReference) element).isReferenceTo(function);
    }

    // Any other kind of usage is never rewritten.
    return false;
  }

  private void refactorFunctionCall(@NotNull String replacingIdentifierText, @NotNull FunctionReference functionCall, boolean createFunctionCall) {
    ASTNode nameNode = functionCall.getNameNode();
    if (nameNode == null) {
      return;
    }

    // Offsets are file-relative. e.g. call text bar(1, 2) starting at 100, with its name ending at
    // 103, keeps substring(3) = (1, 2), so replacing text \A\bar gives \A\bar(1, 2).
    int endOffset = nameNode.getTextRange().getEndOffset();

    // keep everything after the called name (e.g. the argument list) and swap only the name part
    String newReferenceText = replacingIdentifierText +
                              functionCall.getText().substring(endOffset - functionCall.getTextRange().getStartOffset());

    // The FQN pass builds a plain function call; the final pass builds a Class::name method call.
    if (createFunctionCall) {
      functionCall.replace(PhpPsiElementFactory.createFunctionReference(myProject, newReferenceText));
    } else {
      functionCall.replace(PhpPsiElementFactory.createMethodReference(myProject, newReferenceText));
    }
  }

  @Override
  protected boolean forceOptimizeImports() {
    // Asks the base processor to optimize imports for this refactoring.
    return true;
  }

  @Override
  protected @NotNull String getCommandName() {
    return PhpMoveFunctionDelegate.getRefactoringNameText();
  }
}
