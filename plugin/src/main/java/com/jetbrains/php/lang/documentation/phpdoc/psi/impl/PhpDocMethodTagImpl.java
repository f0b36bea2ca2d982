package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethodTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocMethodTagImpl extends PhpDocTagImpl implements PhpDocMethodTag {
  public PhpDocMethodTagImpl(ASTNode node) {
    super(node);
  }


  public PhpDocMethodTagImpl(final PhpDocTagStub stub) {
    super(stub, PhpDocStubElementTypes.phpDocSpecialTag);
  }

  @Nullable
  public ASTNode getNameNode() {
    return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
  }

  @Override
  @NotNull
  public PhpType getType() {
    final PhpTypedStub stub = (PhpTypedStub) getGreenStub();
    if (stub != null) {
      PhpType type = stub.getType();
      return type;
    }

    final PhpType type = new PhpType();
    PhpPsiElement child = getFirstPsiChild();

    while (child != null) {
      // Only children of the method-type element type add to the type; other children are skipped.
      if (PhpPsiUtil.isOfType(child, PhpDocElementTypes.phpDocMethodType)) {
        final PsiElement firstChild = child.getFirstChild();
        final String t = child.getText();
        // Primitive names, self, static and $this stay as written; class references become FQNs.
        // The plural branch appends "[]" only to class names, e.g. Foo[] becomes \Ns\Foo[], while
        // int[] stays as is.
        final String currentType = PhpType.isPluralType(t)
          ? (PhpType.isPluralPrimitiveType(t) || t.equals("self") || t.equals("static") || t.equals("$this") ? t : (firstChild instanceof ClassReference ? ((ClassReference)firstChild).getFQN() : t) + "[]")
          : (PhpType.isPrimitiveType(t) || t.equals("self") || t.equals("static") || t.equals("$this") ? t : (firstChild instanceof ClassReference ? ((ClassReference)firstChild).getFQN() : t));

        // Each matching child adds one member, so "A|B" gives a union of two types.
        type.add(currentType);
      }

      child = child.getNextPsiSibling();
    }

    return type;
  }
}
