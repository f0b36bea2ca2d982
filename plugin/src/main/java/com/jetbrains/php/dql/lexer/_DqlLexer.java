package com.jetbrains.php.dql.lexer;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.dql.DqlTypes;

public class _DqlLexer implements FlexLexer {
    public static final int YYEOF = -1;
    private static final int ZZ_BUFFERSIZE = 16384;
    public static final int YYINITIAL = 0;
    public static final int QUALIFIED = 2;
    private static final int[] ZZ_LEXSTATE = {
        0, 0, 1, 1
    };

    // Maps a code point to its character class through the three-level table.
    public static int ZZ_CMAP(int ch) {
        return ZZ_CMAP_A[ZZ_CMAP_Y[ZZ_CMAP_Z[ch >> 10] << 6 | ch >> 4 & 0x3f] << 4 | ch & 0xf];
    }

    static final char[] ZZ_CMAP_Z = zzUnpackCMap("\u0001\0\u0001\u0001\u0001\u0002\u0001\u0003\u0001\u0004\u0001\u0005\u0001\u0006\u0001\u0007\u0001\b\u0002\t\u0001\n\u0001\u000b\u0006\f\u0001\r\u0013\f\u0001\u000e\u0001\f\u0001\u000f\u0001\u0010\n\f\u0001\u0011\b\t\u0001\u0012\u0001\u0013\u0001\u0014\u0001\u0015\u0001\u0016\u0001\u0017\u0001\u0018\u0001\u0019\u0001\u001a\u0001\u001b\u0001\u001c\u0001\u001d\u0002\t\u0001\f\u0001\u001e\u0003\t\u0001\u001f\b\t\u0001 \u0001!\u0005\f\u0001\"\u0001#\t\t\u0001$\u0002\t\u0001%\u0005\t\u0001&\u0004\t\u0001'\u0001(\u0004\t)\f\u0001)\u0003\f\u0001*\u0001+\u0004\f\u0001,\n\t\u0001-\u0381\t");
    static final char[] ZZ_CMAP_Y = zzUnpackCMap("\u0001\0\u0001\u0001\u0001\u0002\u0001\u0003\u0001\u0004\u0001\u0005\u0001\u0004\u0001\u0006\u0001\u0007\u0001\u0001\u0001\b\u0001\t\u0001\n\u0001\u000b\u0001\n\u0001\u000b\u001c\n\u0001\f\u0001\r\u0001\u000e\b\u0001\u0001\u000f\u0001\u0010\u0001\n\u0001\u0011\u0004\n\u0001\u0012\b\n\u0001\u0013\n\n\u0001\u0014\u0001\n\u0001\u0015\u0001\u0014\u0001\n\u0001\u0016\u0004\u0001\u0001\n\u0001\u0017\u0001\u0018\u0002\u0001\u0002\n\u0001\u0017\u0001\u0001\u0001\u0019\u0001\u0014\u0005\n\u0001\u001a\u0001\u001b\u0001\u001c\u0001\u0001\u0001\u001d\u0001\n\u0001\u0001\u0001\u001e\u0005\n\u0001\u001f\u0001 \u0001!\u0001\n\u0001\u0017\u0001\"\u0001\n\u0001#\u0001$\u0001\u0001\u0001\n\u0001%\u0004\u0001\u0001\n\u0001&\u0004\u0001\u0001'\u0002\n\u0001(\u0001\u0001\u0001)\u0001*\u0001\u0014\u0001+\u0001,\u0001-\u0001.\u0001/\u00010\u0001*\u0001\r\u00011\u0001,\u0001-\u00012\u0001\u0001\u00013\u00014\u00015\u00016\u0001\u0011\u0001-\u00017\u0001\u0001\u00018\u0001*\u00019\u0001:\u0001,\u0001-\u00017\u0001\u0001\u00010\u0001*\u0001 \u0001;\u0001<\u0001=\u0001>\u0001\u0001\u00018\u00014\u0001\u0001\u0001?\u0001\u001d\u0001-\u0001(\u0001\u0001\u0001@\u0001*\u0001\u0001\u0001A\u0001\u001d\u0001-\u0001B\u0001\u0001\u0001/\u0001*\u0001C\u0001?\u0001\u001d\u0001\n\u0001D\u0001/\u0001E\u0001*\u0001F\u0001G\u0001H\u0001\n\u0001I\u0001J\u0001\u0001\u00014\u0001\u0001\u0001\u0014\u0002\n\u0001K\u0001J\u0001L\u0002\u0001\u0001M\u0001N\u0001O\u0001P\u0001Q\u0001R\u0002\u0001\u00018\u0001\u0001\u0001L\u0001\u0001\u0001S\u0001\n\u0001T\u0001\u0001\u0001U\u0007\u0001\u0002\n\u0001\u0017\u0001V\u0001L\u0001W\u0001X\u0001Y\u0001Z\u0001L\u0002\n\u0001[\u0002\n\u0001\\\u0014\n\u0001]\u0001^\u0002\n\u0001]\u0002\n\u0001_\u0001`\u0001\u000b\u0003\n\u0001`\u0003\n\u0001\u0017\u0002\u0001\u0001\n\u0001\u0001\u0005\n\u0001a\u0001\u0014%\n\u0001b\u0001\n\u0001\u0014\u0001\u0017\u0004\n\u0001\u0017\u0001c\u0001d\u0001\r\u0001\n\u0001\r\u0001\n\u0001\r\u0001d\u00018\u0003\n\u0001e\u0001\u0001\u0001f\u0001L\u0002\u0001\u0001L\u0005\n\u0001\u0016\u0001g\u0001\n\u0001h\u0004\n\u0001\u001f\u0001\n\u0001i\u0002\u0001\u00014\u0001\n\u0001j\u0001k\u0002\n\u0001l\u0001\n\u0001>\u0001L\u0002\u0001\u0001\n\u0001J\u0003\n\u0001k\u0002\u0001\u0002L\u0001m\u0005\u0001\u0001G\u0002\n\u0001e\u0001n\u0001L\u0002\u0001\u0001o\u0001\n\u0001p\u0001!\u0002\n\u0001\u001f\u0001\u0001\u0002\n\u0001e\u0001\u0001\u0001q\u0001!\u0001\n\u0001j\u0001%\u0005\u0001\u0001r\u0001s\f\n\u0004\u0001\u0011\n\u0001a\u0002\n\u0001a\u0001t\u0001\n\u0001j\u0003\n\u0001u\u0001v\u0001w\u0001T\u0001v\u0002\u0001\u0001x\u0004\u0001\u0001y\u0001\u0001\u0001T\u0006\u0001\u0001z\u0001{\u0001|\u0001}\u0001~\u0003\u0001\u0001\u007fg\u0001\u0002\n\u0001i\u0002\n\u0001i\b\n\u0001\u0080\u0001\u0081\u0002\n\u0001[\u0003\n\u0001\u0082\u0001\u0001\u0001\n\u0001J\u0004\u0083\u0004\u0001\u0001V\u001d\u0001\u0001\u0084\u0002\u0001\u0001\u0085\u0001\u0014\u0004\n\u0001\u0086\u0001\u0014\u0004\n\u0001\\\u0001G\u0001\n\u0001j\u0001\u0014\u0004\n\u0001i\u0001\u0001\u0001\n\u0001\u0017\u0003\u0001\u0001\n \u0001[\n\u0001\u001f\u0004\u0001]\n\u0001\u001f\u0002\u0001\b\n\u0001T\u0004\u0001\u0002\n\u0001j\u0010\n\u0001T\u0001\n\u0001\u0087\u0001\u0001\u0002\n\u0001i\u0001V\u0001\n\u0001j\u0004\n\u0001\u001f\u0002\u0001\u0001\u0088\u0001\u0089\u0005\n\u0001\u008a\u0001\n\u0001i\u0001\u0016\u0003\u0001\u0001\u0088\u0001\u008b\u0001\n\u0001\u0018\u0001\u0001\u0003\n\u0001e\u0001\u0089\u0002\n\u0001e\u0001\u0001\u0001L\u0001\u0001\u0001\u008c\u0001!\u0001\n\u0001\u001f\u0001\n\u0001J\u0001\u0001\u0001\n\u0001T\u0001'\u0002\n\u0001\u0018\u0001V\u0001L\u0001\u008d\u0001\u008e\u0002\n\u0001%\u0001\u0001\u0001\u008f\u0001L\u0001\n\u0001\u0090\u0003\n\u0001\u0091\u0001\u0092\u0001\u0093\u0001\u0017\u00015\u0001\u0094\u0001\u0095\u0001\u0083\u0002\n\u0001\\\u0001\u001f\u0007\n\u0001\u0018\u0001L:\n\u0001e\u0001\n\u0001\u0096\u0002\n\u0001l\u0010\u0001\u0016\n\u0001j\u0006\n\u0001>\u0002\u0001\u0001J\u0001\u0097\u0001-\u0001\u0098\u0001\u0099\u0006\n\u0001\r\u0001\u0001\u0001o\u0015\n\u0001j\u0001\u0001\u0004\n\u0001\u0089\u0002\n\u0001\u0016\u0002\u0001\u0001l\u0007\u0001\u0001\u008d\u0007\n\u0001T\u0001\u0001\u0001L\u0001\u0014\u0001\u0017\u0001\u0014\u0001\u0017\u0001\u009a\u0004\n\u0001i\u0001\u009b\u0001\u009c\u0002\u0001\u0001\u009d\u0001\n\u0001\u000b\u0001\u009e\u0002j\u0002\u0001\u0007\n\u0001\u0017\u0018\u0001\u0001\n\u0001T\u0003\n\u00018\u0002\u0001\u0002\n\u0001\u0001\u0001\n\u0001\u009f\u0002\n\u0001\u001f\u0001\n\u0001j\u0002\n\u0001\u00a0\u0003\u0001\t\n\u0001j\u0001L\u0002\n\u0001\u00a0\u0001\n\u0001l\u0002\n\u0001\u0016\u0003\n\u0001e\t\u0001\u0013\n\u0001J\u0001\n\u0001\u001f\u0001\u0016\t\u0001\u0001\u00a1\u0002\n\u0001\u00a2\u0001\n\u0001\u001f\u0001\n\u0001J\u0001\n\u0001i\u0004\u0001\u0001\n\u0001\u00a3\u0001\n\u0001\u001f\u0001\n\u0001>\u0004\u0001\u0003\n\u0001\u00a4\u0004\u0001\u00018\u0001\u00a5\u0001\n\u0001e\u0002\u0001\u0001\n\u0001T\u0001\n\u0001T\u0002\u0001\u0001S\u0001\n\u0001k\u0001\u0001\u0003\n\u0001\u001f\u0001\n\u0001\u001f\u0001\n\u0001\u0018\u0001\n\u0001\r\u0006\u0001\u0004\n\u0001%\u0003\u0001\u0003\n\u0001\u0018\u0003\n\u0001\u00180\u0001\u0001o\u0002\n\u0001\u0016\u0002\u0001\u00014\u0001\u0001\u0001o\u0002\n\u0002\u0001\u0001\n\u0001%\u0001L\u0001o\u0001\n\u0001J\u00014\u0001\u0001\u0002\n\u0001\u00a6\u0001o\u0002\n\u0001\u0018\u0001\u00a7\u0001\u00a8\u0002\u0001\u0001\n\u0001\u0011\u0001l\u0005\u0001\u0001\u00a9\u0001\u00aa\u0001%\u0002\n\u0001i\u0001\u0001\u0001L\u0001:\u0001,\u0001-\u00017\u0001\u0001\u0001\u00ab\u0001\r\t\u0001\u0003\n\u0001k\u0001\u00ac\u0001L\u0002\u0001\u0003\n\u0001\u0001\u0001\u00ad\u0001L\n\u0001\u0002\n\u0001i\u0002\u0001\u0001\u00ae\u0002\u0001\u0003\n\u0001\u0001\u0001\u00af\u0001L\u0002\u0001\u0002\n\u0001\u0017\u0001\u0001\u0001L\u0003\u0001\u0001\n\u0001>\u0001\u0001\u0001L\u0016\u0001\u0004\n\u0001L\u0001V\u001c\u0001\u0003\n\u0001%\u0010\u0001\u0001-\u0001\n\u0001i\u0001\u0001\u00018\u0001L\u0001\u0001\u0001\u0089\u0001\n7\u00019\n\u0001>\u000e\u0001\f\n\u0001e+\u0001\u0002\n\u0001i=\u0001$\n\u0001J\u001b\u0001#\n\u0001%\u0001\n\u0001i\u0001L\u0006\u0001\u0001\n\u0001j\u0001\u0001\u0003\n\u0001\u0001\u0001e\u0001L\u0001o\u0001\u00b0\u0001\n7\u0001\u0004\n\u0001k\u00018\u0003\u0001\u0001o\u0004\u0001\u00018\u0001\u0001>\n\u0001T\u0001\u0001/\n\u0001\u0018\u0010\u0001\u0001\r?\u0001\u0006\n\u0001\u0017\u0001T\u0001%\u0001>6\u0001\u0005\n\u0001\u008d\u0003\n\u0001d\u0001\u00b1\u0001\u00b2\u0001\u00b3\u0003\n\u0001\u00b4\u0001\u00b5\u0001\n\u0001\u00b6\u0001\u00b7\u0001\u001d\u0014\n\u0001\u00b8\u0001\n\u0001\u001d\u0001\\\u0001\n\u0001\\\u0001\n\u0001\u008d\u0001\n\u0001\u008d\u0001i\u0001\n\u0001i\u0001\n\u0001-\u0001\n\u0001-\u0001\n\u0001\u00b9\u0003\u00ba\f\n\u0001k\u0003\u0001\u0004\n\u0001e\u0001LJ\u0001\u0001\u00b3\u0001\n\u0001\u00bb\u0001\u00bc\u0001\u00bd\u0001\u00be\u0001\u00bf\u0001\u00c0\u0001\u00c1\u0001l\u0001\u00c2\u0001l\u0014\u0001-\n\u0001J\u0002\u0001C\n\u0001k\r\n\u0001jh\n\u0001\r\u0015\u0001!\n\u0001j\u001e\u0001");
    static final char[] ZZ_CMAP_A = zzUnpackCMap("\t\0\u0001\u0001\u0001\u0002\u0002\u0001\u0001\u0002\u0012\0\u0001\u0001\u0001\u001d\u0001\u000f\u0002\0\u0001\u001f\u0001\0\u0001\u000e\u0001\u0010\u0001\u0011\u0001\u0016\u0001\f\u0001\u0019\u0001\r\u0001\n\u0001\u0015\u0001\b\t\u0004\u0001\u001a\u0001 \u0001\u001b\u0001\u0014\u0001\u001c\u0001\u0017\u0001\0\u0003\u0005\u0001\u0006\u0001\u000b\u0001\u0006\u0005\u0003\u0001\u0007\u000e\u0003\u0001\0\u0001\u0018\u0002\0\t\u0003\u0001\t\u0002\u0003\u0001\u0012\u0001\u001e\u0001\u0013\u0007\0\u0001\u0001\u0014\0\u0001\u0003\n\0\u0001\u0003\u0004\0\u0001\u0003\u0005\0\u0017\u0003\u0001\0\n\u0003\u0004\0\f\u0003\u000e\0\u0005\u0003\u0007\0\u0001\u0003\u0001\0\u0001\u0003\u0001\0\u0005\u0003\u0001\0\u0002\u0003\u0002\0\u0004\u0003\u0001\0\u0001\u0003\u0006\0\u0001\u0003\u0001\0\u0003\u0003\u0001\0\u0001\u0003\u0001\0\u0004\u0003\u0001\0\u0013\u0003\u0001\0\u000b\u0003\b\0\u0006\u0003\u0001\0\u0016\u0003\u0002\0\u0001\u0003\u0006\0\b\u0003\b\0\u000b\u0003\u0005\0\u0003\u0003\r\0\n\u0004\u0004\0\u0006\u0003\u0001\0\u0001\u0003\u000f\0\u0002\u0003\u0007\0\u0002\u0003\n\u0004\u0003\u0003\u0002\0\u0002\u0003\u0001\0\u000e\u0003\r\0\t\u0003\u000b\0\u0001\u0003\u000e\0\n\u0004\u0006\u0003\u0004\0\u0002\u0003\u0004\0\u0001\u0003\u0005\0\u0006\u0003\u0004\0\u0001\u0003\t\0\u0001\u0003\u0003\0\u0001\u0003\u0007\0\t\u0003\u0007\0\u0005\u0003\u0001\0\b\u0003\u0006\0\u0016\u0003\u0003\0\u0001\u0003\u0002\0\u0001\u0003\u0007\0\n\u0003\u0004\0\n\u0004\u0001\u0003\u0004\0\b\u0003\u0002\0\u0002\u0003\u0002\0\u0016\u0003\u0001\0\u0007\u0003\u0001\0\u0001\u0003\u0003\0\u0004\u0003\u0003\0\u0001\u0003\u0010\0\u0001\u0003\r\0\u0002\u0003\u0001\0\u0001\u0003\u0005\0\u0006\u0003\u0004\0\u0002\u0003\u0001\0\u0002\u0003\u0001\0\u0002\u0003\u0001\0\u0002\u0003\u000f\0\u0004\u0003\u0001\0\u0001\u0003\u0007\0\n\u0004\u0002\0\u0003\u0003\u0010\0\t\u0003\u0001\0\u0002\u0003\u0001\0\u0002\u0003\u0001\0\u0005\u0003\u0003\0\u0001\u0003\u0002\0\u0001\u0003\u0018\0\u0001\u0003\u000b\0\b\u0003\u0002\0\u0001\u0003\u0003\0\u0001\u0003\u0001\0\u0006\u0003\u0003\0\u0003\u0003\u0001\0\u0004\u0003\u0003\0\u0002\u0003\u0001\0\u0001\u0003\u0001\0\u0002\u0003\u0003\0\u0002\u0003\u0003\0\u0003\u0003\u0003\0\f\u0003\u000b\0\b\u0003\u0001\0\u0002\u0003\b\0\u0003\u0003\u0005\0\u0001\u0003\u0004\0\b\u0003\u0001\0\u0006\u0003\u0001\0\u0005\u0003\u0003\0\u0001\u0003\u0003\0\u0002\u0003\r\0\u000b\u0003\u0002\0\u0001\u0003\u0006\0\u0003\u0003\b\0\u0001\u0003\n\0\u0006\u0003\u0005\0\u0012\u0003\u0003\0\b\u0003\u0001\0\t\u0003\u0001\0\u0001\u0003\u0002\0\u0007\u0003\t\0\u0001\u0003\u0001\0\u0002\u0003\f\0\n\u0004\u0007\0\u0002\u0003\u0001\0\u0001\u0003\u0002\0\u0002\u0003\u0001\0\u0001\u0003\u0002\0\u0001\u0003\u0006\0\u0004\u0003\u0001\0\u0007\u0003\u0001\0\u0003\u0003\u0001\0\u0001\u0003\u0001\0\u0001\u0003\u0002\0\u0002\u0003\u0001\0\u0004\u0003\u0001\0\u0002\u0003\t\0\u0001\u0003\u0002\0\u0005\u0003\u0001\0\u0001\u0003\t\0\n\u0004\u0002\0\f\u0003\u0001\0\u0014\u0003\u000b\0\u0005\u0003\u0012\0\u0007\u0003\u0004\0\u0004\u0003\u0003\0\u0001\u0003\u0003\0\u0002\u0003\u0007\0\u0003\u0003\u0004\0\r\u0003\f\0\u0001\u0003\u0001\0\u0006\u0003\u0001\0\u0001\u0003\u0005\0\u0001\u0003\u0002\0\u000b\u0003\u0001\0\r\u0003\u0001\0\u0004\u0003\u0002\0\u0007\u0003\u0001\0\u0001\u0003\u0001\0\u0004\u0003\u0002\0\u0001\u0003\u0001\0\u0004\u0003\u0002\0\u0007\u0003\u0001\0\u0001\u0003\u0001\0\u0004\u0003\u0002\0\u000e\u0003\u0002\0\u0006\u0003\u0002\0\r\u0003\u0002\0\u0001\u0003\u0001\0\b\u0003\u0007\0\r\u0003\u0001\0\u0006\u0003\u0013\0\u0001\u0003\u0004\0\u0001\u0003\u0003\0\u0005\u0003\u0002\0\u0012\u0003\u0001\0\u0001\u0003\u0005\0\u000f\u0003\u0001\0\u000e\u0003\u0002\0\u0005\u0003\u000b\0\f\u0003\u000b\0\u0001\u0003\r\0\u0007\u0003\u0007\0\u000e\u0003\r\0\u0002\u0003\n\u0004\u0003\0\u0003\u0003\t\0\u0004\u0003\u0001\0\u0004\u0003\u0003\0\u0002\u0003\t\0\b\u0003\u0001\0\u0001\u0003\u0001\0\u0001\u0003\u0001\0\u0001\u0003\u0001\0\u0006\u0003\u0001\0\u0007\u0003\u0001\0\u0001\u0003\u0003\0\u0003\u0003\u0001\0\u0007\u0003\u0003\0\u0004\u0003\u0002\0\u0006\u0003\f\0\u0002\u0001\u0007\0\u0001\u0003\r\0\u0001\u0003\u0002\0\u0001\u0003\u0004\0\u0001\u0003\u0002\0\n\u0003\u0001\0\u0001\u0003\u0003\0\u0005\u0003\u0006\0\u0001\u0003\u0001\0\u0001\u0003\u0001\0\u0001\u0003\u0001\0\u0004\u0003\u0001\0\u000b\u0003\u0002\0\u0004\u0003\u0005\0\u0005\u0003\u0004\0\u0001\u0003\u0004\0\u0002\u0003\u000b\0\u0005\u0003\u0006\0\u0004\u0003\u0003\0\u0002\u0003\f\0\b\u0003\u0007\0\b\u0003\u0001\0\u0007\u0003\u0006\0\u0002\u0003\n\0\u0005\u0003\u0005\0\u0002\u0003\u0003\0\u0007\u0003\u0006\0\u0003\u0003\n\u0004\u0002\u0003\u000b\0\t\u0003\u0002\0\u0017\u0003\u0002\0\u0007\u0003\u0001\0\u0003\u0003\u0001\0\u0004\u0003\u0001\0\u0004\u0003\u0002\0\u0006\u0003\u0003\0\u0001\u0003\u0001\0\u0001\u0003\u0002\0\u0005\u0003\u0001\0\n\u0003\n\u0004\u0005\u0003\u0001\0\u0003\u0003\u0001\0\b\u0003\u0004\0\u0007\u0003\u0003\0\u0001\u0003\u0003\0\u0002\u0003\u0001\0\u0001\u0003\u0003\0\u0002\u0003\u0002\0\u0005\u0003\u0002\0\u0001\u0003\u0001\0\u0001\u0003\u0018\0\u0003\u0003\u0003\0\u0006\u0003\u0002\0\u0006\u0003\u0002\0\u0006\u0003\t\0\u0007\u0003\u0004\0\u0005\u0003\u0003\0\u0005\u0003\u0005\0\u0001\u0003\u0001\0\b\u0003\u0001\0\u0005\u0003\u0001\0\u0001\u0003\u0001\0\u0002\u0003\u0001\0\u0002\u0003\u0001\0\n\u0003\u0006\0\n\u0003\u0002\0\u0006\u0003\u0002\0\u0006\u0003\u0002\0\u0006\u0003\u0002\0\u0003\u0003\u0003\0\f\u0003\u0001\0\u000e\u0003\u0001\0\u0002\u0003\u0001\0\u0002\u0003\u0001\0\b\u0003\u0006\0\u0004\u0003\u0004\0\u000e\u0003\u0002\0\u0001\u0003\u0001\0\f\u0003\u0001\0\u0002\u0003\u0003\0\u0001\u0003\u0002\0\u0004\u0003\u0001\0\u0002\u0003\n\0\b\u0003\u0006\0\u0006\u0003\u0001\0\u0003\u0003\u0001\0\n\u0003\u0003\0\u0001\u0003\n\0\u0004\u0003\u000b\0\n\u0004\u0001\u0003\u0001\0\u0001\u0003\u0003\0\u0007\u0003\u0001\0\u0001\u0003\u0001\0\u0004\u0003\u0001\0\u000f\u0003\u0001\0\u0002\u0003\f\0\u0003\u0003\u0007\0\u0004\u0003\t\0\u0002\u0003\u0001\0\u0001\u0003\u0010\0\u0004\u0003\b\0\u0001\u0003\u000b\0\b\u0003\u0005\0\u0003\u0003\u0002\0\u0001\u0003\u0002\0\u0002\u0003\u0002\0\u0004\u0003\u0001\0\f\u0003\u0001\0\u0001\u0003\u0001\0\u0007\u0003\u0001\0\u0011\u0003\u0001\0\u0004\u0003\u0002\0\b\u0003\u0001\0\u0007\u0003\u0001\0\f\u0003\u0001\0\u0004\u0003\u0001\0\u0005\u0003\u0001\0\u0001\u0003\u0003\0\f\u0003\u0002\0\u000b\u0003\u0001\0\b\u0003\u0002\0\u0012\u0004\u0001\0\u0002\u0003\u0001\0\u0001\u0003\u0002\0\u0001\u0003\u0001\0\n\u0003\u0001\0\u0004\u0003\u0001\0\u0001\u0003\u0001\0\u0001\u0003\u0006\0\u0001\u0003\u0004\0\u0001\u0003\u0001\0\u0001\u0003\u0001\0\u0001\u0003\u0001\0\u0003\u0003\u0001\0\u0002\u0003\u0001\0\u0001\u0003\u0002\0\u0001\u0003\u0001\0\u0001\u0003\u0001\0\u0001\u0003\u0001\0\u0001\u0003\u0001\0\u0001\u0003\u0001\0\u0002\u0003\u0001\0\u0001\u0003\u0002\0\u0004\u0003\u0001\0\u0007\u0003\u0001\0\u0004\u0003\u0001\0\u0004\u0003\u0001\0\u0001\u0003\u0001\0\n\u0003\u0001\0\u0005\u0003\u0001\0\u0003\u0003\u0001\0\u0005\u0003\u0001\0\u0005\u0003");
    private static final int[] ZZ_ACTION = zzUnpackAction();
    private static final java.lang.String ZZ_ACTION_PACKED_0 = "\2\0\1\1\1\2\1\3\2\4\1\5\1\6\1\7\2\b\1\t\1\n\1\u000b" +
                                                               "\1\f\1\r\1\u000e\1\u000f\1\u0010\1\u0011\1\u0012\1\u0013\1" +
                                                               "\u0014\1\u0015\2\1\1\u0016\1\u0017\2\4\2\0\2\u0018\1\u0019" +
                                                               "\1\u001a\1\u001b\1\u001c\1\u001d\1\4\1\0\2\4";

    private static int[] zzUnpackAction() {
        int[] result = new int[44];
        int offset = 0;
        offset = zzUnpackAction(ZZ_ACTION_PACKED_0, offset, result);
        return result;
    }

    private static int zzUnpackAction(java.lang.String packed, int offset, int[] result) {
        int i = 0;
        int j = offset;
        int l = packed.length();
        while (i < l) {
            int count = (int) packed.charAt(i++);
            int value = (int) packed.charAt(i++);
            do result[j++] = value; while (--count > 0);
        }
        return j;
    }

    private static final int[] ZZ_ROWMAP = zzUnpackRowMap();
    private static final java.lang.String ZZ_ROWMAP_PACKED_0 =
        "\0\0\0!\0!\0B\0c\0\u0084\0\u00a5\0\u00c6\0!\0!\0\u00e7\0\u0108\0!\0!\0!\0!\0!\0!\0!\0!\0!\0!\0!\0\u0129\0\u014a" +
        "\0\u016b\0\u018c\0!\0!\0\u01ad\0\u01ce\0\u01ef\0\u0210\0\u0231\0!\0!\0!\0!\0!\0!\0\u0252\0\u0273\0\u0210\0!";

    private static int[] zzUnpackRowMap() {
        int[] result = new int[44];
        int offset = 0;
        offset = zzUnpackRowMap(ZZ_ROWMAP_PACKED_0, offset, result);
        return result;
    }

    private static int zzUnpackRowMap(java.lang.String packed, int offset, int[] result) {
        int i = 0;
        int j = offset;
        int l = packed.length();
        while (i < l) {
            int high = ((int) packed.charAt(i++)) << 16;
            result[j++] = high | ((int) packed.charAt(i++));
        }
        return j;
    }

    private static final int[] ZZ_TRANS = zzUnpackTrans();
    private static final java.lang.String ZZ_TRANS_PACKED_0 = "\u0001\u0003\u0002\u0004\u0001\u0005\u0001\u0006\u0003\u0005\u0001\u0007\u0001\u0005\u0001\b\u0001\u0005\u0001\t\u0001\n\u0001\u000b\u0001\f\u0001\r\u0001\u000e\u0001\u000f\u0001\u0010\u0001\u0011\u0001\u0012\u0001\u0013\u0001\u0014\u0001\u0015\u0001\u0016\u0001\u0017\u0001\u0018\u0001\u0019\u0001\u001a\u0001\u001b\u0001\u001c\u0001\u001d\"\0\u0002\u0004!\0\u0007\u0005\u0001\0\u0001\u0005\u0019\0\u0001\u0006\u0002\0\u0001\u001e\u0001\u0006\u0001\0\u0001\u001f\u0001 \u0019\0\u0001\u0006\u0002\0\u0001\u001e\u0001\u0006\u0001!\u0001\u001f\u0001 \u0019\0\u0001\u001f\u0003\0\u0001\u001f\u0018\0\u0002\u000b\u0001\0\u000b\u000b\u0001\"\u0012\u000b\u0002\f\u0001\0\f\f\u0001#\u0011\f\u0014\0\u0001$\u0007\0\u0001%\u0018\0\u0001& \0\u0001'*\0\u0001(\r\0\u0001 \u0019\0\u0001\u001f\u0001\0\u0001\u001e\u0001\0\u0001\u001f\u0002\0\u0001 \u0019\0\u0001)\u0003\0\u0001)\u0003\0\u0002*\u0017\0\u0003+\u0001\0\u0001+\u0002\0\u0001+#\0\u0001\u000b\u0016\0\u0001)\u0001\0\u0001,\u0001\0\u0001)\u001c\0\u0001)\u0003\0\u0001)\u0018\0";

    private static int[] zzUnpackTrans() {
        int[] result = new int[660];
        int offset = 0;
        offset = zzUnpackTrans(ZZ_TRANS_PACKED_0, offset, result);
        return result;
    }

    private static int zzUnpackTrans(java.lang.String packed, int offset, int[] result) {
        int i = 0;
        int j = offset;
        int l = packed.length();
        while (i < l) {
            int count = (int) packed.charAt(i++);
            int value = (int) packed.charAt(i++);
            value--;
            do result[j++] = value; while (--count > 0);
        }
        return j;
    }


    private static final int ZZ_UNKNOWN_ERROR = 0;
    private static final int ZZ_NO_MATCH = 1;
    private static final int ZZ_PUSHBACK_2BIG = 2;
    private static final java.lang.String[] ZZ_ERROR_MSG = {
        "Unknown internal scanner error",
        "Error: could not match input",
        "Error: pushback value was too large"
    };
    private static final int[] ZZ_ATTRIBUTE = zzUnpackAttribute();
    private static final java.lang.String ZZ_ATTRIBUTE_PACKED_0 =
        "\1\0\1\b\1\t\5\1\2\t\2\1\13\t\4\1\2\t\2\1\2\0\1\1\6\t\1\1\1\0\1\1\1\t";
    private java.io.Reader zzReader;
    private int zzState;

    private static int[] zzUnpackAttribute() {
        int[] result = new int[44];
        int offset = 0;
        offset = zzUnpackAttribute(ZZ_ATTRIBUTE_PACKED_0, offset, result);
        return result;
    }

    private static int zzUnpackAttribute(java.lang.String packed, int offset, int[] result) {
        int i = 0;
        int j = offset;
        int l = packed.length();
        while (i < l) {
            int count = (int) packed.charAt(i++);
            int value = (int) packed.charAt(i++);
            do result[j++] = value; while (--count > 0);
        }
        return j;
    }

    private int zzLexicalState = 0;
    private java.lang.CharSequence zzBuffer = "";
    private int zzMarkedPos;
    private int zzCurrentPos;
    private int zzStartRead;
    private int zzEndRead;
    private boolean zzAtBOL = true;
    private boolean zzAtEOF;
    private boolean zzEOFDone;

    public _DqlLexer() {
        this((java.io.Reader) null);
    }

    public _DqlLexer(java.io.Reader in) {
        this.zzReader = in;
    }

    private static char[] zzUnpackCMap(java.lang.String packed) {
        int size = 0;
        int length = packed.length();
        for (int i = 0; i < length; i += 2) {
            size += packed.charAt(i);
        }
        char[] map = new char[size];
        int i = 0;
        int j = 0;
        while (i < packed.length()) {
            int count = (int) packed.charAt(i++);
            char value = packed.charAt(i++);
            do map[j++] = value; while (--count > 0);
        }
        return map;
    }


    public final int getTokenStart() {
        return this.zzStartRead;
    }

    public final int getTokenEnd() {
        return getTokenStart() + this.yylength();
    }

    public void reset(CharSequence buffer, int start, int end, int initialState) {
        this.zzBuffer = buffer;
        this.zzStartRead = start;
        this.zzMarkedPos = start;
        this.zzCurrentPos = this.zzMarkedPos;
        this.zzAtEOF = false;
        this.zzAtBOL = true;
        this.zzEndRead = end;
        this.yybegin(initialState);
    }

    private boolean zzRefill() throws java.io.IOException {
        return true;
    }

    public final int yystate() {
        return this.zzLexicalState;
    }

    public final void yybegin(int newState) {
        this.zzLexicalState = newState;
    }

    public final CharSequence yytext() {
        return this.zzBuffer.subSequence(this.zzStartRead, this.zzMarkedPos);
    }

    public final char yycharat(int pos) {
        return this.zzBuffer.charAt(this.zzStartRead + pos);
    }

    public final int yylength() {
        return this.zzMarkedPos - this.zzStartRead;
    }

    private void zzScanError(int errorCode) {
        java.lang.String message;
        try {
            message = ZZ_ERROR_MSG[errorCode];
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            message = ZZ_ERROR_MSG[ZZ_UNKNOWN_ERROR];
        }

        throw new java.lang.Error(message);
    }

    public void yypushback(int number) {
        if (number > this.yylength()) {
            this.zzScanError(2);
        }
        this.zzMarkedPos -= number;
    }

    public IElementType advance() throws java.io.IOException {
        int zzEndReadL = this.zzEndRead;
        CharSequence zzBufferL = this.zzBuffer;
        int[] zzTransL = ZZ_TRANS;
        int[] zzRowMapL = ZZ_ROWMAP;
        int[] zzAttrL = ZZ_ATTRIBUTE;

        while (true) {
            int zzMarkedPosL = this.zzMarkedPos;
            int zzAction = -1;
            this.zzStartRead = zzMarkedPosL;
            this.zzCurrentPos = zzMarkedPosL;
            int zzCurrentPosL = zzMarkedPosL;
            this.zzState = ZZ_LEXSTATE[this.zzLexicalState];

            int zzAttributes = zzAttrL[this.zzState];
            if ((zzAttributes & 1) == 1) {
                zzAction = this.zzState;
            }

            int zzInput;
            while (true) {
                if (zzCurrentPosL < zzEndReadL) {
                    zzInput = Character.codePointAt(zzBufferL, zzCurrentPosL);
                    zzCurrentPosL += Character.charCount(zzInput);
                } else {
                    if (this.zzAtEOF) {
                        zzInput = -1;
                        break;
                    }

                    this.zzCurrentPos = zzCurrentPosL;
                    this.zzMarkedPos = zzMarkedPosL;
                    boolean eof = this.zzRefill();
                    zzCurrentPosL = this.zzCurrentPos;
                    zzMarkedPosL = this.zzMarkedPos;
                    zzBufferL = this.zzBuffer;
                    zzEndReadL = this.zzEndRead;
                    if (eof) {
                        zzInput = -1;
                        break;
                    }

                    zzInput = Character.codePointAt(zzBufferL, zzCurrentPosL);
                    zzCurrentPosL += Character.charCount(zzInput);

                }

                int zzNext = zzTransL[zzRowMapL[this.zzState] + ZZ_CMAP(zzInput)];
                if (zzNext == -1) {
                    break;
                }

                this.zzState = zzNext;
                zzAttributes = zzAttrL[this.zzState];
                if ((zzAttributes & 1) != 1) {
                    continue;
                }

                zzAction = this.zzState;
                zzMarkedPosL = zzCurrentPosL;
                if ((zzAttributes & 8) == 8) {
                    break;
                }
            }

            this.zzMarkedPos = zzMarkedPosL;
            if (zzInput == -1 && this.zzStartRead == this.zzCurrentPos) {
                this.zzAtEOF = true;
                return null;
            }

            switch (zzAction < 0 ? zzAction : ZZ_ACTION[zzAction]) {
                case 1:
                    yybegin(0);
                    return TokenType.BAD_CHARACTER;
                case 2:
                    yybegin(0);
                    return TokenType.WHITE_SPACE;
                case 3:
                    yybegin(0);
                    return DqlLexer.DQL_ID;
                case 4:
                    yybegin(0);
                    return DqlTypes.DQL_NUMBER;
                case 5:
                    yybegin(0);
                    return DqlTypes.DQL_DOT;
                case 6:
                    yybegin(0);
                    return DqlTypes.DQL_OP_PLUS;
                case 7:
                    yybegin(0);
                    return DqlTypes.DQL_OP_MINUS;
                case 8:
                    yybegin(0);
                    return DqlLexer.DQL_STRING_UNCLOSED;
                case 9:
                    yybegin(0);
                    return DqlTypes.DQL_LEFT_PAREN;
                case 10:
                    yybegin(0);
                    return DqlTypes.DQL_RIGHT_PAREN;
                case 11:
                    yybegin(0);
                    return DqlTypes.DQL_LEFT_BRACE;
                case 12:
                    yybegin(0);
                    return DqlTypes.DQL_RIGHT_BRACE;
                case 13:
                    yybegin(0);
                    return DqlTypes.DQL_OP_EQ;
                case 14:
                    yybegin(0);
                    return DqlTypes.DQL_OP_DIV;
                case 15:
                    yybegin(0);
                    return DqlTypes.DQL_OP_MUL;
                case 16:
                    yybegin(0);
                    return DqlTypes.DQL_QUEST;
                case 17:
                    yybegin(0);
                    return DqlTypes.DQL_BACKSLASH;
                case 18:
                    yybegin(0);
                    return DqlTypes.DQL_COMMA;
                case 19:
                    yybegin(0);
                    return DqlTypes.DQL_COLON;
                case 20:
                    yybegin(0);
                    return DqlTypes.DQL_OP_LT;
                case 21:
                    yybegin(0);
                    return DqlTypes.DQL_OP_GT;
                case 22:
                    yybegin(0);
                    return DqlTypes.DQL_PERCENT;
                case 23:
                    yybegin(0);
                    return DqlTypes.DQL_SEMICOLON;
                case 24:
                    yybegin(0);
                    return DqlTypes.DQL_STRING;
                case 25:
                    yybegin(0);
                    return DqlTypes.DQL_OP_LE;
                case 26:
                    yybegin(0);
                    return DqlTypes.DQL_OP_NE;
                case 27:
                    yybegin(0);
                    return DqlTypes.DQL_OP_GE;
                case 28:
                    yybegin(0);
                    return DqlTypes.DQL_OP_NE2;
                case 29:
                    yybegin(0);
                    return DqlTypes.DQL_OP_CONCAT;

                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                    break;
                default:
                    this.zzScanError(1);
            }
        }
    }
}
