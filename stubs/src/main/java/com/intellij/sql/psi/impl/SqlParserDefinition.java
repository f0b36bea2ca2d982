// Stand-in for the SQL plug-in's parser definition: an SQL file is read as its statements, each running to a semicolon
// outside quotes, comments (-- to the line's end, /* */) and dollar-quoted bodies ($$ ... $$, $tag$ ... $tag$); the
// lexer gives words (each of ". ( ) ," alone, else text up to one of them), strings, comments, semicolons and white space.
// A SELECT statement (SqlSelectStatement) holds its query
// (SqlQueryExpression), whose row type has the selected columns, as JSqlParser (Maven Central) reads the query (or, where it
// can't, the select list); a CREATE TABLE statement is the table's definition (SqlDefinition), named as JSqlParser reads it,
// each of its column definitions a column's,
// and a CREATE FUNCTION or PROCEDURE statement a routine's. A name (words joined by ".", no keyword that JSqlParser reserves)
// is an SqlReferenceExpression: unless a definition's own name, it refers to what the project's SQL files define of that name
// (see Name).
package com.intellij.sql.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.LexerBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.sql.SqlFileType;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.psi.SqlLanguage;
import org.jetbrains.annotations.NotNull;

import com.intellij.database.types.DasTableType;
import com.intellij.database.types.DasType;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.sql.psi.SqlDefinition;
import com.intellij.sql.psi.SqlQueryExpression;
import com.intellij.sql.psi.SqlSelectStatement;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.sql.psi.SqlCompositeElementTypes;
import com.intellij.sql.psi.SqlReferenceElementType;
import com.intellij.sql.psi.SqlReferenceExpression;
import net.sf.jsqlparser.parser.ParserKeywordsUtils;
import net.sf.jsqlparser.statement.CreateFunctionalStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlParserDefinition implements ParserDefinition {
  public static final IFileElementType FILE = new IFileElementType("SQL_FILE", SqlLanguage.INSTANCE);
  public static final IElementType STATEMENT = new IElementType("SQL_STATEMENT", SqlLanguage.INSTANCE);
  public static final IElementType SELECT_STATEMENT = new IElementType("SQL_SELECT_STATEMENT", SqlLanguage.INSTANCE);
  public static final IElementType QUERY = new IElementType("SQL_QUERY_EXPRESSION", SqlLanguage.INSTANCE);
  public static final IElementType WORD = new IElementType("SQL_WORD", SqlLanguage.INSTANCE);
  public static final IElementType STRING = new IElementType("SQL_STRING", SqlLanguage.INSTANCE);
  public static final IElementType COMMENT = new IElementType("SQL_COMMENT", SqlLanguage.INSTANCE);
  public static final IElementType SEMICOLON = new IElementType(";", SqlLanguage.INSTANCE);
  public static final IElementType NAME = new IElementType("SQL_NAME", SqlLanguage.INSTANCE);
  public static final IElementType TABLE_ELEMENT = new IElementType("SQL_TABLE_ELEMENT", SqlLanguage.INSTANCE);
  private static final Pattern CREATE_TABLE = Pattern.compile("(?i)create\\s+(temporary\\s+)?table\\s");
  private static final Pattern CREATE_ROUTINE = Pattern.compile("(?i)create\\s+(or\\s+replace\\s+)?(function|procedure)\\s");
  private static final Set<String> KEYWORDS = Arrays.stream(ParserKeywordsUtils.ALL_RESERVED_KEYWORDS)
    .map(keyword -> ((String)keyword[0]).toLowerCase()).collect(Collectors.toSet());
  private static final Pattern DOLLAR_TAG = Pattern.compile("\\$[A-Za-z_]*\\$");

  @Override
  public @NotNull Lexer createLexer(Project project) {
    return new SqlLexer();
  }

  @Override
  public @NotNull PsiParser createParser(Project project) {
    return (root, builder) -> {
      PsiBuilder.Marker file = builder.mark();
      while (!builder.eof()) {
        if (builder.getTokenType() == SEMICOLON) {
          builder.advanceLexer();
          continue;
        }
        PsiBuilder.Marker statement = builder.mark();
        boolean select = "select".equalsIgnoreCase(builder.getTokenText()) || "with".equalsIgnoreCase(builder.getTokenText());
        boolean table = CREATE_TABLE.matcher(builder.getOriginalText().subSequence(builder.getCurrentOffset(), builder.getOriginalText().length())).lookingAt();
        PsiBuilder.Marker query = builder.mark();
        // A CREATE TABLE statement's elements (columns, constraints) are what its outer parentheses hold, between commas.
        PsiBuilder.Marker element = null;
        int depth = 0;
        while (!builder.eof() && builder.getTokenType() != SEMICOLON) {
          String token = builder.getTokenText();
          if (element != null && depth == 1 && (token.equals(",") || token.equals(")"))) {
            element.done(TABLE_ELEMENT);
            element = null;
          }
          depth += token.equals("(") ? 1 : token.equals(")") ? -1 : 0;
          if (isName(builder)) {
            PsiBuilder.Marker name = builder.mark();
            builder.advanceLexer();
            while (".".equals(builder.getTokenText())) {
              builder.advanceLexer();
              if (isName(builder)) builder.advanceLexer();
            }
            name.done(NAME);
          }
          else {
            builder.advanceLexer();
          }
          if (table && depth == 1 && (token.equals("(") || token.equals(","))) element = builder.mark();
        }
        if (element != null) element.drop();
        if (select) query.done(QUERY);
        else query.drop();
        if (!builder.eof()) builder.advanceLexer();
        statement.done(select ? SELECT_STATEMENT : STATEMENT);
      }
      file.done(root);
      return builder.getTreeBuilt();
    };
  }

  /** A word of a name: an identifier (not a keyword JSqlParser reserves) or a quoted one. */
  private static boolean isName(PsiBuilder builder) {
    String text = builder.getTokenText();
    if (builder.getTokenType() == STRING) return text.startsWith("\"") || text.startsWith("`");
    return builder.getTokenType() == WORD && (Character.isLetter(text.charAt(0)) || text.charAt(0) == '_') && !KEYWORDS.contains(text.toLowerCase());
  }

  @Override
  public @NotNull IFileElementType getFileNodeType() {
    return FILE;
  }

  @Override
  public @NotNull TokenSet getCommentTokens() {
    return TokenSet.create(COMMENT);
  }

  @Override
  public @NotNull TokenSet getStringLiteralElements() {
    return TokenSet.create(STRING);
  }

  @Override
  public @NotNull PsiElement createElement(ASTNode node) {
    if (node.getElementType() == SELECT_STATEMENT) return new SelectStatement(node);
    if (node.getElementType() == QUERY) return new QueryExpression(node);
    if (node.getElementType() == STATEMENT && CREATE_TABLE.matcher(node.getText()).lookingAt()) return new TableDefinition(node);
    if (node.getElementType() == STATEMENT && CREATE_ROUTINE.matcher(node.getText()).lookingAt()) return new RoutineDefinition(node);
    if (node.getElementType() == NAME) return new Name(node);
    if (node.getElementType() == TABLE_ELEMENT && node.getTreeParent().getPsi() instanceof TableDefinition table &&
        table.columnNames().contains(node.getFirstChildNode().getText())) {
      return new ColumnDefinition(node);
    }
    return new ASTWrapperPsiElement(node);
  }

  static class SelectStatement extends ASTWrapperPsiElement implements SqlSelectStatement {
    SelectStatement(ASTNode node) {
      super(node);
    }

    @Override
    public SqlQueryExpression getQueryExpression() {
      return findChildByClass(SqlQueryExpression.class);
    }
  }

  /** A table's definition: its name (and schema) as the statement gives them; it can't be renamed here. */
  static class TableDefinition extends ASTWrapperPsiElement implements SqlDefinition, com.intellij.psi.PsiNameIdentifierOwner {
    TableDefinition(ASTNode node) {
      super(node);
    }

    Table table() {
      try {
        return CCJSqlParserUtil.parse(getText()) instanceof CreateTable create ? create.getTable() : null;
      }
      catch (JSQLParserException e) {
        return null;
      }
    }

    /** Its columns' names as written. */
    List<String> columnNames() {
      try {
        return CCJSqlParserUtil.parse(getText()) instanceof CreateTable create && create.getColumnDefinitions() != null
               ? create.getColumnDefinitions().stream().map(column -> column.getColumnName()).toList() : List.of();
      }
      catch (JSQLParserException e) {
        return List.of();
      }
    }

    @Override
    public String getName() {
      Table table = table();
      return table == null ? null : table.getUnquotedName();
    }

    @Override
    public ObjectKind getKind() {
      return ObjectKind.TABLE;
    }

    @Override
    public DasObject getDasParent() {
      Table table = table();
      String schema = table == null || table.getSchemaName() == null ? null : unquote(table.getSchemaName());
      return schema == null ? null : new DasObject() {
        public String getName() { return schema; }
        public ObjectKind getKind() { return ObjectKind.SCHEMA; }
        public DasObject getDasParent() { return null; }
      };
    }

    @Override
    public PsiElement getNameIdentifier() {
      // the table's own name: the last word of its (maybe schema-qualified) name
      PsiElement name = getNameElement();
      return name == null ? null : name.getLastChild();
    }

    @Override
    public PsiElement getNameElement() {
      // the statement's first name that is the table's name as written
      Table table = table();
      for (PsiElement child = getFirstChild(); child != null && table != null; child = child.getNextSibling()) {
        if (child instanceof Name && child.getText().equals(table.getFullyQualifiedName())) return child;
      }
      return null;
    }

    @Override
    public PsiElement setName(String name) {
      throw new com.intellij.util.IncorrectOperationException("SQL definitions are not renamed here");
    }
  }

  /** A routine's definition: named (with its schema) as JSqlParser reads it. */
  static class RoutineDefinition extends TableDefinition implements SqlProcedureDefinitionImpl {
    RoutineDefinition(ASTNode node) {
      super(node);
    }

    @Override
    Table table() {
      try {
        return CCJSqlParserUtil.parse(getText()) instanceof CreateFunctionalStatement create
               ? new Table(List.of(create.getFunctionDeclarationParts().get(0).split("\\."))) : null;
      }
      catch (JSQLParserException e) {
        return null;
      }
    }

    @Override
    public ObjectKind getKind() {
      return ObjectKind.ROUTINE;
    }
  }

  /** A column's definition in its table's CREATE TABLE statement, named by its first word. */
  static class ColumnDefinition extends TableDefinition {
    ColumnDefinition(ASTNode node) {
      super(node);
    }

    @Override
    Table table() {
      return new Table(getFirstChild().getText());
    }

    @Override
    public ObjectKind getKind() {
      return ObjectKind.COLUMN;
    }

    @Override
    public DasObject getDasParent() {
      return (TableDefinition)getParent();
    }
  }

  /** A name, e.g. hr.emp: a call's name refers to the routines, one after FROM, JOIN, INTO, UPDATE or TABLE to the tables, any
   * other to the columns of the tables its statement names, that the SQL files of the project (and its own file) define of
   * that name (a qualified one: in the schema, or of the table, of that name). */
  static class Name extends ASTWrapperPsiElement implements SqlReferenceExpression {
    private static final Set<String> BEFORE_TABLE = Set.of("from", "join", "into", "update", "table");

    Name(ASTNode node) {
      super(node);
    }

    @Override
    public PsiPolyVariantReference getReference() {
      if (getParent() instanceof SqlDefinition definition && definition.getNameElement() == this) return null;
      return new PsiPolyVariantReferenceBase<>(this, new TextRange(0, getTextLength())) {
        @Override
        public ResolveResult[] multiResolve(boolean incompleteCode) {
          return Name.this.multiResolve(incompleteCode);
        }
      };
    }

    @Override
    public SqlReferenceElementType getReferenceElementType() {
      PsiElement next = PsiTreeUtil.nextVisibleLeaf(this), previous = PsiTreeUtil.prevVisibleLeaf(this);
      if (next != null && next.getText().equals("(")) return SqlCompositeElementTypes.SQL_FUNCTION_REFERENCE;
      if (previous != null && BEFORE_TABLE.contains(previous.getText().toLowerCase())) {
        return (SqlReferenceElementType)SqlCompositeElementTypes.SQL_TABLE_REFERENCE;
      }
      return SqlCompositeElementTypes.SQL_COLUMN_REFERENCE;
    }

    @Override
    public ResolveResult[] multiResolve(boolean incompleteCode) {
      ObjectKind kind = getReferenceElementType().getTargetKind();
      List<String> words = words();
      String name = words.get(words.size() - 1), qualifier = words.size() > 1 ? words.get(words.size() - 2) : null;
      List<SqlDefinition> candidates = new ArrayList<>();
      if (kind == ObjectKind.COLUMN) {
        // the columns of the statement's tables: of the one whose name or alias (the name after it) qualifies the column
        PsiElement statement = this;
        while (!(statement.getParent() instanceof PsiFile)) statement = statement.getParent();
        for (Name table : PsiTreeUtil.findChildrenOfType(statement, Name.class)) {
          if (table.getReferenceElementType().getTargetKind() != ObjectKind.TABLE) continue;
          PsiElement alias = PsiTreeUtil.nextVisibleLeaf(table);
          if (alias != null && alias.getText().equalsIgnoreCase("as")) alias = PsiTreeUtil.nextVisibleLeaf(alias);
          if (qualifier != null && !qualifier.equalsIgnoreCase(table.words().get(table.words().size() - 1)) &&
              !(alias != null && alias.getParent() instanceof Name && qualifier.equalsIgnoreCase(unquote(alias.getText())))) continue;
          for (ResolveResult result : table.multiResolve(false)) {
            candidates.addAll(PsiTreeUtil.getChildrenOfTypeAsList(result.getElement(), ColumnDefinition.class));
          }
        }
        qualifier = null;
      }
      else {
        Set<PsiFile> files = new LinkedHashSet<>(List.of(getContainingFile()));
        for (VirtualFile file : FileTypeIndex.getFiles(SqlFileType.INSTANCE, GlobalSearchScope.projectScope(getProject()))) {
          files.add(PsiManager.getInstance(getProject()).findFile(file));
        }
        for (PsiFile file : files) candidates.addAll(PsiTreeUtil.getChildrenOfTypeAsList(file, SqlDefinition.class));
      }
      List<SqlDefinition> found = new ArrayList<>();
      for (SqlDefinition definition : candidates) {
        if (definition.getKind() == kind && name.equalsIgnoreCase(definition.getName()) &&
            (qualifier == null || definition.getDasParent() != null && qualifier.equalsIgnoreCase(definition.getDasParent().getName()))) {
          found.add(definition);
        }
      }
      return PsiElementResolveResult.createResults(found);
    }

    /** Its words, unquoted. */
    private List<String> words() {
      return Arrays.stream(getText().split("\\s*\\.\\s*")).map(SqlParserDefinition::unquote).toList();
    }
  }

  /** A name without the quotes around it. */
  static String unquote(String name) {
    return name.replaceAll("^[\"`\\[]|[\"`\\]]$", "");
  }

  /** A query: its row type has a column for each selected item that has a name (its alias, else its column's name). */
  static class QueryExpression extends ASTWrapperPsiElement implements SqlQueryExpression {
    QueryExpression(ASTNode node) {
      super(node);
    }

    @Override
    public DasType getDasType() {
      List<String> names = new ArrayList<>();
      try {
        if (!(parse() instanceof PlainSelect select)) return null;
        for (SelectItem<?> item : select.getSelectItems()) {
          if (item.getAlias() != null) names.add(item.getAlias().getName());
          else if (item.getExpression() instanceof Column column) names.add(column.getColumnName());
        }
      }
      catch (JSQLParserException e) {
        return null;
      }
      return new DasTableType() {
        @Override
        public int getColumnCount() {
          return names.size();
        }

        @Override
        public String getColumnName(int index) {
          return names.get(index);
        }
      };
    }

    /** The query as JSqlParser reads it; where it can't (e.g. where a PHP variable stands for the table), its select list
     * alone: the text up to its FROM outside parentheses. */
    private net.sf.jsqlparser.statement.Statement parse() throws JSQLParserException {
      try {
        return CCJSqlParserUtil.parse(getText());
      }
      catch (JSQLParserException e) {
        int depth = 0;
        for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
          depth += child.getText().equals("(") ? 1 : child.getText().equals(")") ? -1 : 0;
          if (depth == 0 && child.getText().equalsIgnoreCase("from")) return CCJSqlParserUtil.parse(getText().substring(0, child.getStartOffsetInParent()));
        }
        throw e;
      }
    }
  }

  @Override
  public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new SqlFileImpl(viewProvider);
  }

  public static class SqlFileImpl extends PsiFileBase implements SqlFile {
    public SqlFileImpl(@NotNull FileViewProvider viewProvider) {
      super(viewProvider, SqlLanguage.INSTANCE);
    }

    @Override
    public @NotNull FileType getFileType() {
      return SqlFileType.INSTANCE;
    }
  }

  static class SqlLexer extends LexerBase {
    private CharSequence myBuffer;
    private int myEnd;
    private int myStart;
    private int myTokenEnd;
    private IElementType myType;

    @Override
    public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
      myBuffer = buffer;
      myEnd = endOffset;
      myTokenEnd = startOffset;
      advance();
    }

    @Override
    public void advance() {
      myStart = myTokenEnd;
      if (myStart >= myEnd) {
        myType = null;
        return;
      }
      String text = myBuffer.subSequence(myStart, myEnd).toString();
      char c = text.charAt(0);
      int end = 1;
      Matcher tag = DOLLAR_TAG.matcher(text);
      if (c == ';') {
        myType = SEMICOLON;
      }
      else if (Character.isWhitespace(c)) {
        while (end < text.length() && Character.isWhitespace(text.charAt(end))) end++;
        myType = TokenType.WHITE_SPACE;
      }
      else if (text.startsWith("--") || text.startsWith("/*")) {
        int close = text.startsWith("--") ? text.indexOf('\n') : text.indexOf("*/", 2) + 2;
        end = close <= 1 ? text.length() : close;
        myType = COMMENT;
      }
      else if (c == '\'' || c == '"' || c == '`') {
        int close = text.indexOf(c, 1);
        end = close < 0 ? text.length() : close + 1;
        myType = STRING;
      }
      else if (tag.lookingAt()) {
        int close = text.indexOf(tag.group(), tag.end());
        end = close < 0 ? text.length() : close + tag.group().length();
        myType = STRING;
      }
      else {
        // A word ends where a name does: at ".", "(", ")" and ",", each a word of its own.
        while (".(),".indexOf(c) < 0 && end < text.length() && !Character.isWhitespace(text.charAt(end)) &&
               ";'\"`.(),".indexOf(text.charAt(end)) < 0 && !text.startsWith("--", end) && !text.startsWith("/*", end)) end++;
        myType = WORD;
      }
      myTokenEnd = myStart + end;
    }

    @Override
    public int getState() {
      return 0;
    }

    @Override
    public IElementType getTokenType() {
      return myType;
    }

    @Override
    public int getTokenStart() {
      return myStart;
    }

    @Override
    public int getTokenEnd() {
      return myTokenEnd;
    }

    @Override
    public @NotNull CharSequence getBufferSequence() {
      return myBuffer;
    }

    @Override
    public int getBufferEnd() {
      return myEnd;
    }
  }
}
