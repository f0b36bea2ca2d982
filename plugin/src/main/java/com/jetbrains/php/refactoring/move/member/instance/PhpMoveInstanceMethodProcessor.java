/*
 * Moves an instance method out of its class into a target class that the method reaches through
 * one of its parameters or through a field, rewriting the method body and each call site.
 * findUsages collects references to the method, and preprocessUsages records the touched files and
 * reports conflicts. performMainRefactoring then rewrites references inside the body, drops the
 * target parameter from the declaration, rewrites each call, moves the method with the chosen
 * visibility, refreshes its doc comment and optimizes imports. The affected-file set is filled in
 * preprocessUsages and read only at the end of performMainRefactoring, so preprocessing must run
 * first.
 */
package com.jetbrains.php.refactoring.move.member.instance;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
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
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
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
import java.util.StringJoiner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveInstanceMethodProcessor extends PhpBaseRefactoringProcessor {
  private final Method myMethod;
  private final PhpClass myFromClass;
  private final PhpClass myTargetClass;
  /**
   * When a variable in the body resolves to this element it becomes $this; when it is a parameter,
   * its argument becomes the new receiver at each call.
   */
  @Nullable
  private final PhpNamedElement myTargetVariable;  //can be either field or parameter
  /**
   * Either "AS_IS", which keeps the current access, or a visibility keyword written verbatim into
   * the moved method's modifiers.
   */
  @NotNull
  private final String myNewVisibility;
  /**
   * Includes the leading dollar sign: substring(1) is passed to createVariable, while the full
   * text goes into the new parameter declaration. When non-null, uses of $this in the body are
   * renamed to it, and callers pass their old receiver as the last argument.
   */
  @Nullable
  private final String myParameterName;
  /**
   * Filled in preprocessUsages from the two class files and every usage file, then handed to
   * optimizeImports after the move.
   */
  @NotNull
  protected Set<PsiFile> myAffectedFiles;

  public PhpMoveInstanceMethodProcessor(@NotNull Project project, Method method, @Nullable PhpNamedElement targetVariable, PhpClass targetClass, @NotNull String newVisibility, @Nullable String parameterName) {
    super(project);
    myMethod = method;
    myTargetVariable = targetVariable;
    // The source class is captured here, before the move detaches the method from it.
    myFromClass = myMethod.getContainingClass();
    myTargetClass = targetClass;
    myNewVisibility = newVisibility;
    myParameterName = parameterName;
    myAffectedFiles = new HashSet<>();
  }

  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return createMoveInstanceMethodUsageViewDescriptor(myMethod);
  }

  /**
   * The preview lists only the method itself, not its usages.
   */
  public static @NotNull UsageViewDescriptor createMoveInstanceMethodUsageViewDescriptor(final @NotNull Method method) {
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return new PsiElement[]{method};
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpBundle.message("refactoring.move.instance.method.preview.header");
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    List<UsageInfo> result = new ArrayList<>();
    // Doc references are collected too; they are handled separately from method calls in
    // performMainRefactoring.
    Collection<PsiReference> references = PhpMoveMemberProcessor.findReferences(myMethod);
    for (PsiReference reference : references) {
      PsiElement element = reference.getElement();
      result.add(new UsageInfo(element));
    }
    return result.toArray(UsageInfo.EMPTY_ARRAY);
  }

  @Override
  protected void performMainRefactoring(UsageInfo @NotNull [] usages) {
    PhpClassReferenceResolver resolver = new PhpClassReferenceResolver();
    resolver.processElement(myMethod);

    // Runs before the parameter is removed, because the visitor matches variables by resolving
    // them to myTargetVariable, which needs the parameter still declared.
    refactorInternalReferences(myMethod);

    // The index is -1 when there is no target or the target is a field, since a field never equals
    // a declared parameter.
    int toDeleteParameterIndex = removeParameterFromDeclaration(myMethod, myTargetVariable);

    for (UsageInfo usage : usages) {
      PhpPsiElement usageElement = (PhpPsiElement)usage.getElement();
      if (usageElement == null) {
        continue;
      }
      if (usageElement instanceof MethodReference) {
        MethodReference methodReference = (MethodReference)usageElement;

        PsiElement parameterExpression = null;
        PhpExpression classReference = methodReference.getClassReference();
        // For $a->foo($x, $b) with the target parameter at index 1, this is $b.
        PsiElement parameter = methodReference.getParameter(toDeleteParameterIndex);
        if (parameter != null) {
          parameterExpression = parameter;
        }
        assert classReference != null;

        // The copy is taken first because fixArgumentList replaces the whole argument list,
        // dropping the original argument element from the tree.
        PsiElement parameterExpressionCopy = parameterExpression != null ? parameterExpression.copy() : null;
        fixArgumentList(methodReference, parameterExpression, classReference);

        if (parameterExpressionCopy != null) {
          // A new expression is parenthesized so it can stand as a receiver; $a->foo($x, new B())
          // becomes (new B())->foo($x, $a) when a parameter name is set.
          if (parameterExpressionCopy instanceof NewExpression) {
            parameterExpressionCopy = PhpPsiElementFactory.createFromText(myProject, ParenthesizedExpression.class,
                                                                          "(" + parameterExpressionCopy.getText() + ")");
          }

          if (parameterExpressionCopy != null) {
            classReference.replace(parameterExpressionCopy);
          }
        }
        // For a field target, the receiver is extended with the field, so $a->foo() becomes
        // $a->b->foo() for field b.
        if (!(myTargetVariable instanceof Parameter)) { //it was field and must move to field then
          processMoveToField(classReference);
        }
      }
      else if (usageElement instanceof PhpDocRef) {
        // Doc references such as A::foo are pointed at the target class name.
        PhpMoveMemberProcessor.replaceDocReference((PhpDocRef)usageElement, myTargetClass.getName());
      }
    }

    PhpMoveClassMemberBase instance = PhpMoveClassMemberBase.getInstance(myTargetClass, false);
    Method method;
    // With "AS_IS" the method keeps its access; otherwise the move is given an explicit access
    // level from getAccess.
    if (myNewVisibility.equals("AS_IS")) {
      method = (Method)instance.move(Collections.singletonList(myMethod), true).iterator().next();
    }
    else {
      PhpModifier.Access access = getAccess(myNewVisibility);
      method = (Method)instance.move(Collections.singletonList(myMethod), access, true).iterator().next();
    }
    // The doc comment is rebuilt since the parameter list may have lost the target parameter and
    // gained the source-class parameter.
    PhpDocComment newDocComment = method.getDocComment();
    if (newDocComment != null) {
      PhpDocComment updated = new PhpFunctionDocCommentUpdater(myProject, newDocComment, false).constructUpdatedComment();
      if (updated != null) {
        newDocComment.replace(updated);
      }
    }
    method = replaceModifiers(method);
    PhpCodeUtil.openRelatedFile(myProject, method);
    optimizeImports(myAffectedFiles);
  }

  /**
   * Any string other than the three keywords falls back to PUBLIC.
   */
  private static PhpModifier.Access getAccess(String visibility) {
    return switch (visibility) {
      case "private" -> PhpModifier.Access.PRIVATE;
      case "protected" -> PhpModifier.Access.PROTECTED;
      case "public" -> PhpModifier.Access.PUBLIC;
      default -> PhpModifier.Access.PUBLIC;
    };
  }

  private void processMoveToField(@NotNull PhpExpression classReference) {
    if (myTargetVariable == null) {
      return;
    }
    // The field access is parsed from text: receiver text, "->", then the field name.
    FieldReference fieldReference = PhpPsiElementFactory.createFromText(myProject, FieldReference.class,
                                                                                   classReference.getText() + "->" + myTargetVariable.getName() + ";");
    if (fieldReference != null) {
      classReference.replace(fieldReference);
    }
  }

  /**
   * Rebuilds the moved method from text: the original modifier text with its access word swapped,
   * so "public static" with "private" gives "private static", followed by the copy's text after
   * its first PSI child. It is wrapped in a throwaway class A so the factory can parse a method.
   */
  private Method replaceModifiers(@NotNull Method copy) {
    if (!myNewVisibility.equals("AS_IS")) {
      PsiElement firstChild = PhpPsiUtil.getChildByCondition(copy, PhpModifierList.class::isInstance);
      if (firstChild instanceof PhpModifierList) {
        PhpModifier modifier = myMethod.getModifier();
        String newModifiers = modifier.toString().replace(myMethod.getAccess().toString(), myNewVisibility);
        Method fixedMethod = PhpPsiElementFactory.createMethod(myProject, "class A {\n" + newModifiers + " " +
                                                                          copy.getText().substring(copy.getFirstPsiChild().getTextLength()) + "}");
        return (Method)copy.replace(fixedMethod);
      }
    }
    return copy;
  }

  private void refactorInternalReferences(Method method) {
    // Replacements are gathered during the visit and applied afterwards, so the tree is not
    // changed while it is being walked.
    Map<Variable, Variable> variableReplacementMap = new HashMap<>();
    Ref<Boolean> hasThisUsage = new Ref<>(Boolean.FALSE);
    method.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        MemberReference memberReference = (MemberReference)PhpPsiUtil.getParentByCondition(variable, MemberReference.INSTANCEOF);
        if (myTargetVariable != null) {
          // Only variables that both share the target's name, compared case-insensitively, and
          // resolve to it become $this.
          if (variable.getName().equalsIgnoreCase(myTargetVariable.getName()) && variable.resolve() == myTargetVariable) {
            variableReplacementMap.put(variable, PhpPsiElementFactory.createVariable(myProject, "this", true));
          }
        }

        // $this stays unchanged inside a call that resolves back to the moved method itself; any
        // other $this is renamed to the new parameter, and only when a parameter name was given.
        if (variable.getName().equalsIgnoreCase("this")
            && (memberReference == null || memberReference.resolve() != myMethod)) {
          if (myParameterName != null) {
            hasThisUsage.set(Boolean.TRUE);
            variableReplacementMap.put(variable, PhpPsiElementFactory.createVariable(myProject, myParameterName.substring(1), true));
          }
        }

        super.visitPhpVariable(variable);
      }
    });
    // A parameter typed with the source class name, such as "A $a", is appended only if the body
    // really used $this.
    if (hasThisUsage.get()) {
      Parameter newParameter = PhpPsiElementFactory.createComplexParameter(myProject, myFromClass.getName()
                                                                                      + " "
                                                                                      + myParameterName);
      PhpChangeSignatureProcessor.appendParameterToParameterList(method, newParameter);
    }
    for (Map.Entry<Variable, Variable> entry : variableReplacementMap.entrySet()) {
      entry.getKey().replace(entry.getValue());
    }
  }

  /**
   * Rebuilds the call's arguments as text, skipping the argument that became the receiver and
   * appending the old receiver when a parameter name is set; $a->foo($x, $b) with $b moved gives
   * "$x,$a".
   */
  private void fixArgumentList(MethodReference reference, @Nullable PsiElement parameterExpression, PhpExpression classReference) {
    StringBuilder newParameterListText = new StringBuilder();
    boolean isFirst = true;

    for (PsiElement parameter : reference.getParameters()) {
      // Arguments are compared by element equality, so a null parameterExpression keeps every
      // argument.
      if (!parameter.equals(parameterExpression)) {
        if (!isFirst) {
          newParameterListText.append(",");
        }
        newParameterListText.append(parameter.getText());
        isFirst = false;
      }
    }
    // Mirrors refactorInternalReferences, which appends the matching parameter at the end of the
    // declaration.
    if (myParameterName != null) {
      if (!isFirst) {
        newParameterListText.append(",");
      }
      newParameterListText.append(classReference.getText());
    }

    ParameterList newArgumentList = PhpPsiElementFactory.createArgumentList(myProject, newParameterListText.toString());
    ParameterList parameterList = reference.getParameterList();
    assert parameterList != null;
    parameterList.replace(newArgumentList);
  }

  /**
   * Returns the removed parameter's position in the original order; for ($x, B $b) removing $b,
   * the list becomes "$x" and 1 is returned. If the element is not a declared parameter, the
   * declaration is left untouched and -1 is returned.
   */
  private int removeParameterFromDeclaration(@NotNull Method method, @Nullable PhpNamedElement parameterToRemove) {
    if (parameterToRemove == null) {
      return -1;
    }
    Parameter[] parameters = method.getParameters();
    StringJoiner newParameterListText = new StringJoiner(",");
    int removedParameterIndex = -1;
    for (int i = 0; i < parameters.length; i++) {
      if (parameters[i].equals(parameterToRemove)) {
        removedParameterIndex = i;
      }
      else {
        newParameterListText.add(parameters[i].getText());
      }
    }
    if (removedParameterIndex == -1) {
      return removedParameterIndex;
    }
    ParameterList newParameterList = PhpPsiElementFactory.createParameterList(myProject, newParameterListText.toString());
    PsiElement oldParameterList = PhpPsiUtil.getChildByCondition(method, ParameterList.INSTANCEOF);
    assert oldParameterList != null;
    oldParameterList.replace(newParameterList);
    return removedParameterIndex;
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    // Both class files are recorded alongside each usage file so imports are optimized wherever
    // code changes.
    myAffectedFiles.add(myFromClass.getContainingFile());
    myAffectedFiles.add(myTargetClass.getContainingFile());
    UsageInfo[] usages = refUsages.get();
    for (UsageInfo usageInfo : usages) {
      myAffectedFiles.add(usageInfo.getFile());
    }
    // Conflicts are checked against the effective visibility, so "AS_IS" is resolved to the
    // method's current access string.
    PhpMoveInstanceConflicts conflicts = new PhpMoveInstanceConflicts(
      myMethod, myFromClass, myTargetClass, myNewVisibility.equals("AS_IS") ? myMethod.getAccess().toString() : myNewVisibility);
    conflicts.checkAlreadyDefinedMembers(myTargetClass);
    conflicts.checkFinalMethods(myTargetClass);
    conflicts.checkUsagesForConflicts(usages);
    conflicts.checkInternalReferences(myMethod);
    // Returns the result of showConflicts, so the refactoring continues only if the conflict check
    // allows it.
    return showConflicts(conflicts.getConflicts(), usages);
  }

  @Override
  protected @NotNull String getCommandName() {
    return RefactoringBundle.message("move.instance.method.command");
  }
}
