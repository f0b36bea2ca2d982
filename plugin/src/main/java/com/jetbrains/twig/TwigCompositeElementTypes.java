/*
 * Declares the element types a Twig parser can put in its syntax tree. TAG is the one type that
 * builds a specific PSI class, TwigTagWithFileReference; every other composite type relies on
 * TwigCompositeElementType's own behavior. The statement types stand for whole constructs. The
 * structural tag types stand for their opening, middle and closing tags. TAGS groups the tag-level
 * types so callers can test a node against one set.
 */
package com.jetbrains.twig;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.twig.parser.TwigKeywords;

/**
 * Extending TwigKeywords means any implementer also sees the keyword constants without qualifying
 * them.
 */
public interface TwigCompositeElementTypes extends TwigKeywords {
  /**
   * Overrides createPsiElement so that nodes of this generic tag type get a
   * TwigTagWithFileReference wrapper instead of the default element.
   */
  IElementType TAG = new TwigCompositeElementType("TAG") {
    public PsiElement createPsiElement(ASTNode node) {
      return new TwigTagWithFileReference(node);
    }
  };

  /**
   * The statement types stand for a whole construct, such as an if from its opening tag to endif,
   * and are kept out of TAGS.
   */
  IElementType IF_STATEMENT = new TwigCompositeElementType("IF_STATEMENT");
  IElementType ELSE_STATEMENT = new TwigCompositeElementType("ELSE_STATEMENT");
  IElementType ELSEIF_STATEMENT = new TwigCompositeElementType("ELSEIF_STATEMENT");
  IElementType BLOCK_STATEMENT = new TwigCompositeElementType("BLOCK_STATEMENT");
  IElementType FOR_STATEMENT = new TwigCompositeElementType("FOR_STATEMENT");
  IElementType FILTER_STATEMENT = new TwigCompositeElementType("FILTER_STATEMENT");
  IElementType AUTOESCAPE_STATEMENT = new TwigCompositeElementType("AUTOESCAPE_STATEMENT");
  IElementType MACRO_STATEMENT = new TwigCompositeElementType("MACRO_STATEMENT");
  IElementType SPACELESS_STATEMENT = new TwigCompositeElementType("SPACELESS_STATEMENT");
  IElementType EMBED_STATEMENT = new TwigCompositeElementType("EMBED_STATEMENT");

  /**
   * Each structural tag type is paired with its lowercase keyword string; they come in
   * opening/closing pairs, and else and elseif are middle tags of an if.
   */
  IElementType IF_TAG = new TwigStructuralTag("IF_TAG", "if");
  IElementType ELSE_TAG = new TwigStructuralTag("ELSE_TAG", "else");
  IElementType ELSEIF_TAG = new TwigStructuralTag("ELSEIF_TAG", "elseif");
  IElementType ENDIF_TAG = new TwigStructuralTag("ENDIF_TAG", "endif");
  IElementType BLOCK_TAG = new TwigStructuralTag("BLOCK_TAG", "block");
  IElementType ENDBLOCK_TAG = new TwigStructuralTag("ENDBLOCK_TAG", "endblock");
  IElementType FOR_TAG = new TwigStructuralTag("FOR_TAG", "for");
  IElementType ENDFOR_TAG = new TwigStructuralTag("ENDFOR_TAG", "endfor");
  IElementType FILTER_TAG = new TwigStructuralTag("FILTER_TAG", "filter");
  IElementType ENDFILTER_TAG = new TwigStructuralTag("ENDFILTER_TAG", "endfilter");
  IElementType AUTOESCAPE_TAG = new TwigStructuralTag("AUTOESCAPE_TAG", "autoescape");
  IElementType ENDAUTOESCAPE_TAG = new TwigStructuralTag("ENDAUTOESCAPE_TAG", "endautoescape");
  IElementType MACRO_TAG = new TwigStructuralTag("MACRO_TAG", "macro");
  IElementType ENDMACRO_TAG = new TwigStructuralTag("ENDMACRO_TAG", "endmacro");
  IElementType SPACELESS_TAG = new TwigStructuralTag("SPACELESS_TAG", "spaceless");
  IElementType ENDSPACELESS_TAG = new TwigStructuralTag("ENDSPACELESS_TAG", "endspaceless");
  IElementType EMBED_TAG = new TwigStructuralTag("EMBED_TAG", "embed");
  IElementType ENDEMBED_TAG = new TwigStructuralTag("ENDEMBED_TAG", "endembed");

  /**
   * Holds TAG plus all eighteen structural tag types, but no statement type and not PRINT_BLOCK; a
   * new tag type must be added here to be matched through this set.
   */
  TokenSet TAGS = TokenSet.create(
    TAG, IF_TAG, ELSE_TAG, ENDIF_TAG, BLOCK_TAG, ENDBLOCK_TAG, FOR_TAG, ENDFOR_TAG, FILTER_TAG, ENDFILTER_TAG,
    AUTOESCAPE_TAG, ENDAUTOESCAPE_TAG, MACRO_TAG, ENDMACRO_TAG, SPACELESS_TAG, ENDSPACELESS_TAG, ELSEIF_TAG,
    EMBED_TAG, ENDEMBED_TAG
  );

  IElementType PRINT_BLOCK = new TwigCompositeElementType("PRINT_BLOCK");
}
