/*
 * Supplies references for the "::method" form of a PHPDoc covers tag. getReferences needs the
 * value to start with DOC_STATIC, immediately followed by an identifier. It then asks PhpUnitUtil
 * for the default covered class of the enclosing PHP class and has resolveFunctions look the name
 * up in PhpIndex. Each match becomes its own reference, which already holds its target, so
 * resolving never queries the index again. Renaming replaces the identifier token with one parsed
 * from the new name.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocCoversTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocCoversTagImpl extends PhpDocTagImpl implements PhpDocCoversTag {
  public PhpDocCoversTagImpl(ASTNode node) {
    super(node);
  }

  public PhpDocCoversTagImpl(PhpDocTagStub stub) {
    super(stub, PhpDocStubElementTypes.phpDocTag);
  }

  @NotNull
  @Override
  public PsiReference[] getReferences() {
    PhpPsiElement firstChild = getFirstPsiChild();
    if (PhpPsiUtil.isOfType(firstChild, PhpDocElementTypes.phpDocTagValue)) {
      // "::method" form: the method is looked up in the default covered class of the enclosing class
      PsiElement classNameElement = firstChild.getFirstChild();
      if (PhpPsiUtil.isOfType(classNameElement, PhpDocTokenTypes.DOC_STATIC)) {
        // getNextSibling skips nothing, so the identifier must directly follow the "::" token.
        PsiElement functionNameElement = classNameElement.getNextSibling();
        if (PhpPsiUtil.isOfType(functionNameElement, PhpDocTokenTypes.DOC_IDENTIFIER)) {
          // The class name may be null, in which case resolveFunctions searches global functions
          // instead.
          String defaultCoveredClassName = PhpUnitUtil.getDefaultCoveredClassName((PhpClass)PhpPsiUtil.getParentByCondition(this, PhpClass.INSTANCEOF));

          // One reference per match, so several classes sharing an FQN give several targets.
          return resolveFunctions(defaultCoveredClassName, functionNameElement.getText())
            .map(method -> new PhpDocCoversFunctionReference(functionNameElement, method))
            .toArray(PsiReference.class);
        }
      }
    }
    // Any other value shape gets no references from this tag.
    return PsiReference.EMPTY_ARRAY;
  }

  @NotNull
  private StreamEx<? extends Function> resolveFunctions(@Nullable String classFqn, @NotNull String methodName) {
    PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    if (classFqn != null) {
      // findOwnMethodByName finds only methods declared in each class itself, and classes without
      // the method are dropped.
      return StreamEx
        .of(phpIndex.getClassesByFQN(classFqn))
        .map(c -> c.findOwnMethodByName(methodName))
        .nonNull();
    }
    // Without a class name, global functions with that name are used.
    return StreamEx.of(phpIndex.getFunctionsByName(methodName));
  }

  private static class PhpDocCoversFunctionReference extends PsiReferenceBase<PsiElement> {
    /**
     * Fixed when the reference is created, so it does not follow later index changes.
     */
    @NotNull private final Function myResolvedFunction;

    private PhpDocCoversFunctionReference(@NotNull PsiElement identifierElement, @NotNull Function resolvedFunction) {
      super(identifierElement);
      myResolvedFunction = resolvedFunction;
    }

    @Override
    public PsiElement getElement() {
      // Reports the enclosing covers tag rather than the identifier token, so the range must be
      // measured from the tag.
      return PhpPsiUtil.getParentByCondition(myElement, PhpDocCoversTag.class::isInstance);
    }

    @Override
    protected TextRange calculateDefaultRangeInElement() {
      // Adds the identifier's offset in the tag value to the value's offset in the tag; value at 8
      // and identifier at 2 give a range starting at 10. This assumes the value is a direct child
      // of the tag.
      int elementOffset = myElement.getStartOffsetInParent() + myElement.getParent().getStartOffsetInParent();
      return new TextRange(elementOffset, elementOffset + myElement.getTextLength());
    }

    @Nullable
    @Override
    public PsiElement resolve() {
      return myResolvedFunction;
    }

    @Override
    @NotNull
    public String getCanonicalText() {
      return myResolvedFunction.getFQN();
    }

    @Override
    public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
      PsiElement phpDocRef = PhpPsiElementFactory.createPhpDocRef(myElement.getProject(), newElementName);
      PsiElement phpname = PhpPsiUtil.getChildOfType(phpDocRef, PhpDocTokenTypes.DOC_IDENTIFIER);
      // If parsing yields no identifier token, the element is left unchanged and returned.
      return phpname != null ? myElement.replace(phpname) : myElement;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
      // No completion variants are offered.
      return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }
  }
}
