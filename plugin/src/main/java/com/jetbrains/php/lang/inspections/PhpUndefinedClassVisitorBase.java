package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddFieldDeclarationQuickFix;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A visitor over field references whose class declares no such field (nor __set for a write, __get
 * for a read): a reference that resolves to nothing, or only to fields that the class's code (or its PHPDoc @property tags) introduces
 * dynamically, goes to checkDynamicDeclaration with its access, its reachability and the type of
 * its class reference; the subclass decides what to report.
 */
public abstract class PhpUndefinedClassVisitorBase extends PhpElementVisitor {
  protected final ProblemsHolder myHolder;
  protected final boolean myIsOnTheFly;
  /** Also check references whose class type is unknown (empty or mixed). */
  protected final boolean myWarnOnMixed;

  protected PhpUndefinedClassVisitorBase(@NotNull ProblemsHolder holder, boolean isOnTheFly, boolean warnOnMixed) {
    myHolder = holder;
    myIsOnTheFly = isOnTheFly;
    myWarnOnMixed = warnOnMixed;
  }

  @Override
  public void visitPhpFieldReference(FieldReference reference) {
    ASTNode nameNode = reference.getNameNode();
    // $obj->$name names no field
    if (nameNode == null || PhpPsiUtil.isOfType(nameNode, PhpStubElementTypes.VARIABLE)) return;
    PhpExpression classReference = reference.getClassReference();
    if (!(classReference instanceof PhpReference)) return;
    Project project = myHolder.getProject();
    PhpType type = classReference.getType().global(project);
    if (!myWarnOnMixed && (type.isEmpty() || PhpType.isSubType(PhpType.MIXED, type))) return;

    List<PsiElement> resolved = new ArrayList<>();
    for (ResolveResult result : reference.multiResolve(false)) {
      ContainerUtil.addIfNotNull(resolved, result.getElement());
    }
    if (!resolved.isEmpty() && !allFieldsDynamicallyInitialized(resolved)) return;
    // a class with __set (__get for a read) takes the access at runtime
    if (PhpCodeInsightUtil.hasMagicMethod(type, PhpIndex.getInstance(project), reference.isWriteAccess() ? "__set" : "__get")) return;

    Ref<Boolean> canBeDefined = new Ref<>(Boolean.FALSE);
    Ref<Boolean> canBeUndefined = new Ref<>(Boolean.FALSE);
    PhpUndefinedFieldInspection.processDfaReachability(reference, canBeDefined, canBeUndefined);
    if (canBeDefined.get() && !canBeUndefined.get()) return;
    boolean probablyUndefined = canBeDefined.get() && canBeUndefined.get();
    PhpUndefinedMethodInspection.Reachability reachability =
      probablyUndefined ? PhpUndefinedMethodInspection.Reachability.MIGHT_BE_DEFINED : PhpUndefinedMethodInspection.Reachability.UNDEFINED;
    PhpAccessInstruction.Access access = PhpCodeInsightUtil.getAccess(reference);
    checkDynamicDeclaration(reference, project, nameNode.getPsi(), access, reachability, type, probablyUndefined);
  }

  /** Whether every declaration the reference resolves to is a dynamically introduced field. */
  protected boolean allFieldsDynamicallyInitialized(@NotNull Collection<PsiElement> elements) {
    return ContainerUtil.all(elements, e -> e instanceof PhpClassImpl.MyRenamableFakePsiElement || e instanceof PhpDocProperty);
  }

  protected void checkDynamicDeclaration(FieldReference reference, Project project, PsiElement psi, PhpAccessInstruction.Access access,
                                         PhpUndefinedMethodInspection.Reachability reachability, PhpType classReferenceType,
                                         boolean probablyUndefined) {
  }

  protected LocalQuickFix[] getFixes(FieldReference reference) {
    return new LocalQuickFix[]{myIsOnTheFly ? PhpAddFieldDeclarationQuickFix.INSTANCE_ON_THE_FLY : PhpAddFieldDeclarationQuickFix.INSTANCE_BATCH};
  }
}
