// Stand-in for the SQL plug-in's parser definition: an SQL file is read as its statements, each running to a semicolon
// outside quotes, comments (-- to the line's end, /* */) and dollar-quoted bodies ($$ ... $$, $tag$ ... $tag$); the
// lexer gives words (each of ". ( ) ," alone, else text up to one of them), strings, comments, semicolons and white space.
// A SELECT statement (SqlSelectStatement) holds its query
// (SqlQueryExpression), whose row type has the selected columns, as JSqlParser (Maven Central) reads the query; a CREATE TABLE
// statement is the table's definition (SqlDefinition), named as JSqlParser reads it.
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

import java.util.ArrayList;
import java.util.List;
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
  private static final Pattern CREATE_TABLE = Pattern.compile("(?i)create\\s+(temporary\\s+)?table\\s");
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
        PsiBuilder.Marker query = builder.mark();
        while (!builder.eof() && builder.getTokenType() != SEMICOLON) builder.advanceLexer();
        if (select) query.done(QUERY);
        else query.drop();
        if (!builder.eof()) builder.advanceLexer();
        statement.done(select ? SELECT_STATEMENT : STATEMENT);
      }
      file.done(root);
      return builder.getTreeBuilt();
    };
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

    private Table table() {
      try {
        return CCJSqlParserUtil.parse(getText()) instanceof CreateTable create ? create.getTable() : null;
      }
      catch (JSQLParserException e) {
        return null;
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
      String schema = table == null || table.getSchemaName() == null ? null : table.getSchemaName().replaceAll("^[\"`\\[]|[\"`\\]]$", "");
      return schema == null ? null : new DasObject() {
        public String getName() { return schema; }
        public ObjectKind getKind() { return ObjectKind.SCHEMA; }
        public DasObject getDasParent() { return null; }
      };
    }

    @Override
    public PsiElement getNameIdentifier() {
      // the table's own name: the statement's first token that is its name as written
      Table table = table();
      for (PsiElement child = getFirstChild(); child != null && table != null; child = child.getNextSibling()) {
        if (child.getText().equals(table.getName())) return child;
      }
      return null;
    }

    @Override
    public PsiElement getNameElement() {
      Table table = table();
      for (PsiElement child = getFirstChild(); child != null && table != null; child = child.getNextSibling()) {
        if (child.getText().startsWith(table.getFullyQualifiedName())) return child;
      }
      return null;
    }

    @Override
    public PsiElement setName(String name) {
      throw new com.intellij.util.IncorrectOperationException("SQL definitions are not renamed here");
    }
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
        if (!(CCJSqlParserUtil.parse(getText()) instanceof PlainSelect select)) return null;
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
