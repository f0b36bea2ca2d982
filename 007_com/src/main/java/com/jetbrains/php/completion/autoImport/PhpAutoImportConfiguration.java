/*
 * Keeps two PHP auto-import switches, one for file scope and one for namespace scope, as a
 * persistent component stored under "PhpAutoImport" in php.xml. getInstance looks the component up
 * through ServiceManager. The platform saves whatever getState returns and hands saved values back
 * through loadState. enableAll and disableAll set both switches together on the current State
 * object.
 */
package com.jetbrains.php.completion.autoImport;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.annotations.Attribute;

@com.intellij.openapi.components.State(name = "PhpAutoImport", storages = {@Storage("php.xml")})
public class PhpAutoImportConfiguration implements PersistentStateComponent<PhpAutoImportConfiguration.State> {
  public static PhpAutoImportConfiguration getInstance() {
    return ServiceManager.getService(PhpAutoImportConfiguration.class);
  }

  public static class State {
    /**
     * Defaults until loadState supplies saved values: file-scope import is off and namespace-scope
     * import is on.
     */
    private boolean myAutoImportInFileScope = false;
    private boolean myAutoImportInNamespaceScope = true;

    /**
     * The attribute name is the key in the stored XML, so renaming it stops existing saved values
     * for this flag from being read back.
     */
    @Attribute("auto_import_file_scope")
    public boolean isAutoImportInFileScope() {
      return myAutoImportInFileScope;
    }

    public void setAutoImportInFileScope(boolean autoImportInFileScope) {
      myAutoImportInFileScope = autoImportInFileScope;
    }

    @Attribute("auto_import_namespace_scope")
    public boolean isAutoImportInNamespaceScope() {
      return myAutoImportInNamespaceScope;
    }

    public void setAutoImportInNamespaceScope(boolean autoImportInNamespaceScope) {
      myAutoImportInNamespaceScope = autoImportInNamespaceScope;
    }
  }

  private State myState = new State();

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(final State state) {
    // Replaces the whole State object, so a State obtained earlier from getState no longer
    // reflects the configuration after loading.
    myState = state;
  }

  public void disableAll() {
    // getState returns the live object rather than a copy, so these setters change exactly what
    // will be saved next.
    State state = getState();
    state.setAutoImportInFileScope(false);
    state.setAutoImportInNamespaceScope(false);
  }

  public void enableAll() {
    State state = getState();
    state.setAutoImportInFileScope(true);
    state.setAutoImportInNamespaceScope(true);
  }
}
