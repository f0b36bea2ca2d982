/*
 * Maps PhpDoc tag names to the parsers that handle them, and builds the PSI tree for a doc
 * comment. The static initializer fills the shared PhpDocTagParserRegistry when the class is first
 * initialized, so the registry is ready before parse runs. parse wraps the platform builder and
 * opens a root marker. It then lets PhpDocParsing consume the tokens and closes the marker with
 * the given root type.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocParamTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocPropertyTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocReturnTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocSeeTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocTagParserRegistry;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocVarTagParser;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

import org.jetbrains.annotations.NotNull;

public class PhpDocParser implements PsiParser {
    static {
        // The null key sets the fallback parser, used for any tag name that has no entry below.
        PhpDocTagParserRegistry.register(null, new PhpDocTagParser());
        // @throws reuses the return-tag parser, so its contents are read as a type list just like
        // @return.
        PhpDocTagParserRegistry.register("@throws", new PhpDocReturnTagParser());
        PhpDocTagParserRegistry.register("@return", new PhpDocReturnTagParser());
        PhpDocTagParserRegistry.register("@returns", new PhpDocReturnTagParser());

        PhpDocTagParserRegistry.register("@var", new PhpDocVarTagParser());

        // Keys are exact token text, so each alias such as @name or @global needs its own entry
        // even when it shares the param parser.
        PhpDocTagParserRegistry.register("@param", new PhpDocParamTagParser());
        PhpDocTagParserRegistry.register("@name", new PhpDocParamTagParser());

        PhpDocTagParserRegistry.register("@property", new PhpDocPropertyTagParser());
        PhpDocTagParserRegistry.register("@property-read", new PhpDocPropertyTagParser());
        PhpDocTagParserRegistry.register("@property-write", new PhpDocPropertyTagParser());

        PhpDocTagParserRegistry.register("@global", new PhpDocParamTagParser());
        PhpDocTagParserRegistry.register("@see", new PhpDocSeeTagParser());
    }

    @Override
    @NotNull
    public ASTNode parse(IElementType root, PsiBuilder builder) {
        final PhpPsiBuilder phpBuilder = new PhpPsiBuilder(builder);

        // The root marker opens before any token is consumed and closes after PhpDocParsing
        // returns, so the root node spans the whole input.
        final PsiBuilder.Marker rootMarker = phpBuilder.mark();

        PhpDocParsing.parse(phpBuilder);

        rootMarker.done(root);

        final ASTNode treeBuilt = phpBuilder.getTreeBuilt();

        return treeBuilt;
    }
}
