/*
 * Implements a PHP string literal, quoted or heredoc, as a host for injected languages: it locates
 * the value inside its own text, rebuilds itself from new text, and decodes escapes for injected
 * code. StringLiteralEscaper.decode runs parseStringCharacters over a range of the host text and
 * keeps a table from decoded offsets to source offsets, which getOffsetInHost reads afterwards, so
 * decode must run before any offset lookup. Child elements such as interpolated variables are not
 * decoded but replaced by underscore placeholders, one per source character.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.ProperTextRange;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringLiteralExpressionImpl extends PhpExpressionImpl implements StringLiteralExpression {
    public StringLiteralExpressionImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpStringLiteralExpression(this);
        else visitor.visitElement(this);
    }

    public boolean isValidHost() {
        return true;
    }

    /**
     * Wraps bare text so it parses as the same kind of literal, then swaps this element for the
     * parsed one and returns that replacement. Heredoc text without its own "<<<" opener is
     * wrapped in an echo with this heredoc's label. Quoted-literal text not starting with a quote
     * gets double quotes, so abc becomes "abc".
     */
    public PsiLanguageInjectionHost updateText(@NotNull String text) {
        if (isHeredoc()) {
            if (!text.startsWith("<<<")) {
                text = "echo <<<" + getName() + "\n" + text + "\n" + getName() + ";\n";
            }
        } else if (text.charAt(0) != '\'' && text.charAt(0) != '"') {
            text = '"' + text + '"';
        }
        StringLiteralExpression newExpr = PhpPsiElementFactory.createFromText(getProject(), StringLiteralExpression.class, text);
        assert newExpr != null : text;
        return (StringLiteralExpression)replace(newExpr);
    }

    @NotNull
    public LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper() {
        return new StringLiteralEscaper(this);
    }

    /**
     * For quoted literals the value lies between the first and last characters; Math.max turns a
     * one-character text into the empty range (1,1) instead of an inverted (1,0). For heredocs it
     * starts after the opening token and ends before HEREDOC_END, or at the text's end when that
     * token is absent.
     */
    public TextRange getValueRange() {
        if (!isHeredoc()) return new TextRange(1, Math.max(1, getTextLength() - 1));

        final PsiElement firstChild = getFirstChild();
        assert firstChild != null : getText();
        final int s = firstChild.getTextLength();
        final PsiElement end = findChildByType(PhpTokenTypes.HEREDOC_END);
        final int e = end != null ? getTextLength() - end.getTextLength() : getTextLength();
        return new TextRange(s, e);
    }

    boolean isHeredoc() {
        return getNode().getElementType() == HEREDOC;
    }

    /**
     * The heredoc label is the opening token, trimmed, minus "<<<" and one optional space, so "<<<
     * EOT" gives "EOT"; quoted literals give null.
     */
    public String getName() {
        if (isHeredoc()) {
            final PsiElement firstChild = getFirstChild();
            assert firstChild != null : getText();
            String text = firstChild.getText().trim();
            return text.substring(text.charAt(3) == ' ' ? 4 : 3);
        }
        return null;
    }

    /**
     * sourceOffsets[k] is the offset in chars that decoded position k maps to, hence one slot more
     * than chars has characters. children are matched one after another by start offset, so they
     * must be in text order. Returns false on a trailing backslash or a bad \x escape, leaving
     * outChars partly filled.
     */
    @SuppressWarnings({ "AssignmentToForLoopParameter" })
    static public boolean parseStringCharacters(@NotNull String chars,
                                                final PsiElement[] children,
                                                @NotNull StringBuilder outChars,
                                                @Nullable int[] sourceOffsets,
                                                TextRange rangeInsideHost) {
        assert sourceOffsets == null || sourceOffsets.length == chars.length() + 1;
        int childIndex = 0;

        // Without backslashes or '$' the text is copied as is and the offset map is the identity.
        if (chars.indexOf('\\') < 0 && chars.indexOf('$') < 0) {
            outChars.append(chars);
            if (sourceOffsets != null) {
                for (int i = 0; i < sourceOffsets.length; i++) {
                    sourceOffsets[i] = i;
                }
            }
            return true;
        }

        for (int index = 0; index < chars.length();) {
            char c = chars.charAt(index++);

            if (childIndex < children.length) {
                final PsiElement child = children[childIndex];
                final int offsetInParent = child.getStartOffsetInParent();
                // The child starts at the current character, whose host offset is index - 1 plus
                // the range start.
                if (offsetInParent == index + rangeInsideHost.getStartOffset() - 1) {
                    index--;

                    boolean braced = false;
                    boolean bracedInside = false;
                    // A '{' just before the child, and a '$' before that, are removed from the
                    // output and index steps back over them, so the placeholder also covers the
                    // braced form.
                    if (outChars.length() > 0 && outChars.charAt(outChars.length() - 1) == '{') {
                        outChars.deleteCharAt(outChars.length() - 1);
                        index--;
                        braced = true;
                        if (outChars.length() > 0 && outChars.charAt(outChars.length() - 1) == '$') {
                            outChars.deleteCharAt(outChars.length() - 1);
                            index--;
                            bracedInside = true;
                        }
                    }

                    // For "{$a}" the child "$a" gives "_a", then "__a_": four characters, and
                    // index advances once per character from the '{'.
                    String replacementText = child.getText().replaceAll("\\W", "_");
                    if (braced) replacementText = '_' + replacementText + '_';
                    if (bracedInside) replacementText = '_' + replacementText;

                    // Stops at the last slot of sourceOffsets so a long placeholder cannot write
                    // past the table.
                    for (int i = 0; i < replacementText.length() && (sourceOffsets == null || outChars.length() < sourceOffsets.length - 1); i++) {
                        outChars.append(replacementText.charAt(i));
                        index++;
                        if (sourceOffsets != null) {
                            sourceOffsets[outChars.length()] = index;
                        }
                    }
                    childIndex++;
                    continue;
                }
            }

            // Maps the character about to be written to its start, and provisionally the next
            // position to its end; an escape overwrites that end entry below.
            if (sourceOffsets != null) {
                sourceOffsets[outChars.length()] = index - 1;
                sourceOffsets[outChars.length() + 1] = index;
            }

            if (c != '\\') {
                outChars.append(c);
                continue;
            }

            if (index == chars.length()) return false;

            c = chars.charAt(index++);
            switch (c) {
                case '\\':
                    outChars.append('\\');
                    break;
                case 'n':
                    outChars.append('\n');
                    break;
                case 'r':
                    outChars.append('\r');
                    break;
                case 't':
                    outChars.append('\t');
                    break;
                case '"':
                    outChars.append('\"');
                    break;
                case '$':
                    outChars.append('$');
                    break;
                case 'v':
                    outChars.append((char)11);
                    break;
                case 'f':
                    outChars.append((char)12);
                    break;
                case '\'':
                    outChars.append('\'');
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7': {
                    // Up to 3 octal numbers
                    final char startC = c;
                    // A third octal digit is read only after a first digit 0-3, capping the value
                    // at 0377 (255); a non-octal digit is pushed back with index--. "\101" gives
                    // 'A', "\18" gives char 1 and then '8'.
                    int v = c - '0';
                    if (index < chars.length()) {
                        c = chars.charAt(index++);
                        if ('0' <= c && c <= '7') {
                            v <<= 3;
                            v += c - '0';
                            if (startC <= '3' && index < chars.length()) {
                                c = chars.charAt(index++);
                                if ('0' <= c && c <= '7') {
                                    v <<= 3;
                                    v += c - '0';
                                } else {
                                    index--;
                                }
                            }
                        } else {
                            index--;
                        }
                    }
                    outChars.append((char)v);
                    break;
                }
                case 'x':
                    // Exactly two hex characters are needed, so "\x41" gives 'A'. Values 0x0a and
                    // 0x0d are rejected, as is a leading sign, which parseInt would accept;
                    // non-hex text throws and also returns false.
                    if (index + 2 > chars.length()) return false;

                    try {
                        int v = Integer.parseInt(chars.substring(index, index + 2), 16);
                        if (v == 0xa || v == 0xd) return false;
                        c = chars.charAt(index);
                        if (c == '+' || c == '-') return false;
                        outChars.append((char)v);
                        index += 2;
                    } catch (Exception e) {
                        return false;
                    }
                    break;
                default:
                    // An unknown escape is kept verbatim, so "\q" stays "\q".
                    outChars.append('\\');
                    outChars.append(c);
            }
            if (sourceOffsets != null) {
                sourceOffsets[outChars.length()] = index;
            }
        }

        return true;
    }

    /**
     * The escaper is an inner class so it can read the literal's children and its heredoc flag. It
     * keeps the offset table from the last decode.
     */
    public class StringLiteralEscaper extends LiteralTextEscaper<PsiLanguageInjectionHost> {
        private int[] outSourceOffsets;

        protected StringLiteralEscaper(@NotNull PsiLanguageInjectionHost host) {
            super(host);
        }

        public boolean decode(@NotNull final TextRange rangeInsideHost, @NotNull StringBuilder outChars) {
            final PsiElement[] children = getChildren();
            ProperTextRange.assertProperRange(rangeInsideHost);
            final String subText = rangeInsideHost.substring(myHost.getText());

            // A fresh table per decode, sized as parseStringCharacters asserts; each decode
            // replaces the previous table.
            outSourceOffsets = new int[subText.length() + 1];
            try {
                return parseStringCharacters(subText, children, outChars, outSourceOffsets, rangeInsideHost);
            }
            catch (ProcessCanceledException e) {
                throw e;
            }
            catch (Exception e) {
                throw new RuntimeException("Error decoding " + subText + " out = " + outChars, e);
            }
        }

        /**
         * A decoded offset beyond the table gives -1. Otherwise the source offset is capped at the
         * range length and shifted by the range start: with range (1,5), a mapped 2 becomes 3 and
         * a mapped 9 becomes 5.
         */
        public int getOffsetInHost(int offsetInDecoded, @NotNull final TextRange rangeInsideHost) {
            final int result = offsetInDecoded < outSourceOffsets.length ? outSourceOffsets[offsetInDecoded] : -1;
            return result == -1
                   ? -1
                   : (result <= rangeInsideHost.getLength() ? result : rangeInsideHost.getLength()) + rangeInsideHost.getStartOffset();
        }

        /**
         * Heredocs always count as multi-line, as does any literal whose text holds a newline.
         */
        public boolean isOneLine() {
            return !isHeredoc() && !textContains('\n');
        } 
    }

    @NotNull
    public PsiReference[] getReferences() {
        PsiReference[] referencesFromProviders = ReferenceProvidersRegistry.getReferencesFromProviders(this, StringLiteralExpression.class);
        assert referencesFromProviders != null;
        return referencesFromProviders;
    }

    @NotNull
    public PhpType getType() {
        final PhpType type = PhpType.STRING;
        assert type != null;
        return type;
    }
}
