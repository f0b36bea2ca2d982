/*
 * Reports array keys and indexes whose resolved type is not accepted as a key in their context.
 * The visitor passes the first child of each ARRAY_KEY or ARRAY_INDEX node to analyzeElement. That
 * method resolves the child's type and asks isResolvedSignatureAcceptsKeyType whether the context
 * accepts it. When the indexed value is typed but not as an array, a method resolved from the
 * access decides through its first parameter. Otherwise the key type must overlap
 * PRIMITIVE_TYPE_SET. The reported severity comes from PHP8_SEVERITY, which the options panel
 * rewrites.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.optionsPanels.Php8SeverityChooserPanelKt;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIllegalArrayKeyTypeInspection extends PhpInspection {
  /**
   * Severity name handed to the PHP 8 aware highlighting lookup; it starts as ERROR's name and is
   * overwritten by the options panel callback, so it is mutable per inspection instance.
   */
  public String PHP8_SEVERITY = HighlightSeverity.ERROR.getName();

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpElement(PhpPsiElement element) {
        IElementType elementType = element.getNode().getElementType();
        // Only key and index nodes are checked; the key expression itself is their first PSI
        // child.
        if (elementType == PhpElementTypes.ARRAY_KEY || elementType == PhpElementTypes.ARRAY_INDEX) {
          analyzeElement(element.getFirstPsiChild(), holder);
        }
      }
    };
  }

  private void analyzeElement(@Nullable PhpPsiElement firstPsiChild, ProblemsHolder holder) {
    if (firstPsiChild instanceof PhpTypedElement) {
      // global() completes the type and filterUnknown drops unresolved parts, so a key whose type
      // is wholly unknown becomes empty and is skipped by the next check.
      PhpType keyType = ((PhpTypedElement)firstPsiChild).getType().global(firstPsiChild.getProject()).filterUnknown();
      // The parent passed here is the key or index node itself; the acceptance check then searches
      // that node's parent for the indexed reference.
      if (!keyType.isUndefined() && !keyType.isEmpty() && !isResolvedSignatureAcceptsKeyType(firstPsiChild.getParent(), keyType)) {
        // On the fly the message also names the offending type, written relative to the root
        // namespace; batch runs use the plain error text.
        holder.registerProblem(
          firstPsiChild,
          holder.isOnTheFly()
          ? PhpBundle.message("inspection.php.illegal.array.key.type.description", getError(), keyType.toStringRelativized("\\"))
          : getError(),
          Php8SeverityChooserPanelKt.getPhp8AwareHighlightingType(holder.getProject(), PHP8_SEVERITY)
        );
      }
    }
  }

  private static boolean isResolvedSignatureAcceptsKeyType(@NotNull PsiElement arrayKey, PhpType keyType) {
    // The indexed value is looked up as a PhpReference child of the key node's parent, i.e. a
    // sibling of the key.
    PhpReference arrayReference = PhpPsiUtil.getChildByCondition(arrayKey.getParent(), PhpReference.INSTANCEOF);
    if (arrayReference != null) {
      Project project = arrayKey.getProject();
      PhpType referenceType = arrayReference.getType();
      // With no type or a type that may be mixed, nothing constrains the key, so any key is
      // accepted.
      if (referenceType.isEmpty() || PhpType.intersectsGlobal(project, PhpType.MIXED, referenceType)) {
        return true;
      }

      // For a receiver with no array part, the enclosing access's first reference is resolved; if
      // it is a method, the key must convert to that method's first parameter type.
      if (!PhpType.intersectsGlobal(project, PhpType.ARRAY, referenceType)) {
        ArrayAccessExpression arrayAccess = PhpPsiUtil.getParentByCondition(arrayKey, true, ArrayAccessExpression.INSTANCEOF);
        final PsiReference ref = arrayAccess != null ? ArrayUtil.getFirstElement(arrayAccess.getReferences()) : null;
        if (ref != null) {
          Method arrayOffsetMethod = ObjectUtils.tryCast(ref.resolve(), Method.class);
          if (arrayOffsetMethod != null) {
            Parameter parameter = arrayOffsetMethod.getParameter(0);
            if (parameter != null) {
              // This result is final; the primitive fallback below is not consulted once a first
              // parameter is found.
              return PhpParamsInspection.getParameterType(parameter).isConvertibleFrom(keyType, PhpIndex.getInstance(project));
            }
          }
        }
      }
    }
    // Fallback for array receivers and unresolved cases: the key passes if any part of its type
    // overlaps the set, so a string|object key is accepted through its string part.
    return PhpType.intersects(keyType, PRIMITIVE_TYPE_SET);
  }

  @Override
  @Nullable
  public JComponent createOptionsPanel() {
    // The chosen severity name is written back into PHP8_SEVERITY, which later registrations read.
    return Php8SeverityChooserPanelKt.php8SeverityChooserPanel(PHP8_SEVERITY, severityName -> PHP8_SEVERITY = severityName);
  }

  @InspectionMessage
  private static String getError() {
    return PhpBundle.message("inspection.illegal.array.key.type.problem");
  }

  /**
   * Key types accepted by the fallback check; besides strings and numbers it admits mixed, null
   * and the boolean types.
   */
  private static final PhpType
    PRIMITIVE_TYPE_SET = new PhpType().add(PhpType.STRING).add(PhpType.FLOAT_INT).add(PhpType.MIXED).add(PhpType.NULL).add(PhpType.BOOLEAN).add(PhpType.NUMBER)
                                      .add(PhpType.TRUE).add(PhpType.FALSE);
}
