package com.jetbrains.php.lang.documentation.phpdoc.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocExpectedExceptionTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocMixinTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocParamTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocPropertyTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocReturnTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocSeeTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocTagParserRegistry;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocThrowsTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocVarTagParser;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Parses one PhpDoc comment. Every node that PhpDocParsing builds ends up under a single node of
 * the given root type.
 */
public class PhpDocParser implements PsiParser {
    @NotNull
    @Override
    public ASTNode parse(@NotNull final IElementType root, @NotNull final PsiBuilder builder) {
        PhpPsiBuilder phpBuilder = new PhpPsiBuilder(builder);

        // The root marker has to be opened before PhpDocParsing.parse and closed after it, so
        // every node built in between nests inside it.
        PsiBuilder.Marker rootMarker = phpBuilder.mark();

        PhpDocParsing.parse(phpBuilder);

        rootMarker.done(root);
        return phpBuilder.getTreeBuilt();
    }

    static {
        // The plain PhpDocTagParser is registered under a null name rather than under a tag name.
        PhpDocTagParserRegistry.register(null, new PhpDocTagParser());
        PhpDocTagParserRegistry.register("@throws", new PhpDocThrowsTagParser());
        PhpDocTagParserRegistry.register("@mixin", new PhpDocMixinTagParser());
        // Several tag names share one parser class, each with its own instance. For example,
        // @return and @returns both go to PhpDocReturnTagParser, and @param, @name and @global all
        // go to PhpDocParamTagParser.
        PhpDocTagParserRegistry.register("@return", new PhpDocReturnTagParser());
        PhpDocTagParserRegistry.register("@returns", new PhpDocReturnTagParser());
        PhpDocTagParserRegistry.register("@var", new PhpDocVarTagParser());
        PhpDocTagParserRegistry.register("@type", new PhpDocVarTagParser());
        PhpDocTagParserRegistry.register("@param", new PhpDocParamTagParser());
        PhpDocTagParserRegistry.register("@name", new PhpDocParamTagParser());
        PhpDocTagParserRegistry.register("@property", new PhpDocPropertyTagParser());
        PhpDocTagParserRegistry.register("@property-read", new PhpDocPropertyTagParser());
        PhpDocTagParserRegistry.register("@property-write", new PhpDocPropertyTagParser());
        PhpDocTagParserRegistry.register("@global", new PhpDocParamTagParser());
        PhpDocTagParserRegistry.register("@see", new PhpDocSeeTagParser());
        PhpDocTagParserRegistry.register("@uses", new PhpDocSeeTagParser());
        PhpDocTagParserRegistry.register("@used-by", new PhpDocSeeTagParser());
        PhpDocTagParserRegistry.register("@expectedException", new PhpDocExpectedExceptionTagParser());
        PhpDocTagParserRegistry.register("@dataProvider", new PhpDocSeeTagParser());
        PhpDocTagParserRegistry.register("@depends", new PhpDocSeeTagParser());
        PhpDocTagParserRegistry.register("@covers", new PhpDocSeeTagParser());
    }
}
