/*
 * Builds SQL DDL text by appending keywords, identifiers, symbols and literals to one shared
 * StringBuilder, with fluent setters for keyword and identifier case, quoting, qualification,
 * sorting and statement splitting. Database elements pass through element(), which picks a builder
 * method by element kind; that method asks the element's guessed DatabaseDialect to write the SQL
 * back through this builder's primitives. Every primitive ends in plain() and append(), so
 * subclasses can restyle all output by overriding those and the typed methods. The nested Colored
 * subclass wraps the same output in HTML font, italic and bold tags taken from the editor's color
 * scheme and escapes the text itself. Results come either as one string from generate() or as a
 * list of statements from getResults(), depending on whether splitting is on.
 */
package com.intellij.persistence.database;

import com.intellij.openapi.editor.SyntaxHighlighterColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.dialects.DatabaseDialect;
import com.intellij.persistence.database.dialects.GenericDialect;
import com.intellij.persistence.database.psi.DbColumnElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbForeignKey;
import com.intellij.persistence.database.psi.DbProcedureElement;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.psi.DbTableKey;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.ui.ColorUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DdlBuilder{

    /**
     * Case transform chosen separately for keywords and for identifiers; UPPER returns null for a
     * null input, while LOWER defers null handling to StringUtil.
     */
    public static enum CaseMode{
        AS_IS{
            public String apply(final String s){
                return s;
            }
        },
        LOWER{
            public String apply(final String s){
                return StringUtil.toLowerCase(s);
            }
        },
        UPPER{
            public String apply(final String s){
                return s == null ? null : s.toUpperCase();
            }
        };

        @Nullable
        public abstract String apply(String keyword);
    }

    /**
     * Finished statements collected in split mode; in non-split mode getResults puts the whole
     * buffer here as a single entry.
     */
    private final List<String> myResults = new ArrayList<String>(0);
    /**
     * Buffer that every write goes to; it may be supplied by the caller, in which case the caller
     * sees the text as it is built.
     */
    private final StringBuilder myStringBuilder;
    private boolean mySortElements;
    private boolean mySplitStatements;
    private CaseMode myKeywordMode = CaseMode.AS_IS;
    private CaseMode myIdentifierMode = CaseMode.AS_IS;
    private boolean myQuoteIdentifiers;
    private boolean myQualifyReferences;
    private boolean mySuppressQuoteColumns;
    private boolean mySuppressQuoteConstraints;
    private boolean myJdbcOdbc;
    @NotNull
    private LinkedList<Pair<String, String>> myDefaultSchemas = new LinkedList<Pair<String, String>>();
    private boolean mySkipExternalReferences;

    public DdlBuilder(final StringBuilder sb){
        myStringBuilder = sb;
    }

    public DdlBuilder(){
        myStringBuilder = new StringBuilder();
    }

    public int length(){
        return myStringBuilder.length();
    }

    @NotNull
    public DdlBuilder sort(final boolean sort){
        mySortElements = sort;
        return this;
    }

    @NotNull
    public DdlBuilder keywordMode(final CaseMode mode){
        myKeywordMode = mode;
        return this;
    }

    @NotNull
    public DdlBuilder identifierMode(final CaseMode mode){
        myIdentifierMode = mode;
        return this;
    }

    @NotNull
    public DdlBuilder splitStatements(final boolean splitStatements){
        mySplitStatements = splitStatements;
        return this;
    }


    @NotNull
    public DdlBuilder qualifyReferences(final boolean qualifyReferences){
        myQualifyReferences = qualifyReferences;
        return this;
    }

    @NotNull
    public String generate(){
        return myStringBuilder.toString();
    }

    /**
     * In split mode the current buffer becomes one result and the buffer is reset, so no
     * terminator is written; otherwise ";" and a newline are appended and everything stays in one
     * buffer.
     */
    @NotNull
    public DdlBuilder newStatement(){
        if(mySplitStatements){
            myResults.add(myStringBuilder.toString());
            myStringBuilder.setLength(0);
        } else{
            symbol(";").newLine();
        }
        return this;
    }

    @NotNull
    public DdlBuilder clear(){
        myStringBuilder.setLength(0);
        myResults.clear();
        return this;
    }

    /**
     * In split mode, text written after the last newStatement is flushed as a final statement. In
     * non-split mode the buffer is added only while results are empty, so calling this twice does
     * not add the same text twice. Example: non-split, buffer "A;\nB" gives ["A;\nB"].
     */
    @NotNull
    public List<String> getResults(){
        if((mySplitStatements || myResults.isEmpty()) && myStringBuilder.length() > 0){
            if(mySplitStatements) newStatement();
            else myResults.add(myStringBuilder.toString());
        }
        return myResults;
    }

    /**
     * Remembers a buffer position so text written after it can be read back or rewritten. The
     * position must not exceed the buffer length, which clear() or a split newStatement() can
     * break, because StringBuilder.substring and replace throw in that case.
     */
    public class Marker{

        private final int position;

        public Marker(final int position){
            this.position = position;
        }

        @NotNull
        public String extract(){
            return myStringBuilder.substring(position);
        }

        /**
         * Rewrites the buffer tail directly, bypassing plain(), so in Colored the replacement is
         * neither escaped nor styled.
         */
        public void replace(@NotNull final String replacement){
            myStringBuilder.replace(position, myStringBuilder.length(), replacement);
        }
    }

    @NotNull
    public Marker mark(){
        return new Marker(myStringBuilder.length());
    }

    @NotNull
    public DdlBuilder plain(final String s){
        return append(s);
    }

    @NotNull
    protected DdlBuilder append(@NotNull final String s){
        myStringBuilder.append(s);
        return this;
    }

    @NotNull
    public DdlBuilder keyword(@NotNull final String keyword){
        return plain(myKeywordMode.apply(keyword));
    }

    /**
     * Writes the words separated by single spaces with no leading or trailing space; for example,
     * "primary" and "key" in UPPER mode become "PRIMARY KEY".
     */
    @NotNull
    public DdlBuilder keywords(@NotNull final String... words){
        boolean firstTime = true;
        for(final String word : words){
            if(firstTime) firstTime = false;
            else space();
            keyword(word);
        }
        return this;
    }

    /**
     * Statement breaks are placed only between elements, so a single element yields no separator
     * and the caller ends the last statement.
     */
    @NotNull
    public DdlBuilder elements(@NotNull final Collection<? extends DbElement> elements){
        boolean firstTime = true;
        for(final DbElement element : elements){
            if(firstTime) firstTime = false;
            else newStatement();
            element(element);
        }
        return this;
    }

    /**
     * Dispatches on element kind; the checks run in order and the first match wins, and anything
     * unmatched falls to other().
     */
    @NotNull
    public DdlBuilder element(@NotNull final DbElement element){
        if(element instanceof DbTableElement) return table((DbTableElement)element);
        else if(element instanceof DbColumnElement) return column((DbColumnElement)element);
        else if(element instanceof DbForeignKey) return foreignKey((DbForeignKey)element);
        else if(element instanceof DbTableKey) return key((DbTableKey)element);
        else if(element instanceof DbProcedureElement) return procedure((DbProcedureElement)element);
        else return other(element);
    }

    @NotNull
    private DdlBuilder procedure(@NotNull final DbProcedureElement element){
        return GenericDialect.INSTANCE.sqlDefineProcedure(this, element);
    }

    /**
     * Walks all descendants and renders table and column elements through element() without
     * descending into them, since they render their own children. Other elements are searched
     * further, so nested tables and columns are still found.
     */
    @NotNull
    public DdlBuilder other(@NotNull final DbElement element){
        element.acceptChildren(new PsiRecursiveElementVisitor(){
            public void visitElement(final PsiElement element){
                if((element instanceof DbTableElement) || (element instanceof DbColumnElement)){
                    final int position = myStringBuilder.length();
                    DdlBuilder.this.element((DbElement)element);
                    // A newline is added only when the element actually wrote text, so elements
                    // that produce nothing leave no blank lines.
                    if(myStringBuilder.length() > position) newLine();
                } else{
                    super.visitElement(element);
                }
            }
        });
        return this;
    }

    /**
     * The table's own primary key is written as a primary key definition; any other key is written
     * as an index creation with empty extra arguments.
     */
    @NotNull
    public DdlBuilder key(@NotNull final DbTableKey key){
        final DatabaseDialect dialect = DbImplUtil.guessDatabaseDialect(key);
        if(key.getTable().getPrimaryKey() == key){
            return dialect.sqlDefinePrimaryKey(this, key);
        } else{
            return dialect.sqlCreateIndex(this, key, "", "", "");
        }
    }

    @NotNull
    public DdlBuilder foreignKey(@NotNull final DbForeignKey key){
        return DbImplUtil.guessDatabaseDialect(key).sqlDefineForeignKey(this, key, false);
    }

    /**
     * Type names are lowercased with the default locale before writing, so "VARCHAR" becomes
     * "varchar".
     */
    @NotNull
    public DdlBuilder type(@NotNull String type){
        type = type.toLowerCase();
        return plain(type);
    }

    @NotNull
    public DdlBuilder column(@NotNull final DbColumnElement column){
        final DatabaseDialect dialect = DbImplUtil.guessDatabaseDialect(column);
        return dialect.sqlDefineColumn(this, column, false);
    }

    @NotNull
    public DdlBuilder literal(@NotNull final String literal){
        return plain(literal);
    }

    @NotNull
    public DdlBuilder ref(@Nullable final Object element, final String name){
        return plain(myIdentifierMode.apply(name));
    }


    @NotNull
    public DdlBuilder space(final int count){
        return plain(StringUtil.repeat(" ", count));
    }

    @NotNull
    public DdlBuilder space(){
        return space(1);
    }

    @NotNull
    public DdlBuilder tab(){
        return space(4);
    }

    public DdlBuilder newLine(){
        return plain("\n");
    }

    @NotNull
    public DdlBuilder symbol(@NotNull final String s){
        return plain(s);
    }

    @NotNull
    public DdlBuilder comment(@NotNull final String s){
        return plain(s);
    }

    /**
     * When quoting is on the name is wrapped in the dialect's quote characters first, and the
     * identifier case mode is then applied to the quoted string as a whole.
     */
    @NotNull
    public DdlBuilder identifier(@NotNull final String id, @NotNull final DatabaseDialect dialect){
        return ref(null, myQuoteIdentifiers ? (dialect.openQuote() + id + dialect.closeQuote()) : id);
    }

    @NotNull
    public DdlBuilder newName(@NotNull final String name, @NotNull final DatabaseDialect dialect){
        return identifier(name, dialect);
    }

    /**
     * Column and constraint references quote only when quoting is on and not suppressed for that
     * kind, matching shouldQuoteColumns and shouldQuoteConstraints.
     */
    @NotNull
    public DdlBuilder columnRef(@NotNull final DatabaseColumnInfo column, @NotNull final DatabaseDialect dialect){
        return
        ref(column,
            (myQuoteIdentifiers && !mySuppressQuoteColumns) ? (dialect.openQuote() + column.getName() + dialect.closeQuote()) : column.getName()
        );
    }

    @NotNull
    public DdlBuilder columnRef(@NotNull final String columnName, @NotNull final DatabaseDialect dialect){
        return
        ref(null,
            (myQuoteIdentifiers && !mySuppressQuoteColumns) ? (dialect.openQuote() + columnName + dialect.closeQuote()) : columnName
        );
    }

    @NotNull
    public DdlBuilder constraintRef(@NotNull final DatabaseTableKeyInfo key, @NotNull final DatabaseDialect dialect){
        return
        ref(null,
            (myQuoteIdentifiers && !mySuppressQuoteConstraints) ? (dialect.openQuote() + key.getName() + dialect.closeQuote()) : key.getName()
        );
    }

    @NotNull
    public DdlBuilder constraintRef(@NotNull final String constraintName, @NotNull final DatabaseDialect dialect){
        return
        ref(null,
            (myQuoteIdentifiers && !mySuppressQuoteConstraints) ? (dialect.openQuote() + constraintName + dialect.closeQuote()) : constraintName
        );
    }

    /**
     * Qualification is skipped when the element lies in the current default schema. Example: with
     * ("db","public") on top of the stack, an element in ("db","public") is written as its bare
     * name, while one in ("db","audit") is written as the dialect's qualified name. An empty stack
     * qualifies every element.
     */
    @NotNull
    public DdlBuilder qualifiedRef(@NotNull final DatabaseElementInfo element, @NotNull final DatabaseDialect dialect){
        final Pair<String, String> pair = myDefaultSchemas.peek();
        // Pair.equals compares both parts, so matching only the schema while the catalog differs
        // still qualifies.
        if(myQualifyReferences && (pair == null || !pair.equals(Pair.create(element.getCatalog(), element.getSchema())))){
            dialect.qualifiedIdentifier(this, element.getName(), element);
        } else{
            identifier(element.getName(), dialect);
        }
        return this;
    }

    @NotNull
    public DdlBuilder qualifiedRefOpt(@NotNull final String name, @Nullable final DatabaseElementInfo element, @NotNull final DatabaseDialect dialect){
        final Pair<String, String> pair = myDefaultSchemas.peek();
        if(myQualifyReferences && element != null && (pair == null || !pair.equals(Pair.create(element.getCatalog(), element.getSchema())))){
            dialect.qualifiedIdentifier(this, name, element);
        } else{
            identifier(name, dialect);
        }
        return this;
    }

    /**
     * Writes catalog, schema and classifier prefixes, each followed by ".", skipping empty or null
     * parts. Example: name "t", schema "s", others null gives "s.t", with each part quoted if
     * quoting is on.
     */
    @NotNull
    public DdlBuilder qualifiedRef(@NotNull String name, @Nullable String schemaName, @Nullable String catalogName, @Nullable String classifierName, @NotNull DatabaseDialect dialect){
        if(StringUtil.isNotEmpty(catalogName)) identifier(catalogName, dialect).symbol(".");
        if(StringUtil.isNotEmpty(schemaName)) identifier(schemaName, dialect).symbol(".");
        if(StringUtil.isNotEmpty(classifierName)) identifier(classifierName, dialect).symbol(".");
        return identifier(name, dialect);
    }

    @NotNull
    public DdlBuilder table(@NotNull final DbTableElement table){
        final DatabaseDialect dialect = DbImplUtil.guessDatabaseDialect(table);
        return dialect.sqlCreateTable(this, Collections.singletonList(table), true);
    }

    /**
     * Without sorting the same list is returned; with sorting a new list ordered by name is
     * returned and the input is left as it was.
     */
    public <T extends DatabaseNamedElementInfo> List<T> sortKeysIfNeeded(final List<T> classifiers){
        if(!mySortElements) return classifiers;
        final ArrayList<T> keys = new ArrayList<T>(classifiers);
        Collections.sort(keys, new Comparator<T>(){
            public int compare(@NotNull final T o1, @NotNull final T o2){
                return Comparing.compare(o1.getName(), o2.getName());
            }
        });
        return keys;
    }

    public boolean isJdbcOdbc(){
        return myJdbcOdbc;
    }

    @NotNull
    public DdlBuilder jdbcOdbc(final boolean jdbcOdbc){
        myJdbcOdbc = jdbcOdbc;
        return this;
    }

    @NotNull
    public DdlBuilder skipExternalReferences(final boolean mySkipExternalReferences){
        this.mySkipExternalReferences = mySkipExternalReferences;
        return this;
    }


    public boolean skipExternalReferences(){
        return mySkipExternalReferences;
    }


    public boolean shouldQuoteIdentifiers(){
        return myQuoteIdentifiers;
    }

    public boolean shouldQuoteColumns(){
        return myQuoteIdentifiers && !mySuppressQuoteColumns;
    }

    public boolean shouldQuoteConstraints(){
        return myQuoteIdentifiers && !mySuppressQuoteConstraints;
    }

    @NotNull
    public DdlBuilder quoteIdentifiers(final boolean quoteIdentifiers){
        myQuoteIdentifiers = quoteIdentifiers;
        return this;
    }

    @NotNull
    public DdlBuilder suppressQuoteColumns(final boolean mySuppressQuoteColumns){
        this.mySuppressQuoteColumns = mySuppressQuoteColumns;
        return this;
    }


    /**
     * Each push must be matched by popDefaultSchema, since qualifiedRef and qualifiedRefOpt
     * compare against the top entry only.
     */
    @NotNull
    public DdlBuilder pushDefaultSchema(final String catalog, final String schema){
        myDefaultSchemas.push(Pair.create(catalog, schema));
        return this;
    }

    @NotNull
    public DdlBuilder popDefaultSchema(){
        myDefaultSchemas.pop();
        return this;
    }


    @NotNull
    public DdlBuilder suppressQuoteConstraints(final boolean mySuppressQuoteConstraints){
        this.mySuppressQuoteConstraints = mySuppressQuoteConstraints;
        return this;
    }

    /**
     * Produces HTML-highlighted DDL: text goes through plain(), which escapes it, while markup
     * goes through append() unescaped. Styles nest through a stack, and each typed method pushes a
     * scheme style, writes and pops.
     */
    public static class Colored extends DdlBuilder{

        /**
         * Scheme read once when the builder is created; later scheme changes do not affect this
         * instance.
         */
        @NotNull
        protected EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
        @NotNull
        protected LinkedList<TextAttributes> myStack = new LinkedList<TextAttributes>();
        /**
         * True between an opening and a closing "'" symbol, so the quoted text between them stays
         * inside one string-colored span.
         */
        protected boolean myQuoteState;

        public Colored(final StringBuilder sb){
            super(sb);
        }

        public Colored(){
        }

        @NotNull
        public Colored pushStyle(final TextAttributesKey key){
            return pushStyle(scheme.getAttributes(key));
        }

        /**
         * Null attributes are still pushed so that the matching popStyle removes the right entry,
         * but they write no markup.
         */
        @NotNull
        public Colored pushStyle(@Nullable final TextAttributes attributes){
            myStack.addLast(attributes);
            if(attributes != null) setAttributes(attributes, true);
            return this;
        }

        @NotNull
        public Colored popStyle(){
            final TextAttributes attributes = myStack.removeLast();
            if(attributes != null) setAttributes(attributes, false);
            return this;
        }

        /**
         * Opens with font, then italic, then bold, and closes in reverse order so the tags nest
         * correctly. The font tag is written only when a foreground color exists, and a background
         * color is added only inside that tag.
         */
        protected void setAttributes(@Nullable final TextAttributes attributes, final boolean enable){
            if(attributes == null) return;
            final int fontType = attributes.getFontType();
            final Color color = attributes.getForegroundColor();
            if(enable){
                if(color != null){
                    append("<font").append(" color=\"#").append(ColorUtil.toHex(color)).append("\"");
                    final Color bg = attributes.getBackgroundColor();
                    if(bg != null){
                        append(" bgcolor=\"#").append(ColorUtil.toHex(bg)).append("\"");
                    }
                    append(">");
                }
                if((fontType & Font.ITALIC) != 0){
                    append("<i>");
                }
                if((fontType & Font.BOLD) != 0){
                    append("<b>");
                }
            } else{
                // Closing tags are derived from the same attributes object as the opening ones,
                // which is why popStyle re-reads them from the stack.
                if((fontType & Font.BOLD) != 0){
                    append("</b>");
                }
                if((fontType & Font.ITALIC) != 0){
                    append("</i>");
                }
                if(color != null){
                    append("</font>");
                }
            }
        }

        /**
         * All text written through the base primitives is escaped here, because every one of them
         * ends in plain().
         */
        @NotNull
        public Colored plain(@NotNull final String s){
            return (Colored)super.plain(escapeHtml(s));
        }

        /**
         * The ampersand is replaced first so the entities added afterwards are not escaped again.
         * Example: "a<b&c" becomes "a&lt;b&amp;c".
         */
        private static String escapeHtml(final String s){
            if(s == null) return null;
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        /**
         * Pushes and pops one style around the text, so the text ends up inside the tags for that
         * key.
         */
        @NotNull
        public Colored plain(@NotNull final String s, @Nullable final TextAttributesKey key){
            return pushStyle(key).plain(s).popStyle();
        }

        public DdlBuilder newLine(){
            return super.newLine();
        }

        @NotNull
        public DdlBuilder newStatement(){
            return super.newStatement();
        }

        @NotNull
        protected Colored append(@NotNull final String s){
            return (Colored)super.append(s);
        }

        /**
         * The keyword case mode is still applied by the base method; only the KEYWORD styling is
         * added.
         */
        @NotNull
        public Colored keyword(@NotNull final String keyword){
            pushStyle(SyntaxHighlighterColors.KEYWORD);
            super.keyword(keyword);
            return popStyle();
        }

        /**
         * Quotes toggle string styling across calls; every other symbol gets its own short style
         * span.
         */
        @NotNull
        public Colored symbol(@NotNull final String s){
            // Opening quote: the state turns on, the style is pushed, then "'" is written inside
            // it. Closing quote: "'" is written first, then the style is popped, so both quotes
            // are colored.
            if("'".equals(s)){
                myQuoteState = !myQuoteState;
                if(myQuoteState) pushStyle(SyntaxHighlighterColors.STRING);
                super.symbol(s);
                if(!myQuoteState) popStyle();
            } else{
                // Symbols outside this set get a null key and are written with the style stack
                // left balanced.
                TextAttributesKey key = null;
                {
                    if(".".equals(s)) key = SyntaxHighlighterColors.DOT;
                    else if(",".equals(s)) key = SyntaxHighlighterColors.COMMA;
                    else if("(".equals(s) || ")".equals(s)) key = SyntaxHighlighterColors.PARENTHS;
                    else if(";".equals(s)) key = SyntaxHighlighterColors.JAVA_SEMICOLON;
                }
                pushStyle(key);
                super.symbol(s);
                return popStyle();
            }
            return this;
        }

        @NotNull
        public Colored comment(@NotNull final String s){
            pushStyle(SyntaxHighlighterColors.LINE_COMMENT);
            super.comment(s);
            return popStyle();
        }

        @NotNull
        public Colored type(@NotNull final String s){
            pushStyle(SyntaxHighlighterColors.KEYWORD);
            super.type(s);
            return popStyle();
        }

        /**
         * Literals containing a single or double quote are styled as strings and all others as
         * numbers. Example: "'abc'" is styled STRING and "42" NUMBER.
         */
        @NotNull
        public Colored literal(@NotNull final String s){
            final TextAttributesKey key = (s.indexOf('\'') > -1 || s.indexOf('"') > -1) ? SyntaxHighlighterColors.STRING :
                                          SyntaxHighlighterColors.NUMBER;
            pushStyle(key);
            super.literal(s);
            return popStyle();
        }

        @NotNull
        public Colored ref(@Nullable final Object element, final String name){
            return (Colored)super.ref(element, name);
        }
    }
}
