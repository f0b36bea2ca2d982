/*
 * Builds the syntax tree for one PhpDoc comment and fills a shared table that maps tag names to
 * tag parser instances. parse wraps the incoming PsiBuilder in a PhpPsiBuilder, opens a root
 * marker, hands the token stream to PhpDocParsing.parse, closes the marker with the requested root
 * type and returns the finished tree. The static block runs once, when the class is initialized.
 * That happens before any instance exists to call parse on. The table lives behind the static
 * PhpDocTagParserRegistry.register call, so every PhpDocParser shares it.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocExpectedExceptionTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocNoInspectionTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocTemplateTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocUseTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpExpectedExceptionCodeTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpUnitCoversTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.phpstan.*;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.psalm.*;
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
    /**
     * Everything PhpDocParsing consumes goes through the wrapper, so the returned node is the one
     * from the wrapper's getTreeBuilt and not a separate tree.
     */
    @NotNull
    @Override
    public ASTNode parse(@NotNull final IElementType root, @NotNull final PsiBuilder builder) {
        // The wrapper is built from the project of the incoming builder and the builder itself, so
        // the caller's builder is never read directly below.
        PhpPsiBuilder phpBuilder = new PhpPsiBuilder(builder.getProject(), builder);

        // The root marker has to be opened before PhpDocParsing.parse and closed after it, so
        // every node built in between nests inside it.
        PsiBuilder.Marker rootMarker = phpBuilder.mark();

        // The root marker from the line above must still be open while PhpDocParsing runs, and
        // each marker it opens must be closed before this call returns. PsiBuilder expects inner
        // markers to be finished before an outer one is done.
        PhpDocParsing.parse(phpBuilder);

        // Closing with the caller's root type gives the top node whatever element type the caller
        // asked for. This parser fixes no root type of its own.
        rootMarker.done(root);
        // getTreeBuilt is asked for only after the root marker is done, so the result has a single
        // top node of type root.
        return phpBuilder.getTreeBuilt();
    }

    static {
        // The plain PhpDocTagParser is registered under a null name rather than under a tag name.
        PhpDocTagParserRegistry.register(null, new PhpDocTagParser());
        // Each alias is a separate register call. A new spelling of a tag needs its own line here,
        // even when it reuses an existing parser class.
        PhpDocTagParserRegistry.register("@throws", new PhpDocThrowsTagParser());
        PhpDocTagParserRegistry.register("@mixin", new PhpDocMixinTagParser());
        // Several tag names share one parser class, each with its own instance. For example,
        // @return and @returns both go to PhpDocReturnTagParser, and @param, @name and @global all
        // go to PhpDocParamTagParser.
        PhpDocTagParserRegistry.register("@return", new PhpDocReturnTagParser());
        PhpDocTagParserRegistry.register("@returns", new PhpDocReturnTagParser());
        PhpDocTagParserRegistry.register("@var", new PhpDocVarTagParser());
        // @type is routed to the same parser class as @var, so both spellings are handled alike.
        PhpDocTagParserRegistry.register("@type", new PhpDocVarTagParser());
        PhpDocTagParserRegistry.register("@param", new PhpDocParamTagParser());
        PhpDocTagParserRegistry.register("@name", new PhpDocParamTagParser());
        PhpDocTagParserRegistry.register("@property", new PhpDocPropertyTagParser());
        // @property, @property-read and @property-write all share PhpDocPropertyTagParser.
        PhpDocTagParserRegistry.register("@property-read", new PhpDocPropertyTagParser());
        PhpDocTagParserRegistry.register("@property-write", new PhpDocPropertyTagParser());
        PhpDocTagParserRegistry.register("@global", new PhpDocParamTagParser());
        PhpDocTagParserRegistry.register("@see", new PhpDocSeeTagParser());
        // @uses and @used-by both go to the @see parser, as do @dataProvider and @depends further
        // down.
        PhpDocTagParserRegistry.register("@uses", new PhpDocSeeTagParser());
        PhpDocTagParserRegistry.register("@used-by", new PhpDocSeeTagParser());
        // @expectedException has its own parser class. @expectedExceptionCode, registered below,
        // uses a different one.
        PhpDocTagParserRegistry.register("@expectedException", new PhpDocExpectedExceptionTagParser());
        PhpDocTagParserRegistry.register("@dataProvider", new PhpDocSeeTagParser());
        PhpDocTagParserRegistry.register("@depends", new PhpDocSeeTagParser());
        PhpDocTagParserRegistry.register("@covers", new PhpUnitCoversTagParser());
        // The tags of PHPUnit, generics and the static analysers, whose parsers nothing else registers.
        PhpDocTagParserRegistry.register("@expectedExceptionCode", new PhpExpectedExceptionCodeTagParser());
        PhpDocTagParserRegistry.register("@noinspection", new PhpDocNoInspectionTagParser());
        // @use differs from @uses by one letter, yet the two names map to different parser
        // classes. Renaming either one changes which parser handles it.
        PhpDocTagParserRegistry.register("@use", new PhpDocUseTagParser());
        PhpDocTagParserRegistry.register("@template", new PhpDocTemplateTagParser());
        PhpDocTagParserRegistry.register("@template-covariant", new PhpDocTemplateTagParser());
        // These four names have no psalm prefix but still go to PsalmExtendsTagParser, the same
        // class used for @psalm-extends and @psalm-implements.
        PhpDocTagParserRegistry.register("@extends", new PsalmExtendsTagParser());
        PhpDocTagParserRegistry.register("@implements", new PsalmExtendsTagParser());
        PhpDocTagParserRegistry.register("@template-extends", new PsalmExtendsTagParser());
        PhpDocTagParserRegistry.register("@template-implements", new PsalmExtendsTagParser());
        // Each psalm-prefixed tag gets a Psalm-specific parser class, not the plain PhpDoc class
        // for the same tag, so @psalm-param and @param take different paths.
        PhpDocTagParserRegistry.register("@psalm-param", new PsalmParamDocParser());
        PhpDocTagParserRegistry.register("@psalm-return", new PsalmDocReturnTagParser());
        PhpDocTagParserRegistry.register("@psalm-var", new PsalmDocVarTagParser());
        PhpDocTagParserRegistry.register("@psalm-property", new PsalmDocPropertyTagParser());
        PhpDocTagParserRegistry.register("@psalm-property-read", new PsalmDocPropertyTagParser());
        PhpDocTagParserRegistry.register("@psalm-property-write", new PsalmDocPropertyTagParser());
        PhpDocTagParserRegistry.register("@psalm-throws", new PsalmDocThrowsParser());
        PhpDocTagParserRegistry.register("@psalm-template", new PsalmDocTemplateParser());
        PhpDocTagParserRegistry.register("@psalm-extends", new PsalmExtendsTagParser());
        PhpDocTagParserRegistry.register("@psalm-implements", new PsalmExtendsTagParser());
        PhpDocTagParserRegistry.register("@psalm-type", new PsalmDocTypeTagParser());
        PhpDocTagParserRegistry.register("@psalm-import-type", new PsalmDocImportTypeTagParser());
        PhpDocTagParserRegistry.register("@psalm-assert", new PsalmDocAssertTagParser());
        // The two conditional assert variants reuse the parser for plain @psalm-assert.
        PhpDocTagParserRegistry.register("@psalm-assert-if-true", new PsalmDocAssertTagParser());
        PhpDocTagParserRegistry.register("@psalm-assert-if-false", new PsalmDocAssertTagParser());
        // @psalm-trace has no phpstan-prefixed counterpart in this table.
        PhpDocTagParserRegistry.register("@psalm-trace", new PsalmDocTraceTagParser());
        // The phpstan group mirrors the psalm group name for name, except for trace, but uses its
        // own PhpStan parser classes throughout. This includes extends and implements, which do
        // not reuse PsalmExtendsTagParser.
        PhpDocTagParserRegistry.register("@phpstan-param", new PhpStanDocParamTagParser());
        PhpDocTagParserRegistry.register("@phpstan-return", new PhpStanDocReturnTagParser());
        PhpDocTagParserRegistry.register("@phpstan-var", new PhpStanDocVarTagParser());
        PhpDocTagParserRegistry.register("@phpstan-property", new PhpStanDocPropertyTagParser());
        PhpDocTagParserRegistry.register("@phpstan-property-read", new PhpStanDocPropertyTagParser());
        PhpDocTagParserRegistry.register("@phpstan-property-write", new PhpStanDocPropertyTagParser());
        PhpDocTagParserRegistry.register("@phpstan-throws", new PhpStanDocThrowsParser());
        PhpDocTagParserRegistry.register("@phpstan-template", new PhpStanDocTemplateParser());
        PhpDocTagParserRegistry.register("@phpstan-extends", new PhpStanExtendsTagParser());
        PhpDocTagParserRegistry.register("@phpstan-implements", new PhpStanExtendsTagParser());
        PhpDocTagParserRegistry.register("@phpstan-type", new PhpStanDocTypeTagParser());
        PhpDocTagParserRegistry.register("@phpstan-import-type", new PhpStanDocImportTypeTagParser());
        // As in the psalm group, the plain assert parser also serves the if-true and if-false
        // forms.
        PhpDocTagParserRegistry.register("@phpstan-assert", new PhpStanDocAssertTagParser());
        PhpDocTagParserRegistry.register("@phpstan-assert-if-true", new PhpStanDocAssertTagParser());
        PhpDocTagParserRegistry.register("@phpstan-assert-if-false", new PhpStanDocAssertTagParser());
    }
}
