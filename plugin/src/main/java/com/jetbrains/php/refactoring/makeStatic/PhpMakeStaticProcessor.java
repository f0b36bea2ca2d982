/*
 * Turns a PHP method into a static one through the IDE refactoring framework. findUsages collects
 * every reference to the method, and preprocessUsages checks that their files are writable and
 * gathers conflicts. performRefactoring then runs as one undoable command inside a write action.
 * It first rewrites each call site, adding the object or field arguments and turning an instance
 * call into a Class:: call. Only after that does it build the static method with doMakeStatic and
 * swap it in. The call sites are rewritten while myMethod is still the element their references
 * resolve to.
 */
package com.jetbrains.php.refactoring.makeStatic;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewBundle;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageSearcher;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMakeStaticProcessor extends BaseRefactoringProcessor {

  /**
   * User choices shared by every step: whether the object and/or selected fields are passed, the
   * object parameter name, and which field parameters were chosen.
   */
  final PhpMakeStaticSettings mySettings;
  /**
   * The method being converted; performRefactoring replaces it in the tree with the result of
   * doMakeStatic.
   */
  private final Method myMethod;

  protected PhpMakeStaticProcessor(@NotNull Project project, Method method, PhpMakeStaticSettings settings) {
    super(project);
    myMethod = method;
    mySettings = settings;
  }

  /**
   * Edits input in place: it appends parameters and adjusts the doc comment, then adds the static
   * modifier. It rewrites the body, so with object name obj, $this->x becomes $x if x is a
   * selected field and $obj->x otherwise. It returns either input itself or a new detached method,
   * depending on makeStaticMethod.
   */
  public static Method doMakeStatic(Method input, PhpMakeStaticSettings settings) {
    final Project project = input.getProject();
    // The parameter list is found by element type; the object parameter is appended first, then
    // one parameter per selected field in settings order.
    PsiElement parameterList = PhpPsiUtil.getChildOfType(input, PhpElementTypes.PARAMETER_LIST);
    if (settings.isPassedByObject()) {
      PhpChangeSignatureProcessor
        .addParameter(parameterList, PhpPsiElementFactory.createParameter(project, settings.getObjectName()));
    }
    if (settings.isPassedByFields()) {
      for (PhpMakeStaticParameterInfo parInfo : settings.getSelectedParameterInfos()) {
        PhpChangeSignatureProcessor
          .addParameter(parameterList, PhpPsiElementFactory.createParameter(project, parInfo.name));
      }
    }
    // The doc comment is fixed after the parameters are added, so @param tags can be written for
    // the new parameters.
    fixDoc(input, settings, project);
    Method output = makeStaticMethod(input, project);
    // Field references are only collected during the walk and replaced after it ends. Meanwhile
    // $this is swapped for the object variable, including the $this inside $this->field.
    final List<FieldReference> fieldReferences = new ArrayList<>();
    output.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        fieldReferences.add(fieldReference);
        super.visitPhpFieldReference(fieldReference);
      }

      @Override
      public void visitPhpVariable(Variable variable) {
        if (settings.isPassedByObject()) {
          if (variable.getName().equals("this") && settings.isPassedByObject()) {
            variable.replace(PhpPsiElementFactory.createVariable(project, settings.getObjectName(), true));
          }
        }
        super.visitPhpVariable(variable);
      }
    });
    // A reference whose name matches a selected field becomes a plain variable named by that
    // parameter info. Otherwise it is rebuilt on the object variable when the object is passed,
    // and left unchanged when it is not. A null name is skipped.
    for (FieldReference fieldReference : fieldReferences) {
      final String fieldReferenceName = fieldReference.getName();
      if (fieldReferenceName != null) {
        final PhpMakeStaticParameterInfo parameterInfo = findParameterInfo(fieldReferenceName, settings);
        if (parameterInfo != null) {
          fieldReference.replace(PhpPsiElementFactory.createVariable(fieldReference.getProject(), parameterInfo.name, true));
        }
        else {
          if (settings.isPassedByObject()) {
            fieldReference.replace(PhpPsiElementFactory.createFieldReference(project, settings.getObjectName(), fieldReferenceName));
          }
        }
      }
    }
    return output;
  }

  @NotNull
  public static Method makeStaticMethod(Project project, Method input) {
    return makeStaticMethod(input, project);
  }

  @NotNull
  private static Method makeStaticMethod(Method input, Project project) {
    // The first PSI child is taken as the modifier list; an empty one (length 0) falls through to
    // rebuilding the whole method.
    PhpPsiElement modifierList = input.getFirstPsiChild();
    ASTNode astNode = null;
    if (modifierList != null && modifierList.getTextLength() > 0) {
      // build a modifier list with "static" appended by parsing a dummy class
      PhpModifierList newModifierList =
        PhpPsiElementFactory.createFirstFromText(project, PhpModifierList.class, "class A {" + modifierList.getText() + " static function f(){}}");
      // On a successful parse the modifier list is swapped inside input, so the same element is
      // returned, now static.
      if (newModifierList != null) {
        modifierList.replace(newModifierList);
        return input;
      }
    }
    // Fallback when there are no modifiers or the dummy class yields no modifier list. It reparses
    // "static " plus the method text into a new element that is not yet in the tree, and the
    // caller must insert it.
    final Method method = PhpPsiElementFactory.createMethod(project, "static "+input.getText());
    assert method != null;
    return method;
  }

  private static void fixDoc(Method input, PhpMakeStaticSettings settings, Project project) {
    final PhpDocComment original = input.getDocComment();
    if (original == null) {
      final PsiElement parent = input.getParent();
      // An empty doc block is inserted only when something is passed; without a comment and
      // without added parameters, nothing is created here.
      if (settings.isPassedByObject() || settings.isPassedByFields()) {
        final PhpDocComment docComment =
          PhpPsiElementFactory.createFromText(project, PhpDocComment.class, "<?php /**\n*/");
        assert docComment != null;
        parent.addBefore(docComment, input);
      }
    }
    PhpChangeSignatureUsageProcessor.fixPhpDoc(input, false);
    PhpDocComment docComment = input.getDocComment();
    // The class comes from the settings' method rather than from input, which can be a different
    // element.
    PhpClass containingClass = settings.getMethod().getContainingClass();
    if (docComment != null) {
      final PhpDocParamTag tagByName = docComment.getParamTagByName(settings.getObjectName());
      if (containingClass != null) {
        final PhpDocParamTag docParamTag =
          PhpPsiElementFactory.createFromText(project, PhpDocParamTag.class, "/** @param " + containingClass.getName() + " $" + settings.getObjectName() +
                                                                             "\n");
        // Only an already present @param for the object is replaced; if none exists, no tag is
        // added.
        if (docParamTag != null && tagByName != null) {
          tagByName.replace(docParamTag);
        }
      }
    }
  }

  /**
   * Linear search by name over the selected parameters; the first match wins, and null means the
   * field is not passed as a parameter.
   */
  public static PhpMakeStaticParameterInfo findParameterInfo(String fieldReferenceName, PhpMakeStaticSettings settings) {
    for (PhpMakeStaticParameterInfo it : settings.getSelectedParameterInfos()) {
      if (it.getName().equals(fieldReferenceName)) {
        return it;
      }
    }
    return null;
  }

  /**
   * Two passes over the usages. First a change info with the method's parameters plus placeholder
   * extras turns each MethodReference usage into a change-signature usage; other usages are
   * ignored. Then each call is reprocessed with real argument text and converted to a static call.
   */
  private static void refactorUsages(@NotNull Project project, @NotNull UsageInfo[] usages, @NotNull PhpMakeStaticSettings settings, Method method) {
    List<PhpChangeSignatureUsageProcessor.PhpChangeSignatureUsageInfo> newUsages = new ArrayList<>();
    PhpMethodDescriptor methodDescriptor = new PhpMethodDescriptor(method);
    List<PhpParameterInfo> allParams = methodDescriptor.getParameters();
    allParams.addAll(PhpMakeStaticDialog.getAllParametersList(settings, "placeholder"));
    final PhpChangeInfo phpChangeInfo = new PhpChangeInfo(methodDescriptor, allParams.toArray(new PhpParameterInfo[0]), methodDescriptor.getVisibility(), methodDescriptor.getName(), methodDescriptor.getReturnTypeText(), new HashSet<>(), false);
    for (UsageInfo it : usages) {
      PsiElement element = it.getElement();
      if (element instanceof MethodReference) {
        MethodReference methodReference = (MethodReference)element;
        newUsages.add(PhpChangeSignatureUsageSearcher.constructCallUsageInfo(methodReference, phpChangeInfo, false));
      }
    }
    for (PhpChangeSignatureUsageProcessor.PhpChangeSignatureUsageInfo it : newUsages) {
      // The parameter list is re-read for each usage before extra arguments are appended, so the
      // arguments added for one call site start again from the method's own parameters.
      allParams = methodDescriptor.getParameters();
      PsiElement itElement = it.getElement();
      if (itElement instanceof MethodReference) {
        MethodReference methodReference = (MethodReference)itElement;
        // For a call that is already static, "$this" is passed only when classReferenceSpecial
        // accepts it against the containing class. Any other static call gets no extra arguments.
        if (((MethodReference)itElement).isStatic()) {
          PhpClass containingClass = settings.getMethod().getContainingClass();
          if (containingClass != null && classReferenceSpecial(methodReference, containingClass)) {
            allParams.addAll(PhpMakeStaticDialog.getAllParametersList(settings, "$this"));
          }
        }
        else {
          // For an instance call, the receiver text becomes the passed object, e.g. $a->foo(1)
          // supplies "$a" to the added parameters.
          PhpExpression classReference = methodReference.getClassReference();
          if (classReference != null) {
            allParams.addAll(PhpMakeStaticDialog.getAllParametersList(settings, classReference.getText()));
          }
        }
        it.process(
          new PhpChangeInfo(methodDescriptor, allParams.toArray(new PhpParameterInfo[0]), methodDescriptor.getVisibility(),
                            methodDescriptor.getName(), methodDescriptor.getReturnTypeText(), new HashSet<>(), false), false);
        // The qualifier is rewritten after the arguments have been processed on the same
        // reference.
        makeStaticCall(project, methodReference);
      }
    }
  }

  /**
   * Requires the call to resolve to a class member. It is then true when the reference name is
   * "parent" or "self", or when the resolved member belongs to clazz.
   */
  private static boolean classReferenceSpecial(@NotNull MethodReference methodRef, @NotNull PhpClass clazz) {
    PsiElement resolvedElement = methodRef.resolve();
    return resolvedElement instanceof PhpClassMember && ("parent".equals(methodRef.getName()) ||
                                                         "self".equals(methodRef.getName()) ||
                                                         clazz.equals(((PhpClassMember)resolvedElement).getContainingClass()));
  }

  @Nullable
  public static PsiReference getClassReference(PhpExpression classReference) {
    if (classReference instanceof MemberReference) {
      PhpExpression reference = ((MemberReference)classReference).getClassReference();
      if (reference != null) {
        return reference.getReference();
      }
    }
    return null;
  }

  private static void makeStaticCall(@NotNull Project project, @NotNull MethodReference methodReference) {
    PhpExpression classReference = methodReference.getClassReference();
    // Only a simple qualifier with a reference qualifies, e.g. $a->foo() but not $a->b->foo(); a
    // chained qualifier leaves the call untouched.
    if (classReference != null && !(classReference instanceof MemberReference)) {
      PsiReference reference = classReference.getReference();
      if (reference != null) {
        PsiElement resolved = methodReference.resolve();
        // The target class is the nearest PhpClass enclosing the resolved method.
        PhpClass resolve = (PhpClass)PhpPsiUtil.getParentByCondition(resolved, PhpClass.INSTANCEOF);
        PsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(methodReference);
        if (resolve != null) {
          String name = resolve.getName();
          String aliasName = null;
          // If a use import in scope matches the class FQN, its name and alias are taken; with
          // several matches the last one wins. The alias, when present, is preferred over the
          // name.
          if (scopeForUseOperator != null) {
            List<PhpUseList> imports = PhpCodeInsightUtil.collectImports((PhpPsiElement)scopeForUseOperator);
            for (PhpUseList list : imports) {
              PhpUse[] declarations = list.getDeclarations();
              if (declarations != null) {
                for (PhpUse declaration : declarations) {
                  if (PhpLangUtil.equalsClassNames(declaration.getFQN(), resolve.getFQN())) {
                    name = declaration.getName();
                    aliasName = declaration.getAliasName();
                  }
                }
              }
            }
          }
          PsiElement siblingIgnoreWhitespace = PhpPsiUtil.getNextSiblingIgnoreWhitespace(methodReference.getFirstChild(), false);
          if (siblingIgnoreWhitespace != null) {
            // Keeps the text after the first non-whitespace sibling of the qualifier. Offsets are
            // made relative to the reference, prefixed with the chosen class name, and the first
            // "->" is turned into "::".
            String methodCallText = methodReference.getText().substring(siblingIgnoreWhitespace.getTextRange().getEndOffset() - methodReference.getTextOffset());
            String newMethodReferenceText = (aliasName == null ? name : aliasName) + methodCallText;
            newMethodReferenceText = newMethodReferenceText.replaceFirst("->", "::");
            methodReference.replace(PhpPsiElementFactory.createMethodReference(project, newMethodReferenceText));
          }
        }
      }
    }

  }

  @NotNull
  @Override
  protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages) {
    // Shows the single method as the processed element, with a count of the code references to
    // change and no comment references.
    return new UsageViewDescriptor() {

      @NotNull
      @Override
      public PsiElement[] getElements() {
        return new PsiElement[]{myMethod};
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpBundle.message("refactoring.make.method.static.method.converts.method.to.static");
      }

      @Override
      public String getCodeReferencesText(int usagesCount, int filesCount) {
        return PhpBundle.message("refactoring.make.method.static.references.to.be.changed", UsageViewBundle.getReferencesString(usagesCount, filesCount));
      }

      @Nullable
      @Override
      public String getCommentReferencesText(int usagesCount, int filesCount) {
        return null;
      }
    };
  }

  @NotNull
  @Override
  protected UsageInfo[] findUsages() {
    // Each reference from PhpMoveMemberProcessor.findReferences becomes one usage; duplicates are
    // not filtered here.
    List<UsageInfo> result = new ArrayList<>();
    Collection<PsiReference> references = PhpMoveMemberProcessor.findReferences(myMethod);
    for (PsiReference reference : references) {
      PsiElement element = reference.getElement();
      result.add(new UsageInfo(element));
    }
    return result.toArray(UsageInfo.EMPTY_ARRAY);
  }

  @Override
  protected void performRefactoring(@NotNull UsageInfo[] usages) {
    // Runs as one named command inside a write action. Call sites are rewritten first, then the
    // static method replaces the original.
    CommandProcessor.getInstance().executeCommand(
      myMethod.getProject(),
      () -> ApplicationManager.getApplication().runWriteAction((Runnable)() -> {
        refactorUsages(myProject, usages, mySettings, myMethod);
        Method newStaticMethod = doMakeStatic(myMethod, mySettings);
        // replace returns the element actually in the tree, and the doc fix is applied to that
        // copy.
        Method insertedMethod = (Method)myMethod.replace(newStaticMethod);
        PhpChangeSignatureUsageProcessor.fixPhpDoc(insertedMethod, false);
      }),
      "Make static",
      null);
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    UsageInfo[] usages = refUsages.get();
    // Files are collected in a list, once per usage, so a file with several calls appears more
    // than once.
    Collection<PsiFile> affectedFiles = new ArrayList<>();
    for (UsageInfo it: usages) {
      PsiElement methodReference = it.getElement();
      if (methodReference != null) {
        PsiFile containingFile = methodReference.getContainingFile();
        affectedFiles.add(containingFile);
      }
    }
    // Stops before any conflict check when an affected file cannot be made writable.
    if (!CommonRefactoringUtil.checkReadOnlyStatusRecursively(myProject, affectedFiles, true)) {
      return false;
    }
    // Conflicts cover references inside the method, the call sites, the settings and overriding;
    // showConflicts decides whether to proceed.
    PhpMakeStaticConflicts conflicts = new PhpMakeStaticConflicts(myMethod);
    conflicts.checkInternalReferences(myMethod, mySettings);
    conflicts.checkUsagesForConflicts(refUsages.get(), mySettings);
    conflicts.checkSettings(mySettings);
    conflicts.checkOverriding(myMethod);
    return showConflicts(conflicts.getConflicts(), usages);
  }

  @NotNull
  @Override
  protected String getCommandName() {
    return "Make method static";
  }
}
