package com.jetbrains.php.lang.folding;

import com.intellij.codeInsight.folding.CodeFoldingSettings;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;

/**
 * The settings are stored under this name in the shared editor.codeinsight.xml file, so the field
 * names in State become the persisted keys.
 */
@com.intellij.openapi.components.State(name         = "PhpCodeFoldingSettings",
    storages = @Storage(file = "$APP_CONFIG$/editor.codeinsight.xml")
)
public class PhpCodeFoldingConfiguration implements PersistentStateComponent<PhpCodeFoldingConfiguration.State> {
  @NotNull
  private State myState = new State();

  /**
   * The public field names are referenced as plain strings by the folding options provider, so
   * renaming one breaks both the stored value and its checkbox.
   */
  public static class State {
    public boolean COLLAPSE_PHP_TAGS     = false;
    public boolean COLLAPSE_HERE_DOCS    = false;
    /**
     * Imports are the only PHP region folded by default; every other region starts expanded.
     */
    public boolean COLLAPSE_IMPORTS      = true;
    public boolean COLLAPSE_FUNCTION_BODY = false;
    public boolean COLLAPSE_METHOD_BODY = false;
    public boolean COLLAPSE_CLASSES = false;
    public boolean COLLAPSE_ATTRIBUTE = false;
    public boolean COLLAPSE_ATTRIBUTE_LIST = false;
  }

  public static PhpCodeFoldingConfiguration getInstance() {
    return ServiceManager.getService(PhpCodeFoldingConfiguration.class);
  }

  public boolean isCollapsePhpTags() {
    return getState().COLLAPSE_PHP_TAGS;
  }

  public void setCollapsePhpTags(boolean collapseTags) {
    getState().COLLAPSE_PHP_TAGS = collapseTags;
  }

  public boolean isCollapseHereDocs() {
    return getState().COLLAPSE_HERE_DOCS;
  }

  public void setCollapseHereDocs(boolean collapseHereDocs) {
    getState().COLLAPSE_HERE_DOCS = collapseHereDocs;
  }

  public boolean isCollapseMethodBody() {
    return getState().COLLAPSE_METHOD_BODY;
  }

  public void setCollapseMethodBody(boolean collapseMethodBody) {
    getState().COLLAPSE_METHOD_BODY = collapseMethodBody;
  }

  public boolean isCollapseFunctionBody() {
    return getState().COLLAPSE_FUNCTION_BODY;
  }

  public void setCollapseFunctionBody(boolean collapseFunctionBody) {
    getState().COLLAPSE_FUNCTION_BODY = collapseFunctionBody;
  }

  /**
   * Doc-comment folding is the platform-wide setting, not PHP-specific state, so changing it
   * affects every language.
   */
  public boolean isCollapseDocComments() {
    return CodeFoldingSettings.getInstance().COLLAPSE_DOC_COMMENTS;
  }

  public void setCollapseDocComments(boolean collapse) {
    CodeFoldingSettings.getInstance().COLLAPSE_DOC_COMMENTS = collapse;
  }

  public boolean isCollapseImports() {
    return getState().COLLAPSE_IMPORTS;
  }

  public void setCollapseImports(boolean collapse) {
    getState().COLLAPSE_IMPORTS = collapse;
  }

  public boolean isCollapseClasses() {
    return getState().COLLAPSE_CLASSES;
  }

  public void setCollapseClasses(boolean collapseClasses) {
    getState().COLLAPSE_CLASSES = collapseClasses;
  }

  public boolean isCollapseAttribute() {
    return getState().COLLAPSE_ATTRIBUTE;
  }

  public boolean isCollapseAttributeList() {
    return getState().COLLAPSE_ATTRIBUTE_LIST;
  }

  @NotNull
  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    // The loaded object replaces the current state, so anything still holding the old State
    // instance keeps editing a detached copy.
    myState = state;
  }
}
