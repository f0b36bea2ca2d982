/*
 * Group tag whose name is the text of its first PSI child, not a tag-name token, and "" when there
 * is no such child or its text is null. It can be built from an AST node or from a stub plus
 * element type, and both constructors pass straight to the superclass.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.psi.stubs.IStubElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocGroupTag;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.NotNull;

public class PhpDocGroupTagImpl extends PhpDocTagImpl implements PhpDocGroupTag {

  public PhpDocGroupTagImpl(ASTNode astNode) {
    super(astNode);
  }

  public PhpDocGroupTagImpl(PhpDocTagStub stub, @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @Nullable
  public String getName() {
    PhpPsiElement first = this.getFirstPsiChild();
    if (first == null) {
      return "";
    }
    else {
      String text = first.getText();
      return text != null ? text : "";
    }
  }
}
