/*
 * Holds the Twig tag names as string constants: for each block tag, its opening name paired with
 * its closing name, plus the else and elseif branch names.
 */
package com.jetbrains.twig.parser;

public interface TwigKeywords {
    String KW_IF = "if";
    String KW_ELSE = "else";
    String KW_ELSEIF = "elseif";
    String KW_ENDIF = "endif";
    String KW_BLOCK = "block";
    String KW_ENDBLOCK = "endblock";
    String KW_FOR = "for";
    String KW_ENDFOR = "endfor";
    String KW_FILTER = "filter";
    String KW_ENDFILTER = "endfilter";
    String KW_AUTOESCAPE = "autoescape";
    String KW_ENDAUTOESCAPE = "endautoescape";
    String KW_MACRO = "macro";
    String KW_ENDMACRO = "endmacro";
    String KW_SPACELESS = "spaceless";
    String KW_ENDSPACELESS = "endspaceless";
    String KW_EMBED = "embed";
    String KW_ENDEMBED = "endembed";

}
