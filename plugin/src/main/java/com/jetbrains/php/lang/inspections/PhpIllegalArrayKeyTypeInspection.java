/*
 * Reports array keys and indices whose inferred type overlaps none of string, int, mixed, null,
 * bool or number, which in practice means object-typed keys. For each ARRAY_KEY or ARRAY_INDEX
 * element, the first child's type is resolved globally and tested against that set. A hit is
 * dropped when the indexed expression's type is not an array but converts to SplObjectStorage.
 * On-the-fly runs add the offending type to the message.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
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
  /**
   * Any overlap with this set clears a key. A key typed int|Foo is accepted, while a key typed
   * only Foo is reported.
   */
  private static final PhpType PRIMITIVE_TYPE_SET = new PhpType()
    .add(PhpType.STRING)
    .add(PhpType.INT)
    .add(PhpType.MIXED)
    .add(PhpType.NULL)
    .add(PhpType.BOOLEAN)
    .add(PhpType.NUMBER);

  private static final PhpType SPL = new PhpType().add("\\SplObjectStorage");

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
        @Override
        public void visitPhpElement(final PhpPsiElement element) {
            final IElementType elementType = element.getNode().getElementType();
            // The generic visit fires for every PHP element, so the node type filters down to key
            // and index positions.
            if ( elementType == PhpElementTypes.ARRAY_KEY || elementType == PhpElementTypes.ARRAY_INDEX){
                analyzeElement(element.getFirstPsiChild(), holder);
            }
        }
    };
  }

  private static void analyzeElement(@Nullable PhpPsiElement firstPsiChild, ProblemsHolder holder) {
      if (firstPsiChild instanceof PhpTypedElement) {
          ((PhpTypedElement)firstPsiChild).getType().global(firstPsiChild.getProject());
          final PhpType keyType = ((PhpTypedElement)firstPsiChild).getType().global(firstPsiChild.getProject());
          // Undefined or empty types are skipped, so keys with no inferred type are never
          // reported.
          if (!keyType.isUndefined() && !keyType.isEmpty() && !PhpType.intersects(keyType, PRIMITIVE_TYPE_SET)){
              // The parent of the key expression is the ARRAY_KEY or ARRAY_INDEX element that
              // isSplObjectStorage expects.
              if (!isSplObjectStorage(firstPsiChild.getParent())){
                  holder.registerProblem(firstPsiChild, holder.isOnTheFly() ? ERROR + " " + keyType.toStringRelativized("\\") : ERROR);
              }
          }
      }
  }

  private static boolean isSplObjectStorage(@NotNull PsiElement arrayKey) {
    // Goes up one more level to the access expression and takes a PhpReference child of it as the
    // indexed value.
    PhpReference arrayReference = (PhpReference) PhpPsiUtil.getChildByCondition(arrayKey.getParent(), PhpReference.INSTANCEOF);
    if (arrayReference != null){
        final PhpType arrayType = arrayReference.getType();
        // The SplObjectStorage exemption holds only when the indexed type shares nothing with
        // array. $storage[$obj] on an SplObjectStorage passes, but a value typed
        // array|SplObjectStorage is still reported.
        if (!PhpType.intersects(PhpType.ARRAY, arrayType)){
            return SPL.isConvertibleFrom(arrayType, PhpIndex.getInstance(arrayReference.getProject()));
        }
    }

    // With no PhpReference to inspect, no exemption applies and the key is reported.
    return false;
  }
}
