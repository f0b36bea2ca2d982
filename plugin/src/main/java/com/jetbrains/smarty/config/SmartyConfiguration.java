/*
 * Keeps per-project Smarty template settings, the left and right tag delimiters and a whitespace
 * policy flag, and lets the platform save and restore them. The platform writes the nested State
 * bean into php.xml through getState and hands a stored one back through loadState; the delimiter
 * accessors always go through the current State, so they see whatever was last loaded or set.
 */
package com.jetbrains.smarty.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.util.xmlb.annotations.Attribute;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(name = "SmartyConfiguration", storages = {@Storage("php.xml")})
public class SmartyConfiguration implements PersistentStateComponent<SmartyConfiguration.State> {


  public static class State {
    /**
     * These defaults give the plain {...} tags with the whitespace policy on, and stay in effect
     * until loadState swaps in another object.
     */
    private String myCurrentLeftDelimiter = "{";
    private String myCurrentRightDelimiter = "}";
    private boolean mySmarty3Whitespaces = true;




    @Attribute(value = "use_smarty3_whitespaces_policy")
    public boolean isSmarty3Whitespaces() {
      return mySmarty3Whitespaces;
    }

    public void setSmarty3Whitespaces(boolean smarty3Whitespaces) {
      mySmarty3Whitespaces = smarty3Whitespaces;
    }

    @Attribute(value = "left_delimiter")
    public String getLeftSmartyDelimiter() {
      return myCurrentLeftDelimiter;
    }

    public void setLeftSmartyDelimiter(String delimiter) {
      this.myCurrentLeftDelimiter = delimiter;
    }

    @Attribute(value = "right_delimiter")
    public String getRightSmartyDelimiter() {
      return myCurrentRightDelimiter;
    }

    public void setRightSmartyDelimiter(String delimiter) {
      this.myCurrentRightDelimiter = delimiter;
    }
  }

  private State myState;

  public SmartyConfiguration() {
    myState = new State();
  }

  // Returns the instance the platform registers for the given project, so each project keeps its
  // own delimiters.
  public static SmartyConfiguration getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, SmartyConfiguration.class);
  }

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    // Swaps in the given object rather than copying its fields, so later reads and
    // setSmartyDelimiters act on it.
    myState = state;
  }

  @NotNull
  public Pair<String, String> getSmartyDelimiters() {
    return Pair.create(getState().getLeftSmartyDelimiter(), getState().getRightSmartyDelimiter());
  }

  public void setSmartyDelimiters(@NotNull Pair<String, String> delimiter) {
    // The pair's first value always becomes the left delimiter and its second the right, so
    // Pair.create("{{", "}}") sets left to "{{" and right to "}}".
    getState().setLeftSmartyDelimiter(delimiter.first);
    getState().setRightSmartyDelimiter(delimiter.second);
  }
}
