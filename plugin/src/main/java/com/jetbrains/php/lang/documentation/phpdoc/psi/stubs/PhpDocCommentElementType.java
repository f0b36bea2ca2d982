/*
 * Defines the element type for PhpDoc comments, which is both a stub type and a lazily parsed one.
 * When the enclosing PHP file is parsed, parse only wraps the comment text in a
 * LazyParseableElement; the comment's own tokens and tags are built later by parseContents, when
 * the contents are first needed. The stub for a comment stores no fields of its own, so writing
 * and reading it are both empty, and a comment rebuilt from the index carries nothing beyond its
 * place in the stub tree.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.lang.PsiParser;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LazyParseableElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.tree.ICustomParsingType;
import com.intellij.psi.tree.ILazyParseableElementTypeBase;
import com.intellij.util.CharTable;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocLexer;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocParser;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.psi.stubs.PhpStubElementType;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpDocCommentElementType extends PhpStubElementType<PhpDocCommentStub, PhpDocComment> implements ICustomParsingType, ILazyParseableElementTypeBase {
    public PhpDocCommentElementType(@NotNull String debugName) {
        super(debugName);
    }

    @Override
    public PhpDocComment createPsi(@NotNull PhpDocCommentStub stub) {
        return new PhpDocCommentImpl(stub);
    }

    @Override
    @NotNull
    public PhpDocCommentStub createStub(@NotNull PhpDocComment psi, StubElement parentStub) {
        // Nothing is taken from the PSI, which matches serialize writing nothing.
        return new PhpDocCommentStubImpl(parentStub, this);
    }

    /**
     * Must stay in step with deserialize: anything written here would have to be read back there
     * in the same order.
     */
    @Override
    public void serialize(@NotNull PhpDocCommentStub stub, @NotNull StubOutputStream dataStream) throws IOException {
        // Doc comment stubs carry no data of their own
    }

    @Override
    @NotNull
    public PhpDocCommentStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
        return new PhpDocCommentStubImpl(parentStub, this);
    }

    @Override
    public ASTNode parseContents(@NotNull ASTNode chameleon) {
        final PsiBuilderFactory factory = PsiBuilderFactory.getInstance();
        // The project is found through the chameleon's parent, which already belongs to a parsed
        // tree.
        final PsiElement parentElement = chameleon.getTreeParent().getPsi();
        // The builder lexes only this comment's text with PhpDocLexer, in this element type's
        // language.
        final PsiBuilder builder = factory.createBuilder(parentElement.getProject(), chameleon, new PhpDocLexer(), getLanguage(), chameleon.getText());
        final PsiParser parser = new PhpDocParser();

        // The parser builds a root of this element type around the comment, and its first child
        // node is returned as the content placed under the chameleon.
        return parser.parse(this, builder).getFirstChildNode();
    }

    @NotNull
    @Override
    public ASTNode parse(@NotNull CharSequence text, @NotNull CharTable table) {
        // No lexing happens here; the raw text is kept until parseContents expands it on demand.
        return new LazyParseableElement(this, text);
    }
}
