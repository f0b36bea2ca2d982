package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTemplateParameter;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A @template tag (also its -covariant and -contravariant forms): the template name, then after "of" or "as" the types
 * that bound it, as the template tag parser builds it.
 */
public class PhpDocTemplateTag extends PhpDocTagImpl {
  public PhpDocTemplateTag(ASTNode node) {
    super(node);
  }

  public PhpDocTemplateTag(PhpDocTagStub stub, @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
  }

  public @Nullable PhpDocTemplateParameter getTemplateParameter() {
    return PsiTreeUtil.getChildOfType(this, PhpDocTemplateParameter.class);
  }

  /**
   * The bounding types, each as written; none when the tag gives no bound.
   */
  public PhpDocType @NotNull [] getSuperTypeComponents() {
    PhpDocType[] types = PsiTreeUtil.getChildrenOfType(this, PhpDocType.class);
    return types != null ? types : PhpDocType.EMPTY_ARRAY;
  }

  public @NotNull PhpType getSuperType() {
    PhpType type = new PhpType();
    for (PhpDocType component : getSuperTypeComponents()) {
      type.add(component.getType());
    }
    return type;
  }

  public boolean isCovariant() {
    return getName().endsWith("-covariant");
  }

  public boolean isContravariant() {
    return getName().endsWith("-contravariant");
  }
}
