/*
 * Implements the PHPDoc @method tag and works out the type it declares. getType returns the stored
 * type when a green stub exists. Otherwise it walks the tag's direct PSI children and adds each
 * method-type child to a new PhpType. Class references become FQNs, and self, static and $this are
 * mapped to the class found for the tag's PhpDocMethod child.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethodTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocMethodTagImpl extends PhpDocTagImpl implements PhpDocMethodTag {
  public PhpDocMethodTagImpl(ASTNode node) {
    super(node);
  }


  /**
   * Stub-backed instances are always created with the phpDocSpecialTag element type, whatever tag
   * the stub came from.
   */
  public PhpDocMethodTagImpl(final PhpDocTagStub stub) {
    super(stub, PhpDocStubElementTypes.phpDocSpecialTag);
  }

  @Nullable
  public ASTNode getNameNode() {
    // Returns the first IDENTIFIER token directly under the tag's node, or null when the tag has
    // none.
    return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
  }

  @Override
  @NotNull
  public PhpType getType() {
    // When a stub exists, the type stored in it is returned as is, and the child walk below is
    // skipped.
    final PhpTypedStub stub = (PhpTypedStub) getGreenStub();
    if (stub != null) {
      return stub.getType();
    }

    final PhpType type = new PhpType();
    final PhpDocMethod method = PsiTreeUtil.getChildOfType(this, PhpDocMethod.class);
    // Without a PhpDocMethod child, holder stays null, so self, static and $this are added to the
    // type as their literal text.
    final PhpClass holder = method != null ? PhpDocMethodImpl.getContainingClass(method) : null;
    PhpPsiElement child = getFirstPsiChild();

    while (child != null) {
      if (PhpPsiUtil.isOfType(child, PhpDocElementTypes.phpDocMethodType)) {
        final PsiElement firstChild = child.getFirstChild();
        final String t = child.getText();
        // Primitive names stay as written; class references become FQNs; self, static and $this are the
        // class the tag documents, as for a declared return type (static and $this: the class it is called on).
        // The plural branch appends "[]" only to class names, e.g. Foo[] becomes \Ns\Foo[], while
        // int[] stays as is.
        final String currentType = PhpType.isPluralType(t)
          ? (PhpType.isPluralPrimitiveType(t) || t.equals("self") || t.equals("static") || t.equals("$this") ? t : (firstChild instanceof ClassReference ? ((ClassReference)firstChild).getFQN() : t) + "[]")
          : (PhpType.isPrimitiveType(t) || t.equals("self") || t.equals("static") || t.equals("$this") ? t : (firstChild instanceof ClassReference ? ((ClassReference)firstChild).getFQN() : t));

        // With a holder, self in a class becomes its FQN, e.g. self in \A\B gives \A\B. Self in a
        // trait, static and $this all get the POLYMORPHIC_CLASS signature of the holder's FQN
        // instead.
        type.add(holder == null || !(t.equals("self") || t.equals("static") || t.equals("$this")) ? currentType
                 : t.equals("self") && !holder.isTrait() ? holder.getFQN() : PhpTypeSignatureKey.POLYMORPHIC_CLASS.sign(holder.getFQN()));
      }

      // Children that are not phpDocMethodType are skipped, so only type nodes contribute to the
      // result.
      child = child.getNextPsiSibling();
    }

    // An empty PhpType is returned when no type child was found.
    return type;
  }
}
