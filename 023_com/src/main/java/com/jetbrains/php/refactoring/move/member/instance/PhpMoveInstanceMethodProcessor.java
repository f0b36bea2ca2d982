/*
 * Moves an instance method from its own class into the class of one of its parameters or fields,
 * and rewrites the method body and every qualified call to fit. The base processor drives the
 * phases: findUsages collects references to the method, preprocessUsages records the affected
 * files and reports conflicts, and performMainRefactoring edits the code. The method body and its
 * parameter list are rewritten before the call sites, and only then is the method moved.
 * myAffectedFiles is filled in preprocessUsages and read at the end of performMainRefactoring, so
 * import optimisation depends on that order.
 */
package com.jetbrains.php.refactoring.move.member.instance;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewBundle;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.phpdoc.PhpFunctionDocCommentUpdater;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveInstanceMethodProcessor extends PhpBaseRefactoringProcessor {
  private final Method myMethod;
  private final PhpClass myFromClass;
  private final PhpClass myTargetClass;
  /**
   * The parameter or field whose class receives the method; a Parameter is removed from the
   * signature, while any other element is reached as a field of the old receiver.
   */
  @NotNull private final PhpNamedElement myTargetVariable;
  /**
   * Either a visibility keyword or the marker "AS_IS", which keeps the method's current access.
   */
  @NotNull private final String myNewVisibility;
  /**
   * Name for the parameter that takes over the old $this; when null, no such parameter is added
   * and $this is left as it is.
   */
  @Nullable private final String myParameterName;
  @NotNull protected Set<PsiFile> myAffectedFiles;

  public PhpMoveInstanceMethodProcessor(@NotNull Project project,
                                        Method method,
                                        @NotNull PhpNamedElement targetVariable,
                                        PhpClass targetClass,
                                        @NotNull String newVisibility,
                                        @Nullable String parameterName) {
    super(project);

    myMethod = method;
    myTargetVariable = targetVariable;
    myFromClass = myMethod.getContainingClass();
    myTargetClass = targetClass;
    myNewVisibility = newVisibility;
    myParameterName = parameterName;
    myAffectedFiles = new HashSet<PsiFile>();
  }

  @Override
  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages) {
    UsageViewDescriptor descriptor = new UsageViewDescriptor() {
      @NotNull
      @Override
      public PsiElement[] getElements() {
        return new PsiElement[]{myMethod};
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
        // Null gives no text for comment usages.
        return null;
      }
    };

    return descriptor;
  }

  @Override
  @NotNull
  protected UsageInfo[] findUsages() {
    List<UsageInfo> result = new ArrayList<UsageInfo>();

    Collection<PsiReference> references = PhpMoveMemberProcessor.findReferences(myMethod);
    for (PsiReference reference : references) {
      PsiElement element = reference.getElement();
      // Every reference is recorded here, but only MethodReference usages are rewritten later.
      result.add(new UsageInfo(element));
    }

    return result.toArray(UsageInfo.EMPTY_ARRAY);
  }

  @Override
  protected void performMainRefactoring(@NotNull UsageInfo[] usages) {
    final PhpClassReferenceResolver resolver = new PhpClassReferenceResolver();
    resolver.processElement(myMethod);
    // Must run while the body still has its original $this and target variable, before any
    // signature or call site changes.
    refactorInternalReferences(myMethod);

    // Index of the removed target parameter, or -1 when the target is a field.
    int toDeleteParameterIndex = fixParameterListInDeclaration(myMethod);

    for (UsageInfo usage : usages) {
      final PhpPsiElement usageElement = (PhpPsiElement)usage.getElement();
      if (usageElement != null && usageElement instanceof MethodReference) {
        final MethodReference methodReference = (MethodReference)usageElement;

        PsiElement parameterExpression = null;

        final PhpExpression classReference = methodReference.getClassReference();
        // The bounds check covers calls that pass fewer arguments than the declaration has, and
        // the -1 case; neither has an argument to take.
        if (toDeleteParameterIndex < methodReference.getParameters().length && toDeleteParameterIndex >= 0) {
          parameterExpression = methodReference.getParameters()[toDeleteParameterIndex];
        }

        // Only qualified calls are handled; the receiver is replaced below.
        assert classReference != null;

        // The copy is taken before fixArgumentList swaps out the argument list, which also removes
        // the original argument from the tree.
        PsiElement parameterExpressionCopy = parameterExpression != null ? parameterExpression.copy() : null;
        fixArgumentList(methodReference, parameterExpression, classReference);

        if (parameterExpressionCopy != null) {
          // A bare new expression cannot serve as a call receiver, so it is wrapped in parentheses
          // first.
          if (parameterExpressionCopy instanceof NewExpression) {
            parameterExpressionCopy = PhpPsiElementFactory.createFromText(myProject, ParenthesizedExpression.class, "(" + parameterExpressionCopy.getText() + ")");
          }
          if (parameterExpressionCopy != null) {
            // The removed argument becomes the new receiver: $obj->m($a, $t, $b) becomes $t->m($a,
            // $b, $obj) once fixArgumentList has appended the old receiver.
            classReference.replace(parameterExpressionCopy);
          }
        }

        if (!(myTargetVariable instanceof Parameter)) {
          // For a field target the receiver is unchanged above, so $obj->m() becomes
          // $obj->field->m($obj) when a parameter name is set.
          processMoveToField(classReference);
        }
      }
    }

    final PhpMoveClassMemberBase instance = PhpMoveClassMemberBase.getInstance(myTargetClass, false);
    Method method;
    if(myNewVisibility.equals("AS_IS")) {
      // move returns the moved members; the first one is the method as it now sits in the target
      // class.
      method = (Method)instance.move(Collections.singletonList(myMethod), true).iterator().next();
    }
    else {
      PhpModifier.Access access = getAccess(myNewVisibility);
      method = (Method)instance.move(Collections.singletonList(myMethod), access, true).iterator().next();
    }

    PhpDocComment newDocComment = method.getDocComment();
    if (newDocComment != null) {
      // Rebuilds the doc comment to match the parameter list rewritten earlier.
      PhpFunctionDocCommentUpdater updater = new PhpFunctionDocCommentUpdater(myProject, newDocComment);
      PhpDocComment updated = updater.constructUpdatedComment();
      if (updated != null) {
        newDocComment.replace(updated);
      }
    }

    method = replaceModifiers(method);

    PhpCodeUtil.openRelatedFile(myProject, method);

    optimizeImports(myAffectedFiles);
  }

  /**
   * Any value other than the three keywords maps to PUBLIC.
   */
  private static PhpModifier.Access getAccess(String visibility) {
    switch (visibility) {
      case "private": { return PhpModifier.Access.PRIVATE; }
      case "protected": { return PhpModifier.Access.PROTECTED; }
      case "public": { return PhpModifier.Access.PUBLIC; }
    }
    return PhpModifier.Access.PUBLIC;
  }

  private void processMoveToField(@NotNull final PhpExpression classReference) {
    // The trailing semicolon lets the text parse as a statement; only the FieldReference inside it
    // is used.
    final FieldReference fieldReference = PhpPsiElementFactory.createFromText(myProject, FieldReference.class, classReference.getText() + "->" + myTargetVariable.getName() + ";");
    if (fieldReference != null) {
      classReference.replace(fieldReference);
    }
  }

  /**
   * Replaces the access keyword in the moved method's modifiers, because move does not apply the
   * new visibility to the text.
   */
  private Method replaceModifiers(@NotNull Method copy) {
    if(!myNewVisibility.equals("AS_IS")) {
      PsiElement firstChild = copy.getFirstPsiChild();

      if(firstChild instanceof PhpModifierList) {
        PhpModifier modifier = myMethod.getModifier();
        // Only the access word changes, so "public static" with new visibility "private" becomes
        // "private static".
        String newModifiers = modifier.toString().replace(myMethod.getAccess().toString(), myNewVisibility);
        // The text after the modifier list is prefixed with the new modifiers and parsed inside a
        // throwaway class, since a method only parses within a class body.
        Method fixedMethod = PhpPsiElementFactory.createMethod(myProject, "class A {\n" + newModifiers + " " + copy.getText().substring(copy.getFirstPsiChild().getTextLength()) + "}");

        return (Method)copy.replace(fixedMethod);
      }
    }

    return copy;
  }

  private void refactorInternalReferences(Method method) {
    // Replacements are collected here and applied after the visitor finishes, so the tree is not
    // changed while it is being walked.
    final Map<Variable, Variable> variableReplacementMap = new HashMap<Variable, Variable>();

    method.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        final MemberReference memberReference = (MemberReference)PhpPsiUtil.getParentByCondition(variable, MemberReference.INSTANCEOF);

        // References to the target parameter or field become $this, because the target object is
        // now the receiver.
        if(variable.getName().equalsIgnoreCase(myTargetVariable.getName()) && variable.resolve() == myTargetVariable) {
          variableReplacementMap.put(variable, PhpPsiElementFactory.createVariable(myProject, "this", true));
        }

        // $this is kept only when its enclosing member reference resolves to the moved method
        // itself, so recursive calls still go through $this.
        if(variable.getName().equalsIgnoreCase("this") && (memberReference == null || memberReference.resolve() != myMethod)) {
          if(myParameterName != null) {
            // The declaration uses myParameterName as written, so its first character is dropped
            // here to get the name createVariable expects.
            variableReplacementMap.put(variable, PhpPsiElementFactory.createVariable(myProject, myParameterName.substring(1), true));
          }
        }

        super.visitPhpVariable(variable);
      }
    });

    for (Map.Entry<Variable, Variable> entry : variableReplacementMap.entrySet()) {
      entry.getKey().replace(entry.getValue());
    }
  }

  private void fixArgumentList(MethodReference reference, @Nullable PsiElement parameterExpression, PhpExpression classReference) {
    StringBuilder newParameterListText = new StringBuilder();
    boolean isFirst = true;
    for (PsiElement argument : reference.getParameters()) {
      // Matching by element equality drops exactly the argument that was taken as the new
      // receiver; when it is null, every argument is kept.
      if(!argument.equals(parameterExpression)) {
        if(!isFirst) {
          newParameterListText.append(",");
        }

        newParameterListText.append(argument.getText());
        isFirst = false;
      }
    }

    if(myParameterName != null) {
      if(!isFirst) {
        newParameterListText.append(",");
      }

      // The old receiver's text is appended last, matching the parameter appended last in the
      // declaration.
      newParameterListText.append(classReference.getText());
    }

    ParameterList newArgumentList = PhpPsiElementFactory.createArgumentList(myProject, newParameterListText.toString());

    final ParameterList parameterList = reference.getParameterList();
    assert parameterList != null;
    parameterList.replace(newArgumentList);
  }

  /**
   * Builds the new signature text, which is the original parameters minus the target plus a
   * trailing parameter typed with the source class.
   */
  private int fixParameterListInDeclaration(Method copy) {
    StringBuilder newParameterListText = new StringBuilder();

    int counter = 0;
    int toReturn = -1;
    boolean isFirst = true;
    for (Parameter parameter : myMethod.getParameters()) {
      // For ($x, $t, $y) with target $t, parameter name "$self" and source class Foo, the result
      // is "$x,$y,Foo $self" and the method returns 1.
      if(parameter.equals(myTargetVariable)) {
        toReturn = counter;
      }
      else {
        if(!isFirst) {
          newParameterListText.append(",");
        }

        newParameterListText.append(parameter.getText());
        isFirst = false;
      }

      ++counter;
    }

    if(myParameterName != null) {
      if(!isFirst) {
        newParameterListText.append(",");
      }

      newParameterListText.append(myFromClass.getName()).append(" ").append(myParameterName);
    }

    ParameterList newParameterList = PhpPsiElementFactory.createParameterList(myProject, newParameterListText.toString());
    PsiElement copyParameterList = PhpPsiUtil.getChildByCondition(copy, ParameterList.INSTANCEOF);

    assert copyParameterList != null;
    copyParameterList.replace(newParameterList);

    return toReturn;
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    // The source, target and every usage file are collected so their imports can be optimised once
    // the move is done.
    myAffectedFiles.add(myFromClass.getContainingFile());
    myAffectedFiles.add(myTargetClass.getContainingFile());

    final UsageInfo[] usages = refUsages.get();
    for (UsageInfo usageInfo : usages) {
      myAffectedFiles.add(usageInfo.getFile());
    }

    // Conflicts are checked against the visibility the method will actually have after the move.
    PhpMoveInstanceConflicts conflicts = new PhpMoveInstanceConflicts(myMethod, myFromClass, myTargetClass, myNewVisibility.equals("AS_IS") ? myMethod.getAccess().toString() : myNewVisibility);
    conflicts.checkAlreadyDefinedMembers(myTargetClass);
    conflicts.checkFinalMethods(myTargetClass);
    conflicts.checkUsagesForConflicts(usages);
    conflicts.checkInternalReferences(myMethod);

    // Returning false here stops the refactoring before performMainRefactoring runs.
    return showConflicts(conflicts.getConflicts(), usages);
  }

  @Override
  @NotNull
  protected String getCommandName() {
    return RefactoringBundle.message("move.instance.method.command");
  }
}
