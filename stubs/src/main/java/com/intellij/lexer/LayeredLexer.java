// Stand-in for the IDE platform's LayeredLexer: re-lexes the text of chosen base tokens with a layer lexer and gives the layer's tokens instead.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LayeredLexer extends DelegateLexer {
  private final Map<IElementType, Lexer> myLayers = new HashMap<>();
  private final Set<Lexer> mySelfStopping = new HashSet<>();
  private Lexer myCurrentLayer;
  private int myLayerBaseState;

  public LayeredLexer(@NotNull Lexer baseLexer) {
    super(baseLexer);
  }

  public void registerLayer(@NotNull Lexer lexer, IElementType @NotNull ... startTokens) {
    for (IElementType type : startTokens) myLayers.put(type, lexer);
  }

  public void registerSelfStoppingLayer(@NotNull Lexer lexer, IElementType @NotNull [] startTokens, IElementType @NotNull [] stopTokens) {
    // The base lexer here gives each start token whole, so the layer runs over the start token's text.
    registerLayer(lexer, startTokens);
    mySelfStopping.add(lexer);
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    super.start(buffer, startOffset, endOffset, initialState);
    myCurrentLayer = null;
    enterLayerIfNeeded();
  }

  private void enterLayerIfNeeded() {
    while (myCurrentLayer == null) {
      IElementType type = myDelegate.getTokenType();
      Lexer layer = type == null ? null : myLayers.get(type);
      if (layer == null) return;
      myLayerBaseState = myDelegate.getState();
      layer.start(myDelegate.getBufferSequence(), myDelegate.getTokenStart(), myDelegate.getTokenEnd(), 0);
      if (layer.getTokenType() != null) {
        myCurrentLayer = layer;
        return;
      }
      // An empty layer gives nothing: the base token is dropped only if it has no text.
      if (myDelegate.getTokenStart() < myDelegate.getTokenEnd()) return;
      myDelegate.advance();
    }
  }

  @Override
  public int getState() {
    return myCurrentLayer != null ? myLayerBaseState : super.getState();
  }

  @Override
  public IElementType getTokenType() {
    return myCurrentLayer != null ? myCurrentLayer.getTokenType() : super.getTokenType();
  }

  @Override
  public int getTokenStart() {
    return myCurrentLayer != null ? myCurrentLayer.getTokenStart() : super.getTokenStart();
  }

  @Override
  public int getTokenEnd() {
    return myCurrentLayer != null ? myCurrentLayer.getTokenEnd() : super.getTokenEnd();
  }

  @Override
  public void advance() {
    if (myCurrentLayer != null) {
      myCurrentLayer.advance();
      if (myCurrentLayer.getTokenType() != null) return;
      myCurrentLayer = null;
    }
    super.advance();
    enterLayerIfNeeded();
  }
}
