/*
 * Base PSI element for a PHPDoc tag. It exposes the tag name, the union of the types written in
 * the tag, and the tag value via PhpDocUtil. processDeclarations lets a tag act as a declaration
 * that ends a scope walk. For variables this applies to @global, @var and @property-prefixed tags;
 * for methods it applies to @method tags. In each case the name written in the tag must match the
 * place being resolved.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocPsiElementImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpDocTagImpl extends PhpDocPsiElementImpl implements PhpDocTag {
  /**
   * Event sent to the processor when a tag matches. It is a separate instance from PhpDocVarImpl's
   * event, so a processor must recognise each one on its own.
   */
  public static final PsiScopeProcessor.Event PHP_DOC_RESOLVE =new PsiScopeProcessor.Event() {};

  public PhpDocTagImpl(ASTNode astNode) {
    super(astNode);
  }

  public String getName() {
    PsiElement child = getFirstChild();

    // The name is present only when the first child is a DOC_TAG_NAME token; otherwise, or with no
    // children, it is "".
    return child != null && child.getNode().getElementType() == PhpDocTokenTypes.DOC_TAG_NAME ? child.getText() : "";
  }

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
    if (processor == null) {
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/lang/documentation/phpdoc/psi/impl/tags/PhpDocTagImpl.processDeclarations must not be null");
    } else if (state == null) {
      throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/lang/documentation/phpdoc/psi/impl/tags/PhpDocTagImpl.processDeclarations must not be null");
    } else if (place == null) {
      throw new IllegalArgumentException("Argument 3 for @NotNull parameter of com/jetbrains/php/lang/documentation/phpdoc/psi/impl/tags/PhpDocTagImpl.processDeclarations must not be null");
    } else {
      // attr is the first child's text, such as "@var". It must match exactly, except that
      // "@property" is a prefix test, so tags like "@property-read" also count.
      String attr = this.getFirstChild().getText();
      PsiElement var = this.findChildByType(PhpDocElementTypes.phpDocVariable);
      if(var != null) {
        String s = var.getText();
        if(place instanceof Variable) {
          // The leading '$' of the variable text is stripped before comparing with Variable.getName,
          // as PhpDocVarImpl does.
          String name = s.startsWith("$") ? s.substring(1) : s;
          if(name.equals(((Variable)place).getName())) {
            if("@global".equals(attr) || "@var".equals(attr) || attr.startsWith("@property")) {
              processor.handleEvent(PHP_DOC_RESOLVE, this);
              // Returning false stops the scope walk after the processor has been told of the
              // match through the event.
              return false;
            }
          }
        } else if(place instanceof Method) {
          // Method names are compared with the full variable text, with nothing stripped.
          if(s.equals(((Method)place).getName())) {
            if("@method".equals(attr)) {
              processor.handleEvent(PHP_DOC_RESOLVE, this);
              return false;
            }
          }
        }
      }

      return super.processDeclarations(processor, state, lastParent, place);
    }
  }

  @NotNull
  public PhpType getType() {
    PhpType v = new PhpType();
    PhpPsiElement child = this.getFirstPsiChild();
    // Walks the PSI children in order and adds the type of each PhpDocType child. With none, an
    // empty PhpType is returned.
    while(child != null) {
      if(child instanceof PhpDocType) {
        v.add(((PhpDocType)child).getType());
      }
      child = child.getNextPsiSibling();
    }

    if (v == null) {
      throw new IllegalStateException(
        "@NotNull method com/jetbrains/php/lang/documentation/phpdoc/psi/impl/tags/PhpDocTagImpl.getType must not return null");
    }
    return v;
  }

  public String getTagValue() {
    return PhpDocUtil.getTagValue(this);
  }
}
