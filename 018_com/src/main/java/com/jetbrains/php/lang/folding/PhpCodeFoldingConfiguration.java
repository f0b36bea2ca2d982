/*
 * Holds the PHP code folding preferences as a persistent application service, saved as
 * PhpCodeFoldingSettings in editor.codeinsight.xml in the application config directory. Each
 * accessor reads or writes a field of the current State object, so values set by loadState are
 * what later getters see. The options provider edits that same State object directly. Collapsing
 * doc comments is not part of State: its accessors use the shared CodeFoldingSettings flag, so
 * that value is stored with those settings and not here.
 */
package com.jetbrains.php.lang.folding;

import com.intellij.codeInsight.folding.CodeFoldingSettings;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;

@com.intellij.openapi.components.State(name = "PhpCodeFoldingSettings", storages = @Storage(file = "$APP_CONFIG$/editor.codeinsight.xml"))
public class PhpCodeFoldingConfiguration implements PersistentStateComponent<PhpCodeFoldingConfiguration.State> {

  /**
   * Returns the registered service instance, which is the one whose state is loaded and saved; a
   * separately constructed instance would not be persisted.
   */
  public static PhpCodeFoldingConfiguration getInstance() {
    return ServiceManager.getService(PhpCodeFoldingConfiguration.class);
  }

  /**
   * Public mutable fields with defaults. The options provider binds checkboxes to these fields by
   * their name strings, so renaming a field also breaks that binding.
   */
  public static class State {
    public boolean COLLAPSE_PHP_TAGS = false;
    public boolean COLLAPSE_HERE_DOCS = false;
    /**
     * Imports are the only element collapsed by default.
     */
    public boolean COLLAPSE_IMPORTS = true;
    public boolean COLLAPSE_FUNCTION_BODY = false;
    public boolean COLLAPSE_METHOD_BODY = false;
  }

  /**
   * Holds the defaults until loadState replaces it.
   */
  private State myState = new State();

  public boolean isCollapsePhpTags() {
    return getState().COLLAPSE_PHP_TAGS;
  }

  public void setCollapsePhpTags(boolean value) {
    getState().COLLAPSE_PHP_TAGS = value;
  }

  public boolean isCollapseHereDocs() {
    return getState().COLLAPSE_HERE_DOCS;
  }

  public void setCollapseHereDocs(boolean value) {
    getState().COLLAPSE_HERE_DOCS = value;
  }

  public boolean isCollapseMethodBody() {
    return getState().COLLAPSE_METHOD_BODY;
  }

  public void setCollapseMethodBody(boolean value) {
    getState().COLLAPSE_METHOD_BODY = value;
  }

  public boolean isCollapseFunctionBody() {
    return getState().COLLAPSE_FUNCTION_BODY;
  }

  public void setCollapseFunctionBody(boolean value) {
    getState().COLLAPSE_FUNCTION_BODY = value;
  }

  public boolean isCollapseDocComments() {
    return CodeFoldingSettings.getInstance().COLLAPSE_DOC_COMMENTS;
  }

  public void setCollapseDocComments(boolean value) {
    CodeFoldingSettings.getInstance().COLLAPSE_DOC_COMMENTS = value;
  }

  public boolean isCollapseImports() {
    return getState().COLLAPSE_IMPORTS;
  }

  public void setCollapseImports(boolean value) {
    getState().COLLAPSE_IMPORTS = value;
  }

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    // Swaps the reference rather than merging fields, so later getters see only the loaded
    // object's values.
    myState = state;
  }
}
