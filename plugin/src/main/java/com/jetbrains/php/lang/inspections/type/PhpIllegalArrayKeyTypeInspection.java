/*
 * Reports array keys and indexes whose resolved type shares nothing with string, class-string,
 * int, mixed, null, bool or number. The visitor sees every PHP element, keeps only array-key and
 * array-index nodes, and hands each node's first PSI child to analyzeElement. analyzeElement
 * resolves that child's type and registers the problem. isSplObjectStorage lets object keys
 * through when the indexed value resolves to SplObjectStorage rather than to an array.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIllegalArrayKeyTypeInspection extends PhpInspection {
  private static final String ERROR = PhpBundle.message("inspection.illegal.array.key.type.problem");
  private static final PhpType PRIMITIVE_TYPE_SET =
    new PhpType().add(PhpType.STRING).add(PhpType.CLASS_STRING).add(PhpType.INT).add(PhpType.MIXED).add(PhpType.NULL).add(PhpType.BOOLEAN).add(PhpType.NUMBER);
  private static final PhpType SPL = new PhpType().add("\\SplObjectStorage");

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpElement(PhpPsiElement element) {
        IElementType elementType = element.getNode().getElementType();
        // Other element kinds are ignored. The first PSI child may be null, and analyzeElement
        // then finds nothing to check.
        if (elementType == PhpElementTypes.ARRAY_KEY || elementType == PhpElementTypes.ARRAY_INDEX) {
          analyzeElement(element.getFirstPsiChild(), holder);
        }
      }
    };
    return visitor;
  }

  private static void analyzeElement(@Nullable final PhpPsiElement firstPsiChild, final ProblemsHolder holder) {
    if (firstPsiChild instanceof PhpTypedElement) {
      // Unknown parts are dropped first, so a type made only of unresolved parts ends up empty and
      // is not reported.
      final PhpType keyType = ((PhpTypedElement)firstPsiChild).getType().global(firstPsiChild.getProject()).filterUnknown();
      // One shared member is enough to pass. A key typed \Foo|int intersects the primitive set
      // through int and is accepted, while a key typed only \Foo is reported.
      if (!keyType.isUndefined() && !keyType.isEmpty() && !PhpType.intersects(keyType, PRIMITIVE_TYPE_SET) &&
          !isSplObjectStorage(firstPsiChild.getParent())) {
        // Only the on-the-fly message names the offending type, written relative to the root
        // namespace.
        holder.registerProblem(firstPsiChild,
                               (holder.isOnTheFly() ? ERROR + " " + keyType.toStringRelativized("\\") : ERROR));
      }
    }
  }

  private static boolean isSplObjectStorage(@NotNull PsiElement arrayKey) {
    // SplObjectStorage object is able to have objects as array keys but standard arrays don't have this opportunity
    final PhpReference arrayReference = (PhpReference)PhpPsiUtil.getChildByCondition(arrayKey.getParent(), PhpReference.INSTANCEOF);
    if (arrayReference != null) {
      final PhpType arrayType = arrayReference.getType();
      // A type that could be an array is not exempted, even if it also converts to
      // SplObjectStorage.
      return !PhpType.intersects(PhpType.ARRAY, arrayType) &&
             SPL.isConvertibleFrom(arrayType, PhpIndex.getInstance(arrayReference.getProject()));
    }
    return false;
  }
}
