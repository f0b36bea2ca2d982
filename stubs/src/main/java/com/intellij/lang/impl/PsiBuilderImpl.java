// Stand-in for the IDE platform's PsiBuilderImpl: lexes the whole text up front, hands the parser the
// tokens with whitespace and comments skipped, records its markers and builds the tree from them.
package com.intellij.lang.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesAndCommentsBinder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.LazyParseableElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.PsiCommentImpl;
import com.intellij.psi.impl.source.tree.PsiErrorElementImpl;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.ICustomParsingType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.ILazyParseableElementType;
import com.intellij.psi.tree.ILazyParseableElementTypeBase;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.CharTable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class PsiBuilderImpl extends UserDataHolderBase implements PsiBuilder {
  /**
   * Leaf text is kept as the lexer gave it, whereas the platform's builder interns leaf text
   * through a char table.
   */
  private static final CharTable CHAR_TABLE = text -> text;

  private final Project myProject;
  private final ParserDefinition myDefinition;
  private final TokenSet myWhitespaces;
  private final TokenSet myComments;
  private final CharSequence myText;
  private IElementType[] myLexTypes = new IElementType[64];
  private int[] myLexStarts = new int[65];
  private int myLexemeCount;
  private int myCurrentLexeme;
  private final List<Production> myProduction = new ArrayList<>();

  public PsiBuilderImpl(@Nullable Project project, @Nullable ParserDefinition definition, @NotNull Lexer lexer, @NotNull CharSequence text) {
    this(project, definition,
         definition != null ? definition.getWhitespaceTokens() : TokenSet.create(TokenType.WHITE_SPACE),
         definition != null ? definition.getCommentTokens() : TokenSet.EMPTY, lexer, text);
  }

  public PsiBuilderImpl(@Nullable Project project, @Nullable ParserDefinition definition, @NotNull TokenSet whitespaces,
                        @NotNull TokenSet comments, @NotNull Lexer lexer, @NotNull CharSequence text) {
    myProject = project;
    myDefinition = definition;
    myWhitespaces = whitespaces;
    myComments = comments;
    myText = text;
    lexer.start(text, 0, text.length(), 0);
    while (lexer.getTokenType() != null) {
      if (myLexemeCount + 1 >= myLexTypes.length) {
        myLexTypes = java.util.Arrays.copyOf(myLexTypes, myLexTypes.length * 2);
        myLexStarts = java.util.Arrays.copyOf(myLexStarts, myLexTypes.length + 1);
      }
      myLexTypes[myLexemeCount] = lexer.getTokenType();
      myLexStarts[myLexemeCount] = lexer.getTokenStart();
      myLexemeCount++;
      lexer.advance();
    }
    myLexStarts[myLexemeCount] = text.length();
  }

  /** The parser definition the tree around a node was built with, for a chameleon whose language has none. */
  public static @Nullable ParserDefinition findDefinition(@Nullable ASTNode node) {
    for (ASTNode n = node; n != null; n = n.getTreeParent()) {
      if (n instanceof CompositeElement && ((CompositeElement)n).getParserDefinition() != null) {
        return ((CompositeElement)n).getParserDefinition();
      }
      ParserDefinition byLanguage = LanguageParserDefinitions.INSTANCE.forLanguage(n.getElementType().getLanguage());
      if (byLanguage != null) return byLanguage;
    }
    return null;
  }

  public int getLexemeCount() {
    return myLexemeCount;
  }

  @Override
  public @Nullable Project getProject() {
    return myProject;
  }

  @Override
  public @NotNull CharSequence getOriginalText() {
    return myText;
  }

  private boolean isSkipped(IElementType type) {
    return myWhitespaces.contains(type) || myComments.contains(type);
  }

  private void skipWhitespace() {
    while (myCurrentLexeme < myLexemeCount && isSkipped(myLexTypes[myCurrentLexeme])) {
      myCurrentLexeme++;
    }
  }

  @Override
  public void advanceLexer() {
    skipWhitespace();
    if (myCurrentLexeme < myLexemeCount) myCurrentLexeme++;
  }

  @Override
  public @Nullable IElementType getTokenType() {
    skipWhitespace();
    return myCurrentLexeme < myLexemeCount ? myLexTypes[myCurrentLexeme] : null;
  }

  @Override
  public void remapCurrentToken(IElementType type) {
    skipWhitespace();
    if (myCurrentLexeme < myLexemeCount) myLexTypes[myCurrentLexeme] = type;
  }

  @Override
  public @Nullable IElementType lookAhead(int steps) {
    skipWhitespace();
    int index = myCurrentLexeme;
    while (steps > 0 && index < myLexemeCount) {
      index++;
      while (index < myLexemeCount && isSkipped(myLexTypes[index])) index++;
      steps--;
    }
    return index < myLexemeCount ? myLexTypes[index] : null;
  }

  @Override
  public @Nullable IElementType rawLookup(int steps) {
    int index = myCurrentLexeme + steps;
    return index >= 0 && index < myLexemeCount ? myLexTypes[index] : null;
  }

  @Override
  public int rawTokenTypeStart(int steps) {
    // An index before the first token gives the first token's start here, where the platform's
    // builder gives -1.
    int index = Math.max(0, Math.min(myLexemeCount, myCurrentLexeme + steps));
    return myLexStarts[index];
  }

  @Override
  public int rawTokenIndex() {
    return myCurrentLexeme;
  }

  @Override
  public @Nullable String getTokenText() {
    skipWhitespace();
    if (myCurrentLexeme >= myLexemeCount) return null;
    return myText.subSequence(myLexStarts[myCurrentLexeme], myLexStarts[myCurrentLexeme + 1]).toString();
  }

  @Override
  public int getCurrentOffset() {
    skipWhitespace();
    return myLexStarts[myCurrentLexeme];
  }

  @Override
  public boolean eof() {
    skipWhitespace();
    return myCurrentLexeme >= myLexemeCount;
  }

  /**
   * Debug mode is ignored in this stub, whereas the platform's builder uses it for extra checks on
   * how markers are made and finished.
   */
  @Override
  public void setDebugMode(boolean dbgMode) {
  }

  @Override
  public @NotNull Marker mark() {
    skipWhitespace();
    StartMarker marker = new StartMarker(myCurrentLexeme);
    myProduction.add(marker);
    return marker;
  }

  @Override
  public void error(@NotNull String messageText) {
    skipWhitespace();
    if (!myProduction.isEmpty()) {
      Production last = myProduction.get(myProduction.size() - 1);
      // a second error at the same place adds nothing
      if (last instanceof ErrorItem && ((ErrorItem)last).myLexeme == myCurrentLexeme) return;
    }
    myProduction.add(new ErrorItem(messageText, myCurrentLexeme));
  }

  /** Every marker started, finished and error reported so far, in the order the parser made them. */
  @Override
  public @NotNull List<? extends Production> getProductions() {
    return new AbstractList<Production>() {
      @Override
      public Production get(int index) {
        return myProduction.get(index);
      }

      @Override
      public int size() {
        return myProduction.size();
      }
    };
  }

  private int indexOf(Production production) {
    for (int i = myProduction.size() - 1; i >= 0; i--) {
      if (myProduction.get(i) == production) return i;
    }
    throw new IllegalStateException("Marker is no longer in the builder: " + production);
  }

  private abstract class ProductionImpl implements Production {
    @Override
    public int getStartOffset() {
      return myLexStarts[Math.min(startLexeme(), myLexemeCount)];
    }

    @Override
    public int getEndOffset() {
      return myLexStarts[Math.min(endLexeme(), myLexemeCount)];
    }

    abstract int startLexeme();

    abstract int endLexeme();
  }

  private final class StartMarker extends ProductionImpl implements Marker {
    private final int myLexeme;
    private IElementType myType;
    private DoneMarker myDone;
    private String myErrorMessage;
    private boolean myCollapsed;
    private WhitespacesAndCommentsBinder myLeftBinder = WhitespacesBinders.DEFAULT_LEFT_BINDER;
    private WhitespacesAndCommentsBinder myRightBinder = WhitespacesBinders.DEFAULT_RIGHT_BINDER;

    StartMarker(int lexeme) {
      myLexeme = lexeme;
    }

    @Override
    public IElementType getTokenType() {
      return myType;
    }

    @Override
    int startLexeme() {
      return myLexeme;
    }

    @Override
    int endLexeme() {
      return myDone != null ? myDone.myLexeme : myLexeme;
    }

    @Override
    public @NotNull Marker precede() {
      StartMarker marker = new StartMarker(myLexeme);
      myProduction.add(indexOf(this), marker);
      return marker;
    }

    @Override
    public void drop() {
      myProduction.remove(indexOf(this));
      if (myDone != null) {
        myProduction.remove(indexOf(myDone));
        myDone = null;
      }
    }

    @Override
    public void rollbackTo() {
      int index = indexOf(this);
      myProduction.subList(index, myProduction.size()).clear();
      myCurrentLexeme = myLexeme;
    }

    private void finish(IElementType type, int lexeme, int productionIndex) {
      if (myDone != null) throw new IllegalStateException("Marker already done: " + myType);
      myType = type;
      myDone = new DoneMarker(this, lexeme);
      myProduction.add(productionIndex, myDone);
    }

    @Override
    public void done(@NotNull IElementType type) {
      skipWhitespace();
      finish(type, myCurrentLexeme, myProduction.size());
    }

    @Override
    public void collapse(@NotNull IElementType type) {
      done(type);
      myCollapsed = true;
    }

    @Override
    public void doneBefore(@NotNull IElementType type, @NotNull com.intellij.lang.SyntaxTreeBuilder.Marker before) {
      StartMarker b = (StartMarker)before;
      finish(type, b.myLexeme, indexOf(b));
    }

    @Override
    public void doneBefore(@NotNull IElementType type, @NotNull com.intellij.lang.SyntaxTreeBuilder.Marker before, @NotNull String errorMessage) {
      StartMarker b = (StartMarker)before;
      int index = indexOf(b);
      myProduction.add(index, new ErrorItem(errorMessage, b.myLexeme));
      finish(type, b.myLexeme, index + 1);
    }

    @Override
    public void errorBefore(@NotNull String message, @NotNull com.intellij.lang.SyntaxTreeBuilder.Marker before) {
      myErrorMessage = message;
      doneBefore(TokenType.ERROR_ELEMENT, before);
    }

    @Override
    public void error(@NotNull String message) {
      myErrorMessage = message;
      done(TokenType.ERROR_ELEMENT);
    }

    @Override
    public void setCustomEdgeTokenBinders(@Nullable WhitespacesAndCommentsBinder left, @Nullable WhitespacesAndCommentsBinder right) {
      if (left != null) myLeftBinder = left;
      if (right != null) myRightBinder = right;
    }

    @Override
    public String toString() {
      return "Marker(" + myType + ")";
    }
  }

  private final class DoneMarker extends ProductionImpl {
    private final StartMarker myStart;
    private final int myLexeme;

    DoneMarker(StartMarker start, int lexeme) {
      myStart = start;
      myLexeme = lexeme;
    }

    @Override
    public IElementType getTokenType() {
      return myStart.myType;
    }

    @Override
    int startLexeme() {
      return myStart.myLexeme;
    }

    @Override
    int endLexeme() {
      return myLexeme;
    }
  }

  private final class ErrorItem extends ProductionImpl {
    private final String myMessage;
    private final int myLexeme;

    ErrorItem(String message, int lexeme) {
      myMessage = message;
      myLexeme = lexeme;
    }

    @Override
    public IElementType getTokenType() {
      return TokenType.ERROR_ELEMENT;
    }

    @Override
    int startLexeme() {
      return myLexeme;
    }

    @Override
    int endLexeme() {
      return myLexeme;
    }
  }

  // ---- building the tree

  /** Where a node edge at a lexeme goes once the binder has placed it among the whitespace and comments before it. */
  private int bindEdge(int lexeme, WhitespacesAndCommentsBinder binder) {
    int first = lexeme;
    while (first > 0 && isSkipped(myLexTypes[first - 1])) first--;
    if (first == lexeme) return lexeme;
    List<IElementType> tokens = new ArrayList<>();
    for (int i = first; i < lexeme; i++) tokens.add(myLexTypes[i]);
    final int base = first;
    int edge = binder.getEdgePosition(tokens, first == 0 || lexeme == myLexemeCount,
                                      i -> myText.subSequence(myLexStarts[base + i], myLexStarts[base + i + 1]));
    return first + Math.max(0, Math.min(edge, tokens.size()));
  }

  private CharSequence text(int fromLexeme, int toLexeme) {
    return myText.subSequence(myLexStarts[fromLexeme], myLexStarts[toLexeme]);
  }

  @Override
  public @NotNull ASTNode getTreeBuilt() {
    if (myProduction.isEmpty() || !(myProduction.get(0) instanceof StartMarker) || ((StartMarker)myProduction.get(0)).myDone == null) {
      throw new IllegalStateException("The parser must finish one root marker around the whole text");
    }
    StartMarker root = (StartMarker)myProduction.get(0);
    CompositeElement rootNode = createComposite(root.myType, myText);
    rootNode.setParserDefinition(myDefinition);
    List<CompositeElement> nodes = new ArrayList<>();
    List<StartMarker> open = new ArrayList<>();
    nodes.add(rootNode);
    open.add(root);
    int pos = 0;
    DoneMarker skipUntil = null;
    for (int i = 1; i < myProduction.size(); i++) {
      Production p = myProduction.get(i);
      if (skipUntil != null) {
        if (p == skipUntil) skipUntil = null;
        continue;
      }
      if (p == root.myDone) break;
      CompositeElement top = nodes.get(nodes.size() - 1);
      if (p instanceof StartMarker) {
        StartMarker marker = (StartMarker)p;
        if (marker.myDone == null) continue;
        int start = Math.max(pos, bindEdge(marker.myLexeme, marker.myLeftBinder));
        pos = addLeaves(top, pos, start);
        if (marker.myCollapsed) {
          int end = Math.max(start, bindEdge(marker.myDone.myLexeme, marker.myRightBinder));
          top.rawAddChildren(createCollapsed(marker.myType, text(start, end)));
          pos = end;
          skipUntil = marker.myDone;
          continue;
        }
        CompositeElement node = marker.myType == TokenType.ERROR_ELEMENT
                                ? new PsiErrorElementImpl(marker.myErrorMessage)
                                : createComposite(marker.myType, null);
        top.rawAddChildren(node);
        nodes.add(node);
        open.add(marker);
      }
      else if (p instanceof DoneMarker) {
        DoneMarker done = (DoneMarker)p;
        int index = open.lastIndexOf(done.myStart);
        // A done marker whose start is not open is skipped, and one that closes an outer marker
        // also closes those still open inside it; the platform's builder treats such crossing
        // markers as an unbalanced tree.
        if (index < 0) continue;
        CompositeElement node = nodes.get(index);
        int end = Math.max(pos, bindEdge(done.myLexeme, done.myStart.myRightBinder));
        pos = addLeaves(nodes.get(nodes.size() - 1), pos, end);
        while (nodes.size() > index) {
          nodes.remove(nodes.size() - 1);
          open.remove(open.size() - 1);
        }
        if (node instanceof LazyParseableElement) ((LazyParseableElement)node).setParsed();
      }
      else {
        ErrorItem error = (ErrorItem)p;
        // an error binds left across the whitespace and comments before it, as the end of a marker does
        pos = addLeaves(top, pos, Math.max(pos, bindEdge(error.myLexeme, WhitespacesBinders.DEFAULT_RIGHT_BINDER)));
        top.rawAddChildren(new PsiErrorElementImpl(error.myMessage));
      }
    }
    // Every token after the last one placed, including any past the root marker's end, goes into
    // the innermost open node without complaint; the platform's builder reports tokens it could
    // not put into the tree as an error.
    addLeaves(nodes.get(nodes.size() - 1), pos, myLexemeCount);
    if (rootNode instanceof LazyParseableElement) ((LazyParseableElement)rootNode).setParsed();
    return rootNode;
  }

  private int addLeaves(CompositeElement parent, int from, int to) {
    for (int i = from; i < to; i++) {
      parent.rawAddChildren(createLeaf(myLexTypes[i], text(i, i + 1)));
    }
    return Math.max(from, to);
  }

  private TreeElement createLeaf(IElementType type, CharSequence text) {
    if (type instanceof ICustomParsingType) return (TreeElement)((ICustomParsingType)type).parse(text, CHAR_TABLE);
    if (type instanceof ILazyParseableElementTypeBase) return createChameleon(type, text);
    if (myWhitespaces.contains(type)) return new PsiWhiteSpaceImpl(type, text);
    if (myComments.contains(type)) return new PsiCommentImpl(type, text);
    // Leaves are made directly here, whereas the platform's builder makes them through ASTFactory,
    // so a language's factory can supply its own leaf classes.
    return new LeafPsiElement(type, text);
  }

  private TreeElement createCollapsed(IElementType type, CharSequence text) {
    if (type instanceof ILazyParseableElementTypeBase || type instanceof ICustomParsingType) return createLeaf(type, text);
    return new LeafPsiElement(type, text);
  }

  private static LazyParseableElement createChameleon(IElementType type, CharSequence text) {
    if (type instanceof ILazyParseableElementType) {
      ASTNode node = ((ILazyParseableElementType)type).createNode(text);
      if (node instanceof LazyParseableElement) return (LazyParseableElement)node;
    }
    return new LazyParseableElement(type, text);
  }

  /** The node for a finished marker; a lazy type's node gets its children from this builder, already parsed. */
  private static CompositeElement createComposite(IElementType type, @Nullable CharSequence rootText) {
    if (type instanceof IFileElementType) return new FileElement(type, rootText);
    if (type instanceof ILazyParseableElementType) return createChameleon(type, "");
    // Other types get a plain CompositeElement, whereas the platform's builder goes through
    // ASTFactory, which lets an ICompositeElementType or a language's factory make the node.
    return new CompositeElement(type);
  }
}
