/*
 * Tracks one config client on behalf of the config service. It remembers the last JSON value seen
 * at each of the client's paths and the last data the client consumed. inform calls parse only
 * when a value moved or initialization forces it, and calls consume only when the parsed data
 * differs. wasUpdated and reset query or clear that remembered state.
 */
package com.jetbrains.php.composer.configData;

import com.google.gson.JsonElement;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SmartList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ComposerConfigListener<T> {
  private static final Logger LOG = Logger.getInstance(ComposerConfigListener.class);

  @NotNull
  private final ComposerConfigClient<T> myClient;
  private final List<ComposerConfigElement> myConfigElements;
  private T myOldData;

  ComposerConfigListener(@NotNull ComposerConfigClient<T> client) {
    myClient = client;
    // Each path string from the client becomes one element that remembers its own last value.
    myConfigElements = new SmartList<>();
    for (String path : client.getPath()) {
      myConfigElements.add(new ComposerConfigElement(path));
    }
  }

  public void inform(@Nullable JsonElement jsonElement, @NotNull VirtualFile config, @NotNull Project project, boolean initialized) {
    if (!myClient.isAccept(project, config)) return;

    boolean[] elementChanged = new boolean[]{false};
    Map<String, JsonElement> compToElement = new HashMap<>();
    // Every element is updated, not just up to the first change, so each stores its newest value.
    // Paths sharing a last segment collide in the map, and the later one wins.
    for (ComposerConfigElement configElement : myConfigElements) {
      JsonElement element = findElement(jsonElement, configElement.path, 0);
      elementChanged[0] |= configElement.update(element);
      compToElement.put(configElement.getName(), element);
    }

    // When initialized is true, parse runs even if no value changed.
    if (!initialized && !elementChanged[0]) return;

    T data = myClient.parse(project, compToElement, config);

    // if data is null and old data is null -> no one consider current data, no is needed to call consume
    // if data equals previous data, no new update, so no need to call consume
    if (data == null ? myOldData == null : data.equals(myOldData) && !initialized) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("inform(), no changed with initialized=" + initialized +
                  "\nold " + (myOldData == null ? "<null>" : myOldData) +
                  "\nnew " + (data == null ? "<null>" : data));
      }
      return;
    }
    myOldData = data;
    myClient.consume(data, project);
  }

  @NotNull
  public ComposerConfigClient<T> getClient() {
    return myClient;
  }

  /**
   * True if the client is an instance of any given class; with no classes, it is false.
   */
  public boolean isClientInstanceOf(Class<?> @NotNull ... classes) {
    for (Class<?> aClass : classes) {
      if (aClass.isInstance(myClient)) return true;
    }
    return false;
  }

  /**
   * Whether the data the client would parse from this JSON differs from what it last consumed;
   * nothing is stored or consumed here.
   */
  public boolean wasUpdated(@Nullable JsonElement jsonElement, @NotNull VirtualFile config, @NotNull Project project) {
    if (!myClient.isAccept(project, config)) return false;
    Map<String, JsonElement> compToElement = new HashMap<>();
    for (ComposerConfigElement configElement : myConfigElements) {
      compToElement.put(configElement.getName(), findElement(jsonElement, configElement.path, 0));
    }
    T data = myClient.parse(project, compToElement, config);
    // Null parsed against null consumed counts as unchanged.
    return data == null ? myOldData != null : !data.equals(myOldData);
  }

  /**
   * Forgets what was seen and consumed, so the next inform hands the client its data again.
   */
  public void reset(@Nullable String configPath) {
    for (ComposerConfigElement configElement : myConfigElements) {
      configElement.oldElement = null;
    }
    myOldData = null;
  }

  /**
   * Identity comparison, as used when an extension is removed.
   */
  public boolean usesConfigClient(ComposerConfigClient<?> configClient) {
    return myClient == configClient;
  }

  @Nullable
  private static JsonElement findElement(@Nullable JsonElement element, @NotNull List<String> path, int index) {
    if (element == null) return null;
    if (index == path.size()) {
      return element;
    }
    else if (element.isJsonObject()) {
      JsonElement jsonElement = element.getAsJsonObject().get(path.get(index));
      return findElement(jsonElement, path, index + 1);
    }
    return null;
  }

  private static final class ComposerConfigElement {
    private final List<String> path;
    private JsonElement oldElement;

    private ComposerConfigElement(@NotNull String path) {
      // For "extra/x" the parts are extra and x, and getName returns x; a path with no parts is
      // named with an empty string.
      this.path = StringUtil.split(path, "/");
    }

    @NotNull
    public String getName() {
      return path.isEmpty() ? "" : path.get(path.size() - 1);
    }

    /**
     * Gson elements compare by content, so an edit that leaves this subtree equal reports no
     * change; null to null is also no change.
     */
    public boolean update(@Nullable JsonElement newElement) {
      boolean updated = !Objects.equals(newElement, oldElement);
      if (updated) {
        if (LOG.isTraceEnabled()) {
          LOG.trace("update() and found change:" +
                    "\nold " + (oldElement == null ? "<null>" : oldElement.toString()) +
                    "\nnew " + (newElement == null ? "<null>" : newElement.toString()));
        }
        oldElement = newElement;
      }
      return updated;
    }
  }
}
