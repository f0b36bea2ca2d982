/*
 * Keeps per-project PHP runtime settings (enabled extensions, a default stubs path and a document
 * root path) in a State object that the platform saves to phpRuntime.xml. setExtensions stores
 * only entries that differ from DEFAULT_EXTENSIONS, and getExtensions merges the defaults back in
 * when reading. Changing extensions or the stubs path asks PhpRuntimeLibraryRootsProvider to
 * refresh roots, and a stubs path change is also published on DefaultStubsPathListener.TOPIC.
 */
package com.jetbrains.php.config;

import com.google.common.collect.ImmutableMap;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Couple;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.MapAnnotation;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;

import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(
  name = "PhpRuntimeConfiguration",
  storages = {
    @Storage("phpRuntime.xml")
  }
)
public class PhpRuntimeConfiguration implements PersistentStateComponent<PhpRuntimeConfiguration.State>, com.intellij.openapi.Disposable {
  // Built-in extension states, all off and immutable; stored entries override them, and
  // setExtensions strips out any entry that matches them.
  public static final Map<String, Boolean> DEFAULT_EXTENSIONS = ImmutableMap.<String, Boolean>builder()
    .put("mapscript", false)
    .put("solr", false)
    .put("sync", false)
    .put("Parle", false)
    .build();

  // loadState replaces this whole object, and getState hands out the live instance, so the setters
  // below change exactly what the platform will save.
  private State myState = new State();
  private final Project myProject;

  @NotNull
  public static PhpRuntimeConfiguration getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpRuntimeConfiguration.class);
  }

  public PhpRuntimeConfiguration(@NotNull Project project) {
    myProject = project;
  }

  @Override
  @NotNull
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    myState = state;
  }


  @NotNull
  public Map<String, Boolean> getExtensions() {
    // union copies the defaults first and the stored entries second, so a stored value wins:
    // stored {solr=true} yields solr=true, with mapscript, sync and Parle still false.
    return ContainerUtil.union(DEFAULT_EXTENSIONS, getState().getExtensions());
  }

  public void setExtensions(@NotNull Map<String, Boolean> extensions) {
    // Only entries that differ from the defaults survive, so passing back the full map from
    // getExtensions with nothing changed stores an empty map.
    Map<String, Boolean> userExtensions = getExtensionsWithoutDefault(extensions);
    getState().setExtensions(userExtensions);
    // The state is updated before firing, so anything reading getExtensions during the roots
    // refresh sees the new set.
    PhpRuntimeLibraryRootsProvider.fireRootsChanged(myProject);
  }

  // Example: given {solr=false, redis=true, ftp=false}, the result is {ftp=false}; solr matches
  // its default and redis is on, as every extension without a default is.
  public static Map<String, Boolean> getExtensionsWithoutDefault(@NotNull Map<String, Boolean> extensions) {
    // For each key whose values differ, diff pairs the default (first) with the given value
    // (second); a side is null when that map lacks the key.
    Map<String, Couple<Boolean>> diff = ContainerUtil.diff(DEFAULT_EXTENSIONS, extensions);

    // drop entries missing from the given map and true entries that are not defaults
    return StreamEx.of(diff.entrySet())
            .filter(entry -> entry.getValue().getSecond() != null)
            .filter(entry -> entry.getValue().getFirst() != null || entry.getValue().getSecond() != true)
            .toMap(Map.Entry::getKey, e -> e.getValue().getSecond());
  }

  @NotNull
  public String getDefaultStubsPath() {
    return getState().getDefaultStubsPath();
  }

  public void setDefaultStubsPath(@NotNull String defaultStubsPath) {
    final String previousDefaultStubsPath = getState().getDefaultStubsPath();
    // Setting the same path again does nothing, with no roots update and no listener event.
    if (!previousDefaultStubsPath.equals(defaultStubsPath)) {
      // This runs while the state still holds the old path; then the new path is saved, roots are
      // refreshed and listeners get the old and new values, in that order.
      PhpRuntimeLibraryRootsProvider.applyNewStubsPath(previousDefaultStubsPath, defaultStubsPath, myProject);
      getState().setDefaultStubsPath(defaultStubsPath);
      PhpRuntimeLibraryRootsProvider.fireRootsChanged(myProject);
      myProject.getMessageBus().syncPublisher(DefaultStubsPathListener.TOPIC).defaultStubsPathChanged(previousDefaultStubsPath, defaultStubsPath);
    }
  }

  /** Hears the project's default stubs path change (old and new path). */
  public interface DefaultStubsPathListener {
    /**
     * Project message-bus topic; setDefaultStubsPath publishes on it synchronously after the new
     * path is stored and roots are refreshed.
     */
    com.intellij.util.messages.Topic<DefaultStubsPathListener> TOPIC = new com.intellij.util.messages.Topic<>(DefaultStubsPathListener.class);

    void defaultStubsPathChanged(@NotNull String oldPath, @NotNull String newPath);
  }

  /** The document root the analysis resolves root-relative paths against; empty when none is set. */
  @NotNull
  public String getDocumentRootPath() {
    return getState().getDocumentRootPath();
  }

  public void setDocumentRootPath(@NotNull String documentRootPath) {
    // Unlike the other setters, this fires no roots change and publishes no event.
    getState().setDocumentRootPath(documentRootPath);
  }

  /** Nothing to free: it only parents what must go with the project's runtime settings. */
  @Override
  public void dispose() {
  }

  public static class State {
    /**
     * Starts empty, so before anything is set getExtensions reports just the defaults.
     */
    private Map<String, Boolean> myExtensions = ContainerUtil.newTroveMap();
    private String myDefaultStubsPath = "";
    private String myDocumentRootPath = "";

    /**
     * Saved as an extensions tag holding one extension element per entry, with the key in its name
     * attribute and the Boolean in its enabled attribute.
     */
    @Tag("extensions")
    @MapAnnotation(surroundWithTag = false,
                   surroundValueWithTag = false,
                   surroundKeyWithTag = false,
                   entryTagName = "extension",
                   keyAttributeName = "name",
                   valueAttributeName = "enabled")
    @NotNull
    public Map<String, Boolean> getExtensions() {
      return myExtensions;
    }

    public void setExtensions(@NotNull Map<String, Boolean> extensions) {
      myExtensions = extensions;
    }

    @Attribute("default_stubs_path")
    @NotNull
    public String getDefaultStubsPath() {
      return myDefaultStubsPath;
    }

    public void setDefaultStubsPath(@NotNull String defaultStubsPath) {
      myDefaultStubsPath = defaultStubsPath;
    }

    @Attribute("document_root_path")
    @NotNull
    public String getDocumentRootPath() {
      return myDocumentRootPath;
    }

    public void setDocumentRootPath(@NotNull String documentRootPath) {
      myDocumentRootPath = documentRootPath;
    }
  }
}
