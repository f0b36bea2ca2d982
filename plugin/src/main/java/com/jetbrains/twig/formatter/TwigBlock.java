/*
 * Formatter block for Twig nodes under the template-language formatter. It sets the spacing just
 * inside {% %} and {{ }} delimiters from the Twig code-style options. It indents the body of each
 * paired statement while keeping the statement's opening, closing and branch tags at the
 * statement's own level. New children get a normal indent. Spacing next to blocks of the
 * surrounding language is read-only.
 */
package com.jetbrains.twig.formatter;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.webcore.template.formatter.AbstractTemplateLanguageFormattingModelBuilder;
import com.intellij.webcore.template.formatter.TemplateLanguageBlock;
import com.jetbrains.twig.TwigCompositeElementTypes;
import com.jetbrains.twig.TwigTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TwigBlock extends TemplateLanguageBlock {
  /**
   * Twig custom settings read once at construction; they hold the two delimiter-spacing flags used
   * in getSpacing.
   */
  private final TwigFormatterOptions myOptions;

  protected TwigBlock(AbstractTemplateLanguageFormattingModelBuilder builder,
                      @NotNull ASTNode node,
                      @Nullable Wrap wrap,
                      @Nullable Alignment alignment,
                      CodeStyleSettings settings,
                      Indent indent) {
    super(builder, node, wrap, alignment, settings, indent);
    // This object comes from TwigCodeStyleProvider.createCustomSettings.
    myOptions = settings.getCustomSettings(TwigFormatterOptions.class);
  }

  @Override
  public Spacing getSpacing(Block child1, @NotNull Block child2) {
    // A null result sets no spacing rule for the pair; blocks without an AST node can't be typed,
    // so they get none.
    if (!(child1 instanceof ASTBlock)) {
      return null;
    }

    if (!(child2 instanceof ASTBlock)) {
      return null;
    }

    ASTNode leftNode = ((ASTBlock)child1).getNode();
    ASTNode rightNode = ((ASTBlock)child2).getNode();

    final IElementType leftType = leftNode.getElementType();
    final IElementType rightType = rightNode.getElementType();

    // {% ... %}
    if (leftType == TwigTokenTypes.STATEMENT_BLOCK_START || rightType == TwigTokenTypes.STATEMENT_BLOCK_END) {
      return createSingleSpace(myOptions.SPACES_INSIDE_DELIMITERS);
    }

    // {{ ... }}
    if (leftType == TwigTokenTypes.PRINT_BLOCK_START || rightType == TwigTokenTypes.PRINT_BLOCK_END) {
      // Same rule for the gap after {{ and before }}, from its own option.
      return createSingleSpace(myOptions.SPACES_INSIDE_VARIABLE_DELIMITERS);
    }

    return null;
  }

  /**
   * Minimum and maximum spaces are equal and line breaks are not kept, so true gives exactly one
   * space and false gives none, e.g. {%if with false stays {%if, and with true becomes {% if.
   */
  private static Spacing createSingleSpace(boolean value) {
    int spaces = value ? 1 : 0;
    return Spacing.createSpacing(spaces, spaces, 0, false, 0);
  }

  @Override
  protected Spacing getSpacing(TemplateLanguageBlock adjacentBlock) {
    // The adjacent outer-language block keeps its spacing exactly as written.
    return Spacing.getReadOnlySpacing();
  }

  @NotNull
  @Override
    protected Indent getChildIndent(@NotNull ASTNode childNode) {
        // theType is the statement this block wraps; childType is the child being indented.
        IElementType theType = myNode.getElementType();
        IElementType childType = childNode.getElementType();
        Indent normalIndent;
        // For each paired statement kind, the tags that open, close or branch it are excluded and
        // fall through to the final else, so they line up with the statement. Everything else, the
        // body, moves one level in. For example, in a macro statement MACRO_TAG and ENDMACRO_TAG
        // get no indent, while the content between them gets a normal indent.
        if (theType == TwigCompositeElementTypes.MACRO_STATEMENT && childType != TwigCompositeElementTypes.MACRO_TAG && childType != TwigCompositeElementTypes.ENDMACRO_TAG) {
            normalIndent = Indent.getNormalIndent();
            if (normalIndent != null) return normalIndent;
        }
        else if(theType == TwigCompositeElementTypes.BLOCK_STATEMENT && childType != TwigCompositeElementTypes.BLOCK_TAG && childType != TwigCompositeElementTypes.ENDBLOCK_TAG) {
            normalIndent = Indent.getNormalIndent();
            if (normalIndent != null) return normalIndent;
        }
        else if (theType == TwigCompositeElementTypes.IF_STATEMENT && childType != TwigCompositeElementTypes.IF_TAG && childType != TwigCompositeElementTypes.ELSE_STATEMENT && childType != TwigCompositeElementTypes.ELSE_TAG && childType != TwigCompositeElementTypes.ENDIF_TAG && childType != TwigCompositeElementTypes.ELSEIF_STATEMENT) {
            normalIndent = Indent.getNormalIndent();
            if (normalIndent != null) return normalIndent;
        }
        else if (theType == TwigCompositeElementTypes.ELSE_STATEMENT && childType != TwigCompositeElementTypes.ELSE_TAG && childType != TwigCompositeElementTypes.ENDIF_TAG && childType != TwigCompositeElementTypes.ENDFOR_TAG) {
            normalIndent = Indent.getNormalIndent();
            if (normalIndent != null) return normalIndent;
        }
        else if (theType == TwigCompositeElementTypes.ELSEIF_STATEMENT && childType != TwigCompositeElementTypes.ELSE_TAG && childType != TwigCompositeElementTypes.ELSE_STATEMENT && childType != TwigCompositeElementTypes.ENDIF_TAG && childType != TwigCompositeElementTypes.ELSEIF_STATEMENT && childType != TwigCompositeElementTypes.ELSEIF_TAG) {
            normalIndent = Indent.getNormalIndent();
            if (normalIndent != null) return normalIndent;
        }
        else if (theType == TwigCompositeElementTypes.FOR_STATEMENT && childType != TwigCompositeElementTypes.FOR_TAG && childType != TwigCompositeElementTypes.ENDFOR_TAG && childType != TwigCompositeElementTypes.ELSE_STATEMENT) {
            normalIndent = Indent.getNormalIndent();
            if (normalIndent != null) return normalIndent;
        } else if (theType == TwigCompositeElementTypes.SPACELESS_STATEMENT && childType != TwigCompositeElementTypes.SPACELESS_TAG && childType != TwigCompositeElementTypes.ENDSPACELESS_TAG) {
            normalIndent = Indent.getNormalIndent();
            if (normalIndent != null) { return normalIndent; }
        } else if (theType == TwigCompositeElementTypes.EMBED_STATEMENT && childType != TwigCompositeElementTypes.EMBED_TAG && childType != TwigCompositeElementTypes.ENDEMBED_TAG) {
                normalIndent = Indent.getNormalIndent();
                if (normalIndent != null) { return normalIndent; }
        }else {
            Indent noneIndent = Indent.getNoneIndent();
            if (noneIndent != null) { return noneIndent; }
        }

        // Reached only if the Indent factory returned null.
        throw new IllegalStateException("@NotNull method com/jetbrains/twig/formatter/TwigBlock.getChildIndent must not return null");
    }

    @NotNull
    @Override
    public ChildAttributes getChildAttributes(int newChildIndex) {
        // A normal indent for a new child, whatever its index or the parent's type, and no
        // alignment, so a new line typed inside any Twig block starts one level in.
        ChildAttributes attr = new ChildAttributes(Indent.getNormalIndent(), null);

        if (attr == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/twig/formatter/TwigBlock.getChildAttributes must not return null");
        }

        return attr;
    }
}
