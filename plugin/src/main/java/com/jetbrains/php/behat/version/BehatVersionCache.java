/*
 * Keeps a project-level map from Behat settings name to the version string last found for it,
 * persisted in php.xml. The platform calls getState when saving and loadState when restoring, and
 * getVersion reads that same map. Entries put into the live map from getVersionCache are therefore
 * saved with the state.
 */
package com.jetbrains.php.behat.version;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.XMap;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(name = "BehatInfoCache", storages = @Storage("php.xml"))
public class BehatVersionCache implements PersistentStateComponent<BehatVersionCache.State> {
	/**
	 * Starts empty and is replaced as a whole by loadState, so a reference held from before a load
	 * no longer reflects this cache.
	 */
	private State myState = new State();

	public static BehatVersionCache getInstance(@NotNull final Project project) {
		return ServiceManager.getService(project, BehatVersionCache.class);
	}

	/** The Behat version last found for the settings of that name, or null when none was found. */
	public String getVersion(@NotNull String name) {
		return myState.getVersionCache().get(name);
	}

	public State getState() {
		return myState;
	}

	public void loadState(@NotNull final State state) {
		myState = state;
	}

	public static class State {
		private Map<String, String> myVersionCache = new HashMap<String, String>();

		/**
		 * Serialized as a behat_settings element holding one info element per entry, with the key
		 * in its name attribute and the value in its version attribute.
		 */
		@NotNull
		@XMap(propertyElementName = "behat_settings", entryTagName = "info", keyAttributeName = "name", valueAttributeName = "version")
		public Map<String, String> getVersionCache() {
			return myVersionCache;
		}

		public void setVersionCache(@NotNull final Map<String, String> versionCache) {
			myVersionCache = versionCache;
		}
	}
}
