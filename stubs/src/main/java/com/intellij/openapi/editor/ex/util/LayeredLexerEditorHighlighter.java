// Stand-in for the IDE platform's LayeredLexerEditorHighlighter: an editor highlighter whose tokens of some types are coloured by another layer's highlighter.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public class LayeredLexerEditorHighlighter extends LexerEditorHighlighter {
  private final Map<IElementType, LayerDescriptor> myLayers = new LinkedHashMap<>();

  public LayeredLexerEditorHighlighter(@NotNull SyntaxHighlighter highlighter, @NotNull EditorColorsScheme scheme) {
    super(highlighter, scheme);
  }

  public synchronized void registerLayer(@NotNull IElementType tokenType, @NotNull LayerDescriptor layerHighlighter) {
    myLayers.put(tokenType, layerHighlighter);
  }

  public synchronized void unregisterLayer(@NotNull IElementType tokenType) {
    myLayers.remove(tokenType);
  }

  /** The layer that colours the text of tokens of the type, or null. */
  @Nullable
  public synchronized LayerDescriptor getLayer(@NotNull IElementType tokenType) {
    return myLayers.get(tokenType);
  }
}
