// Stand-in for the IDE platform's InlayModel: adds inlays to an editor (here: they are made, not drawn).
package com.intellij.openapi.editor;

public class InlayModel {
  public <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, T renderer) {
    return create(offset, renderer);
  }

  public <T extends EditorCustomElementRenderer> Inlay<T> addBlockElement(int offset, InlayProperties properties, T renderer) {
    return create(offset, renderer);
  }

  private static <T extends EditorCustomElementRenderer> Inlay<T> create(int offset, T renderer) {
    return new Inlay<>() {
      @Override
      public Editor getEditor() {
        return null;
      }

      @Override
      public T getRenderer() {
        return renderer;
      }

      @Override
      public int getOffset() {
        return offset;
      }

      @Override
      public void dispose() {
      }
    };
  }
}
