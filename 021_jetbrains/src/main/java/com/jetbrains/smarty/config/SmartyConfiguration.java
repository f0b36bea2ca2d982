/*
 * Holds per-project Smarty settings that the platform persists: the left and right delimiters and
 * a Smarty 3 whitespace flag. The platform saves the State returned by getState and hands a loaded
 * State to loadState. The delimiter methods read and write through whichever State object is
 * current.
 */
package com.jetbrains.smarty.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StorageScheme;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.util.xmlb.annotations.Attribute;

import org.jetbrains.annotations.NotNull;

/**
 * The settings go into the project file for file-based projects, or into php.xml in the config
 * directory for directory-based projects.
 */
@com.intellij.openapi.components.State(name = "SmartyConfiguration", storages = {@Storage(file = "$PROJECT_FILE$"), @Storage(file = "$PROJECT_CONFIG_DIR$/php.xml", scheme = StorageScheme.DIRECTORY_BASED)})
public class SmartyConfiguration implements PersistentStateComponent<SmartyConfiguration.State> {
	public static class State {

		/**
		 * "{" and "}" are the defaults until loadState supplies saved values.
		 */
		private String myCurrentLeftDelimiter = "{";
		private String myCurrentRightDelimiter = "}";
		private boolean mySmarty3Whitespaces = true;

		@Attribute("use_smarty3_whitespaces_policy")
		public boolean isSmarty3Whitespaces() {
			return mySmarty3Whitespaces;
		}

		public void setSmarty3Whitespaces(boolean set) {
			mySmarty3Whitespaces = set;
		}

		@Attribute("left_delimiter")
		public String getLeftSmartyDelimiter() {
			return myCurrentLeftDelimiter;
		}
 
		public void setLeftSmartyDelimiter(String delimiter) {
			myCurrentLeftDelimiter = delimiter;
		}

		@Attribute("right_delimiter")
		public String getRightSmartyDelimiter() {
			return myCurrentRightDelimiter;
		}

		public void setRightSmartyDelimiter(String delimiter) {
			myCurrentRightDelimiter = delimiter;
		}

	}

	private State myState = new State();

	// Returns the single service instance registered for the given project.
	public static SmartyConfiguration getInstance(@NotNull Project project) {
		return ServiceManager.getService(project, SmartyConfiguration.class);
	}

	@Override
	public State getState() {
		return myState;
	}

	@Override
	public void loadState(State state) {
		// The whole object is replaced rather than copied field by field. A State obtained earlier
		// from getState keeps its old values and is no longer the one that gets saved.
		myState = state;
	}

	@NotNull
	public Pair<String, String> getSmartyDelimiters() {
		// A new pair is built from the current state on every call. With the defaults, first is
		// "{" and second is "}".
		final Pair<String, String> pair = new Pair<String, String>(getState().getLeftSmartyDelimiter(), getState().getRightSmartyDelimiter());
		if (pair == null) {
			throw new IllegalStateException("@NotNull method com/jetbrains/smarty/config/SmartyConfiguration.getSmartyDelimiters must not return null");
		}
		return pair;
	}

	// first sets the left delimiter and second sets the right one. Both are written into the
	// current State.
	public void setSmartyDelimiters(@NotNull Pair<String, String> delimiter) {
		getState().setLeftSmartyDelimiter(delimiter.first);
		getState().setRightSmartyDelimiter(delimiter.second);
	}
}
