/*
 * Decides, token by token on the editor highlighter, which tokens act as opening and closing
 * braces in Smarty templates and which of them pair up. Each query first consults the
 * PairedBraceMatcher registered for the token's language. Tokens of another language with its own
 * file type are then handed to the BraceMatcher extension registered under that file type's name.
 * Only after that do the Smarty rules apply: the PAIRS table, SHARP tokens judged by their
 * neighbours, and tag starts matched with TAG_END. The Smarty checks that peek at neighbouring
 * tokens move the shared iterator and restore its position before returning.
 */
package com.jetbrains.smarty.edit;

import com.intellij.codeInsight.highlighting.BraceMatcher;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.lang.BracePair;
import com.intellij.lang.LanguageBraceMatching;
import com.intellij.lang.PairedBraceMatcher;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeExtensionPoint;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.smarty.SmartyCompletionContributor;
import com.jetbrains.smarty.SmartyFileType;
import com.jetbrains.smarty.SmartyLanguage;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @noinspection ALL
 */
public class SmartyTagsMatcher implements BraceMatcher
{

    /**
     * SHARP appears on both sides of its pair. Which SHARP opens and which closes is therefore
     * settled by the neighbour checks in isLBraceToken and isRBraceToken, not by this table.
     */
    private static final BracePair[] PAIRS =
            new BracePair[]{
                    new BracePair(SmartyTokenTypes.L_BRACKET, SmartyTokenTypes.R_BRACKET, false),
                    new BracePair(SmartyTokenTypes.L_PAR, SmartyTokenTypes.R_PAR, false),
                    new BracePair(SmartyTokenTypes.SHARP, SmartyTokenTypes.SHARP, false),
            };

    /**
     * Braces are grouped by their language's hash code, so tokens of different languages fall into
     * different groups whenever those hash codes differ.
     */
    public int getBraceTokenGroupId(IElementType tokenType)
    {
        return tokenType.getLanguage().hashCode();
    }

    public boolean isLBraceToken(HighlighterIterator iterator, CharSequence fileText, FileType fileType)
    {
        IElementType tokenType = iterator.getTokenType();

        // Any language with a registered PairedBraceMatcher, Smarty included, is answered first
        // from that matcher's pairs. A miss falls through to the checks below.
        PairedBraceMatcher matcher = LanguageBraceMatching.INSTANCE.forLanguage(tokenType.getLanguage());
        if (matcher != null)
        {
            for (BracePair pair : matcher.getPairs())
            {
                if (pair.getLeftBraceType() == tokenType)
                    return true;
            }
        }

        // For a token of another language, the first BraceMatcher extension whose file type name
        // equals the token's file type name decides alone, and XML file types are passed on as
        // HTML. With no such extension, the Smarty rules below still apply.
        if (!tokenType.getLanguage().equals(SmartyLanguage.INSTANCE))
        {
            FileType tokenFileType = iterator.getTokenType().getLanguage().getAssociatedFileType();
            if (tokenFileType != null && tokenFileType != SmartyFileType.INSTANCE)
            {
                FileTypeExtensionPoint<BraceMatcher>[] extensions = Extensions.getExtensions(BraceMatcher.EP_NAME);

                for (FileTypeExtensionPoint<BraceMatcher> ext : extensions)
                {
                    if (ext.filetype != null && ext.filetype.equals(tokenFileType.getName()))
                    {
                        return ext.getInstance().isLBraceToken(iterator, fileText,
                                (tokenFileType instanceof XmlFileType) ? StdFileTypes.HTML : tokenFileType);
                    }
                }
            }
        }

        // A SHARP opens a pair only in the sequence START_TAG_START, SHARP, IDENTIFIER. The
        // iterator steps to each neighbour to peek at it and then steps back.
        if (tokenType == SmartyTokenTypes.SHARP)
        {
            iterator.advance();

            IElementType nextTokenType = iterator.getTokenType();

            iterator.retreat();

            if (nextTokenType == SmartyTokenTypes.IDENTIFIER)
            {
                iterator.retreat();

                IElementType newTokenType = iterator.getTokenType();

                iterator.advance();

                return newTokenType == SmartyTokenTypes.START_TAG_START;
            }

            return false;
        }

        // Other opening brackets come from PAIRS. START_TAG_START also opens a pair, which TAG_END
        // closes.
        for (BracePair pair : PAIRS)
        {
            if (pair.getLeftBraceType() == tokenType)
            {
                return true;
            }
        }
        return (tokenType == SmartyTokenTypes.START_TAG_START);
    }

    public boolean isRBraceToken(HighlighterIterator iterator, CharSequence fileText, FileType fileType)
    {
        IElementType tokenType = iterator.getTokenType();

        PairedBraceMatcher matcher = LanguageBraceMatching.INSTANCE.forLanguage(tokenType.getLanguage());
        if (matcher != null)
        {
            for (BracePair pair : matcher.getPairs())
            {
                if (pair.getRightBraceType() == tokenType)
                    return true;
            }
        }

        if (!tokenType.getLanguage().equals(SmartyLanguage.INSTANCE))
        {
            FileType tokenFileType = iterator.getTokenType().getLanguage().getAssociatedFileType();
            if (tokenFileType != null && tokenFileType != SmartyFileType.INSTANCE)
            {
                FileTypeExtensionPoint<BraceMatcher>[] extensions = Extensions.getExtensions(BraceMatcher.EP_NAME);

                for (FileTypeExtensionPoint<BraceMatcher> ext : extensions)
                {
                    if (ext.filetype != null && ext.filetype.equals(tokenFileType.getName()))
                    {
                        return ext.getInstance().isRBraceToken(iterator, fileText,
                                (tokenFileType instanceof XmlFileType) ? StdFileTypes.HTML : tokenFileType);
                    }
                }
            }
        }

        // A SHARP directly after an IDENTIFIER closes the pair opened by the SHARP before that
        // identifier.
        if (tokenType == SmartyTokenTypes.SHARP)
        {
            iterator.retreat();

            IElementType nextTokenType = iterator.getTokenType();

            iterator.advance();

            if (nextTokenType == SmartyTokenTypes.IDENTIFIER)
            {
                return true;
            }

            return false;
        }

        for (BracePair pair : PAIRS)
        {
            if (pair.getRightBraceType() == tokenType)
            {
                return true;
            }
        }

        // TAG_END closes a pair only for some tags. The walk back stops at the nearest
        // PREDEFINED_FUNCTION or START_TAG_START and counts its steps, so the iterator can be
        // returned to TAG_END.
        if (tokenType != SmartyTokenTypes.TAG_END)
            return false;

        int iteratorBackwardOffset = 0;
        while (!iterator.atEnd() &&
                iterator.getTokenType() != SmartyTokenTypes.PREDEFINED_FUNCTION &&
                iterator.getTokenType() != SmartyTokenTypes.START_TAG_START)
        {
            iterator.retreat();
            iteratorBackwardOffset++;
        }

        // Reaching START_TAG_START first means the tag holds no predefined function, so its
        // TAG_END closes it.
        if (!iterator.atEnd() && iterator.getTokenType() == SmartyTokenTypes.START_TAG_START)
        {
            returnIteratorBack(iterator, -iteratorBackwardOffset);
            return true;
        }
        else if (!iterator.atEnd() && iterator.getTokenType() == SmartyTokenTypes.PREDEFINED_FUNCTION)
        {
            // The function name is read from fileText over the token's range. A name that isUnique
            // accepts makes this TAG_END a closing brace.
            String start = fileText.subSequence(iterator.getStart(), iterator.getEnd()).toString();
            if (SmartyCompletionContributor.isUnique(start))
            {
                returnIteratorBack(iterator, -iteratorBackwardOffset);

                return true;
            }
            else
            {
                // Any other function name closes only when it is preceded, past any whitespace, by
                // END_TAG_START. Tokens START_TAG_START, PREDEFINED_FUNCTION, TAG_END therefore
                // give false for such a name, while END_TAG_START, PREDEFINED_FUNCTION, TAG_END
                // give true.
                iterator.retreat();
                iteratorBackwardOffset++;

                while (!iterator.atEnd() && iterator.getTokenType() == SmartyTokenTypes.WHITE_SPACE)
                {
                    iterator.retreat();
                    iteratorBackwardOffset++;
                }

                boolean returnValue = iterator.getTokenType() == SmartyTokenTypes.END_TAG_START;
                returnIteratorBack(iterator, -iteratorBackwardOffset);

                return returnValue;
            }
        }

        // Reached only when the walk ran past the start of the text; in that case the TAG_END is
        // not a brace.
        returnIteratorBack(iterator, -iteratorBackwardOffset);
        return false;
    }

    /**
     * A negative offset advances and a positive one retreats, one token per step, until the offset
     * reaches zero. Callers pass minus their retreat count, so the iterator ends on the token it
     * started from.
     */
    private void returnIteratorBack(HighlighterIterator iterator, int offset)
    {
        while (offset != 0)
        {
            if (offset < 0)
            {
                iterator.advance();
                offset++;
            }
            else
            {
                iterator.retreat();
                offset--;
            }
        }
    }

    public boolean isPairBraces(IElementType tokenType1, IElementType tokenType2)
    {
        // The language's own PairedBraceMatcher decides as soon as tokenType1 appears on either
        // side of one of its pairs.
        PairedBraceMatcher matcher = LanguageBraceMatching.INSTANCE.forLanguage(tokenType1.getLanguage());
        if (matcher != null)
        {
            for (BracePair pair : matcher.getPairs())
            {
                if (pair.getLeftBraceType() == tokenType1)
                {
                    return pair.getRightBraceType() == tokenType2;
                }
                else if (pair.getRightBraceType() == tokenType1)
                {
                    return pair.getLeftBraceType() == tokenType2;
                }
            }
        }

        FileType tokenFileType1 = tokenType1.getLanguage().getAssociatedFileType();
        FileType tokenFileType2 = tokenType2.getLanguage().getAssociatedFileType();

        // Tokens whose languages map to different file types never pair. A shared file type that
        // is not Smarty is handed to the first extension registered under that name, as in
        // isLBraceToken.
        if (tokenFileType2 != tokenFileType1) return false;

        if (tokenFileType1 != SmartyFileType.INSTANCE && tokenFileType1 != null)
        {
            FileTypeExtensionPoint<BraceMatcher>[] extensions = Extensions.getExtensions(BraceMatcher.EP_NAME);

            for (FileTypeExtensionPoint<BraceMatcher> ext : extensions)
            {
                if (ext.filetype != null && ext.filetype.equals(tokenFileType1.getName()))
                {
                    return ext.getInstance().isPairBraces(tokenType1, tokenType2);
                }
            }
        }

        // Because the SHARP pair has SHARP on both sides, any two SHARP tokens pair. Tag starts
        // pair with TAG_END in either order.
        for (BracePair pair : PAIRS)
        {
            if (pair.getLeftBraceType() == tokenType1)
            {
                return pair.getRightBraceType() == tokenType2;
            }
            else if (pair.getRightBraceType() == tokenType1)
            {
                return pair.getLeftBraceType() == tokenType2;
            }
        }

        return (tokenType1 == SmartyTokenTypes.START_TAG_START && tokenType2 == SmartyTokenTypes.TAG_END) ||
                (tokenType1 == SmartyTokenTypes.TAG_END && tokenType2 == SmartyTokenTypes.START_TAG_START);
    }

    /**
     * Every token is reported as structural, whatever the flag in PAIRS says.
     */
    public boolean isStructuralBrace(HighlighterIterator iterator, CharSequence text, FileType fileType)
    {
        return true;
    }

    /**
     * Lookup follows the same order as isPairBraces: the language's matcher, then PAIRS, then the
     * tag pair. SHARP maps to SHARP, and null means the type has no opposite here.
     */
    public IElementType getOppositeBraceTokenType(@NotNull IElementType type)
    {
        PairedBraceMatcher matcher = LanguageBraceMatching.INSTANCE.forLanguage(type.getLanguage());
        if (matcher != null)
        {
            for (BracePair pair : matcher.getPairs())
            {
                if (pair.getLeftBraceType() == type)
                    return pair.getRightBraceType();
                if (pair.getRightBraceType() == type)
                    return pair.getLeftBraceType();
            }
        }

        for (BracePair pair : PAIRS)
        {
            if (pair.getLeftBraceType() == type)
            {
                return pair.getRightBraceType();
            }
            else if (pair.getRightBraceType() == type)
            {
                return pair.getLeftBraceType();
            }
        }

        if (type == SmartyTokenTypes.START_TAG_START)
        {
            return SmartyTokenTypes.TAG_END;
        }
        else if (type == SmartyTokenTypes.TAG_END)
        {
            return SmartyTokenTypes.START_TAG_START;
        }

        return null;
    }

    /**
     * Paired braces may be inserted before any token type.
     */
    public boolean isPairedBracesAllowedBeforeType(@NotNull IElementType lbraceType, @Nullable IElementType contextType)
    {
        return true;
    }

    /**
     * The construct is taken to start at the opening brace itself.
     */
    public int getCodeConstructStart(PsiFile file, int openingBraceOffset)
    {
        return openingBraceOffset;
    }
}
