package com.jetbrains.php.lang.parser.parsing.functions;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.Attributes;
import com.jetbrains.php.lang.parser.parsing.StatementList;
import com.jetbrains.php.lang.parser.parsing.TypeDeclaration;

public class Function {

    public static IElementType parse(PhpPsiBuilder builder) {
        PsiBuilder.Marker function = builder.mark();
        // the attributes of a function or closure are its first children
        Attributes.parseAttributesList(builder);
        /* static function ... */
        builder.compareAndEat(PhpTokenTypes.kwSTATIC);
        if (!builder.compare(PhpTokenTypes.kwFUNCTION)) {
            function.rollbackTo();
            return PhpElementTypes.EMPTY_INPUT;
        }
        builder.advanceLexer(); //eat function keyword

        IsReference.parse(builder);

        // The name is optional, so this one path handles both named functions and closures.
        builder.compareAndEat(PhpTokenTypes.IDENTIFIER);
        if (builder.compareAndEat(PhpTokenTypes.chLPAREN)) {
            ParameterList.parse(builder, true);
            builder.match(PhpTokenTypes.chRPAREN);
        } else {
            // This only raises the missing-parenthesis error; no parameter list is parsed.
            builder.match(PhpTokenTypes.chLPAREN);
        }

        // use ($foo)
        PsiBuilder.Marker use = builder.mark();
        if (builder.compareAndEat(PhpTokenTypes.kwUSE)) {
            builder.match(PhpTokenTypes.chLPAREN);
            PsiBuilder.Marker var = builder.mark();
            // Each use entry can be captured by reference; each one becomes its own VARIABLE node.
            builder.compareAndEat(PhpTokenTypes.opBIT_AND);
            builder.match(PhpTokenTypes.VARIABLE);
            var.done(PhpStubElementTypes.VARIABLE);
            // a comma may follow the last variable
            while(builder.compareAndEat(PhpTokenTypes.opCOMMA) && !builder.compare(PhpTokenTypes.chRPAREN)) {
                var = builder.mark();
                builder.compareAndEat(PhpTokenTypes.opBIT_AND);
                builder.match(PhpTokenTypes.VARIABLE);
                var.done(PhpStubElementTypes.VARIABLE);
            }
            builder.match(PhpTokenTypes.chRPAREN);
            use.done(PhpElementTypes.USE_LIST);
        } else {
            use.drop();
        }

        // The return type comes after the use list, as in function() use ($x): int.
        parseReturnType(builder);

        if (builder.compare(PhpTokenTypes.chLBRACE)) {
            StatementList.parse(builder, TokenSet.EMPTY); /* function body */
        } else {
            // A body-less function still gets a FUNCTION node; the match call just records the
            // missing brace.
            builder.match(PhpTokenTypes.chLBRACE); //add error
        }

        function.done(PhpStubElementTypes.FUNCTION);
        return PhpStubElementTypes.FUNCTION;
    }

    public static void parseReturnType(PhpPsiBuilder builder) {
        if (builder.compareAndEat(PhpTokenTypes.opCOLON)) {
            // The type after the colon is the function's RETURN_TYPE, as its PSI reads it: "?T",
            // unions, intersections and (A&B)|C groups.
            if (TypeDeclaration.parseType(builder, PhpElementTypes.RETURN_TYPE) == PhpElementTypes.EMPTY_INPUT) {
                builder.error("return type expected");
            }
        }
    }

    /**
     * A type as a return type is written, without the colon before it: "?" and "|" joined simple
     * types. Nothing is closed here; RETURN_TYPE is answered for the caller's marker, or EMPTY_INPUT.
     */
    public static IElementType parseReturnTypeElement(PhpPsiBuilder builder) {
        boolean nullable = builder.compareAndEat(PhpTokenTypes.opQUEST);
        int types = com.jetbrains.php.lang.parser.ListParsingHelper.parseDelimitedExpressionWithLeadExpr(
            builder, com.jetbrains.php.lang.parser.parsing.TypeDeclaration.parseSimpleType(builder), b -> {
                b.compareAndEat(PhpTokenTypes.opQUEST);
                return com.jetbrains.php.lang.parser.parsing.TypeDeclaration.parseSimpleType(b);
            }, PhpTokenTypes.opBIT_OR, false, false);
        return types > 0 || nullable ? PhpElementTypes.RETURN_TYPE : PhpElementTypes.EMPTY_INPUT;
    }
}
