/*
 * Makes a PHPDoc method tag a lazily parsed node: parse wraps the raw text in a
 * LazyParseableElement, and when its children are needed, parseContents lexes that text as a PHP
 * code fragment and runs the method signature tag parser on it. Stubs are handled by
 * PhpDocTagElementType.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.lang.PsiParser;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LazyParseableElement;
import com.intellij.psi.tree.ICustomParsingType;
import com.intellij.psi.tree.ILazyParseableElementTypeBase;
import com.intellij.util.CharTable;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocMethodSignatureTagParser;
import com.jetbrains.php.lang.lexer.PhpCodeFragmentLexer;

import org.jetbrains.annotations.NotNull;

public class PhpDocMethodTagElementType extends PhpDocTagElementType implements ICustomParsingType, ILazyParseableElementTypeBase {
  public PhpDocMethodTagElementType(@NotNull final String debugName) {
    super(debugName);
  }

  @Override
  public ASTNode parseContents(@NotNull final ASTNode chameleon) {
    PsiBuilderFactory factory = PsiBuilderFactory.getInstance();
    // The project comes from the parent's PSI, so the chameleon must already sit inside a tree.
    PsiElement parentElement = chameleon.getTreeParent().getPsi();
    PsiBuilder builder = factory.createBuilder(parentElement.getProject(), chameleon, new PhpCodeFragmentLexer(), getLanguage(), chameleon.getText());
    PsiParser parser = new PhpDocMethodSignatureTagParser();
    // The parser builds a root node of this type, and only that root's first child is handed back
    // as the content.
    return parser.parse(this, builder).getFirstChildNode();
  }

  @Override
  public @NotNull ASTNode parse(@NotNull final CharSequence text, @NotNull final CharTable table) {
    return new LazyParseableElement(this, text);
  }
}
