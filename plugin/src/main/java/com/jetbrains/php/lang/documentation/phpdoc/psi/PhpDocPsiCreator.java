/*
 * Chooses the PSI class that wraps each PhpDoc AST node or tag stub. createElement(ASTNode) tests
 * the node's element type in a fixed order; for a generic phpDocTag node it looks at the tag name,
 * the text of the node's first child, and picks a tag class by that exact name. Element types it
 * does not list fall back to PhpPsiElementImpl, and unlisted tag names to PhpDocTagImpl. The stub
 * overload handles tag stubs only and makes the same tag choices.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocMethodImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocMethodTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocPropertyImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocRefImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocVarImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocCoversTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocDataProviderImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocDependsImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocExpectedExceptionImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocGroupTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocLinkTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocParamTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocPropertyTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocReturnTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTemplateTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;
import com.jetbrains.php.lang.psi.elements.impl.StringLiteralExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsBaseExtendedWithGenericTypeProvider;

public class PhpDocPsiCreator implements PhpDocElementTypes {

  public static PsiElement createElement(ASTNode node) {
    final IElementType type = node.getElementType();
    if (type == DOC_COMMENT) {
      return new PhpDocCommentImpl(node);
    }
    if (type == phpDocSpecialTag) {
      return new PhpDocMethodTagImpl(node);
    }
    if (type == phpDocTag) {
        // The first child node holds the tag name, for example "@var"; names are compared exactly
        // and case-sensitively, so "@Var" ends at PhpDocTagImpl.
        final ASTNode name = node.getFirstChildNode();
        final String text = name.getText();
      if (text.equals("@link"))
          return new PhpDocLinkTagImpl(node);
      // All three property tag spellings share one class.
      if (text.equals("@property"))
          return new PhpDocPropertyTagImpl(node);
      if (text.equals("@property-write"))
          return new PhpDocPropertyTagImpl(node);
      if (text.equals("@property-read"))
          return new PhpDocPropertyTagImpl(node);
      // @global, @var and @type become param tags, the same class that phpDocParam nodes get, so a
      // comment's param tag list includes them.
      if (text.equals("@global"))
          return new PhpDocParamTagImpl(node);
      if (text.equals("@var"))
          return new PhpDocParamTagImpl(node);
      if (text.equals("@type"))
          return new PhpDocParamTagImpl(node);
      if (text.equals("@group"))
        return new PhpDocGroupTagImpl(node);

      if (text.equals("@expectedException"))
          return new PhpDocExpectedExceptionImpl(node);
      if (text.equals("@dataProvider"))
        return new PhpDocDataProviderImpl(node);
      if (text.equals("@depends"))
        return new PhpDocDependsImpl(node);
      if (text.equals("@covers"))
          return new PhpDocCoversTagImpl(node);
      // Template tag names are tested only after every fixed name, so a fixed name wins even if
      // the template list also contains it.
      if (ArrayUtil.contains(text, PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplateNames()))
          return new PhpDocTemplateTag(node);
        // Any other tag name gets the plain tag class.
        return new PhpDocTagImpl(node);
    }

    // Return, mixin and throws nodes share PhpDocReturnTagImpl, so a @throws tag's types are read
    // the same way as a @return tag's.
    if (type == phpDocReturn) {
        return new PhpDocReturnTagImpl(node);
    }
    if (type == phpDocMixin) {
      return new PhpDocReturnTagImpl(node);
    }
    if (type == phpDocThrows) {
        return new PhpDocReturnTagImpl(node);
    }

    if (type == phpDocParam) {
        return new PhpDocParamTagImpl(node);
    }

    if (type == phpDocType) {
        return new PhpDocTypeImpl(node);
    }

    if (type == phpDocRef) {
        return new PhpDocRefImpl(node);
    }

    if (type == phpDocVariable) {
        return new PhpDocVarImpl(node);
    }

    // Strings inside doc comments reuse the PHP string literal PSI class.
    if (type == phpDocString) {
        return new StringLiteralExpressionImpl(node);
    }

    if (type == phpDocProperty) {
        return new PhpDocPropertyImpl(node);
    }

    if (type == phpDocMethod) {
        return new PhpDocMethodImpl(node);
    }

    // Every element type not tested above becomes a generic PhpPsiElementImpl.
    return new PhpPsiElementImpl(node);
  }

  /**
   * Builds a tag from its stub; picks the same class as createElement(ASTNode) picks for the tag's
   * node, so stub-backed and tree-backed PSI agree.
   */
  public static PhpDocTag createElement(PhpDocTagStub stub) {
    // Dispatch uses the stub's type and, for generic tags, the name stored in the stub instead of
    // node text.
    final IStubElementType type = stub.getStubType();
    if (type == phpDocSpecialTag) {
      return new PhpDocMethodTagImpl(stub);
    }
    if (type == phpDocTag) {
      final String text = stub.getName();
      // Comparing from the literal side means a null stored name makes these tests false instead
      // of throwing.
      if ("@link".equals(text)) return new PhpDocLinkTagImpl(stub, type);
      if ("@property".equals(text) || "@property-write".equals(text) || "@property-read".equals(text)) {
        return new PhpDocPropertyTagImpl(stub, type);
      }
      if ("@global".equals(text) || "@var".equals(text) || "@type".equals(text)) return new PhpDocParamTagImpl(stub, type);
      if ("@group".equals(text)) return new PhpDocGroupTagImpl(stub, type);
      if ("@expectedException".equals(text)) return new PhpDocExpectedExceptionImpl(stub, type);
      if ("@dataProvider".equals(text)) return new PhpDocDataProviderImpl(stub, type);
      if ("@depends".equals(text)) return new PhpDocDependsImpl(stub, type);
      if ("@covers".equals(text)) return new PhpDocCoversTagImpl(stub);
      if (ArrayUtil.contains(text, PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplateNames())) return new PhpDocTemplateTag(stub, type);
      return new PhpDocTagImpl(stub, type);
    }
    // Matches the node path: return, mixin and throws stubs all get PhpDocReturnTagImpl.
    if (type == phpDocReturn || type == phpDocMixin || type == phpDocThrows) {
      return new PhpDocReturnTagImpl(stub, type);
    }
    if (type == phpDocParam) {
      return new PhpDocParamTagImpl(stub, type);
    }
    // Any other stub type falls back to the plain tag class.
    return new PhpDocTagImpl(stub, type);
  }
}
