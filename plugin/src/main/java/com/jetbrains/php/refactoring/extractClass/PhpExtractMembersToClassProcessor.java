package com.jetbrains.php.refactoring.extractClass;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpFileCreator;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extract Class for members: creates the new class in its own file, moves the chosen members there (made public),
 * and lets the source class reach the moved instance members through a private field (public where code outside the
 * class reaches them) holding a new instance that its constructor creates. Static references go to the new class by
 * name; with accessors on, getters and setters of the moved fields are generated in the new class.
 */
public class PhpExtractMembersToClassProcessor extends PhpBaseRefactoringProcessor {
  private static final Logger LOG = Logger.getInstance(PhpExtractMembersToClassProcessor.class);

  private final PhpClass myClass;
  private final List<PhpClassMember> myMembers = new ArrayList<>();
  private final String myClassName;
  private final String myNamespaceName;
  private final PhpFileCreationInfo myFileConfiguration;
  private final boolean myGenerateAccessors;

  public PhpExtractMembersToClassProcessor(@NotNull Project project,
                                           @NotNull PhpClass containingClass,
                                           @NotNull List<PhpMemberInfo> memberInfos,
                                           @NotNull String className,
                                           @NotNull String namespaceName,
                                           @NotNull PhpFileCreationInfo fileConfiguration,
                                           boolean generateAccessors) {
    super(project);
    myClass = containingClass;
    for (PhpMemberInfo info : memberInfos) {
      myMembers.add((PhpClassMember)info.getMember());
    }
    myClassName = className;
    myNamespaceName = namespaceName;
    myFileConfiguration = fileConfiguration;
    myGenerateAccessors = generateAccessors;
  }

  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return PsiUtilCore.toPsiElementArray(myMembers);
      }

      @Override
      public String getProcessedElementsHeader() {
        return getCommandName();
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    return PhpMoveMemberProcessor.findUsages(myMembers);
  }

  @Override
  protected void performMainRefactoring(UsageInfo[] usages) {
    PhpClass newClass = createClass(myProject, myClassName, myNamespaceName, myFileConfiguration);
    if (newClass == null) return;

    // The field is named like the new class (the dialog refuses a class name that a property of the source already has).
    String fieldName = myClassName;
    boolean hasInstanceMembers = false;
    boolean usedOutside = false;
    List<UsageInfo> staticUsages = new ArrayList<>();
    for (UsageInfo usage : usages) {
      PsiElement element = usage.getElement();
      if (element instanceof MemberReference && !((MemberReference)element).isStatic()) {
        // $x->member becomes $x->field->member, unless it sits in a moved member, where $this is the new class.
        PhpExpression qualifier = ((MemberReference)element).getClassReference();
        if (qualifier != null && !isInMovedMember(element)) {
          usedOutside |= PsiTreeUtil.getParentOfType(element, PhpClass.class) != myClass;
          qualifier.replace(PhpPsiElementFactory.createFieldReference(myProject, StringUtil.trimStart(qualifier.getText(), "$"), fieldName));
        }
      }
      else if (element != null) {
        staticUsages.add(usage);
      }
    }
    for (PhpClassMember member : myMembers) {
      hasInstanceMembers |= !isStatic(member);
    }
    PhpMoveMemberProcessor.performRefactoring(myProject, staticUsages.toArray(UsageInfo.EMPTY_ARRAY), myMembers, newClass, myClass);

    if (hasInstanceMembers) addDelegateField(newClass, fieldName, usedOutside);
    if (myGenerateAccessors) generateAccessors(newClass);
    optimizeImports(myClass.getContainingFile(), newClass.getContainingFile());
    // The new class is shown where the refactoring was started from an editor.
    if (FileEditorManager.getInstance(myProject).getSelectedTextEditor() != null) PhpCodeUtil.openRelatedFile(myProject, newClass);
  }

  private boolean isInMovedMember(@NotNull PsiElement element) {
    for (PhpClassMember member : myMembers) {
      if (PsiTreeUtil.isAncestor(member, element, false)) return true;
    }
    return false;
  }

  private static boolean isStatic(@NotNull PhpClassMember member) {
    return member instanceof Field && ((Field)member).isConstant() || member.getModifier().isStatic();
  }

  /** A private field of the source class (public where code outside it reaches the moved members) holds the new class's instance; the constructor creates it first thing. */
  private void addDelegateField(@NotNull PhpClass newClass, @NotNull String fieldName, boolean isPublic) {
    String name = PhpMoveMemberProcessor.addImportStatementAndGetName(myClass, PhpGroupUseElement.PhpUseKeyword.CLASS, newClass.getFQN());
    PhpCodeEditUtil.insertClassMember(myClass, PhpPsiElementFactory.createClassField(
      myProject, PhpModifier.instance(isPublic ? PhpModifier.Access.PUBLIC : PhpModifier.Access.PRIVATE, PhpModifier.Abstractness.IMPLEMENTED, PhpModifier.State.DYNAMIC),
      fieldName, null, null));
    String init = "$this->" + fieldName + " = new " + name + "();";
    Method constructor = myClass.getOwnConstructor();
    PsiElement body = constructor == null ? null : PhpPsiUtil.getChildOfType(constructor, PhpElementTypes.GROUP_STATEMENT);
    if (body != null) {
      body.addAfter(PhpPsiElementFactory.createStatement(myProject, init), body.getFirstChild());
    }
    else {
      PhpCodeEditUtil.insertClassMember(myClass, PhpPsiElementFactory.createMethod(myProject, "public function __construct() {" + init + "}"));
    }
  }

  private void generateAccessors(@NotNull PhpClass newClass) {
    for (PhpClassMember member : myMembers) {
      if (!(member instanceof Field) || ((Field)member).isConstant()) continue;
      Field field = newClass.findOwnFieldByName(member.getName(), false);
      if (field == null) continue;
      for (PhpCodeUtil.AccessorMethodData accessor : PhpCodeUtil.createAccessors(field)) {
        if (newClass.findOwnMethodByName(accessor.getMethod().getName()) == null) {
          PhpCodeEditUtil.insertClassMemberWithPhpDoc(newClass, accessor.getMethod(), accessor.getDocComment());
        }
      }
    }
  }

  /** Creates "[namespace N;] class Name {}" in the configured file; null (and an error logged) when no file is made. */
  @Nullable
  static PhpClass createClass(@NotNull Project project, @NotNull String className, @Nullable String namespaceName,
                              @NotNull PhpFileCreationInfo fileConfiguration) {
    String text = (StringUtil.isNotEmpty(namespaceName) ? "namespace " + namespaceName + ";\n\n" : "") + "class " + className + " {\n}";
    PsiFile file = PhpFileCreator.createPhpFile(project, fileConfiguration.getBaseDirectory(), fileConfiguration.getRelativePath(), text);
    PhpClass created = file == null ? null : PhpPsiUtil.findAllClasses(file).stream().findFirst().orElse(null);
    if (created == null) {
      LOG.error(PhpBundle.message("refactoring.extract.class.fail.to.create.file", fileConfiguration.getAbsolutePath()));
    }
    return created;
  }

  @Override
  protected @NotNull String getCommandName() {
    return PhpBundle.message("refactoring.extract.class.extract.to.class");
  }
}
