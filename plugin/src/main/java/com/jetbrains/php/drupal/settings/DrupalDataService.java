/*
 * Holds the per-project Drupal settings in memory and mirrors them to a State bean that the
 * platform serializes into the workspace file. getState builds a fresh State snapshot and stores a
 * null version as 0. loadState copies a State's fields back, turning the number into a
 * DrupalVersion through getFromNumber. setState takes the old snapshot, loads the new one, and
 * notifies registered listeners only when the two snapshots differ by State.equals.
 * setDoNotAskAgain writes its field directly and notifies no listener.
 */
package com.jetbrains.php.drupal.settings;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.EventDispatcher;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.drupal.DrupalUtil;
import com.jetbrains.php.drupal.DrupalVersion;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(name = "DrupalConfiguration", storages = {@Storage(file = "$WORKSPACE_FILE$")})
public class DrupalDataService implements PersistentStateComponent<DrupalDataService.State> {

	// Listeners registered through addListener are called via this dispatcher's multicaster when
	// setState changes anything.
	private final EventDispatcher<DrupalDataListener> myEventDispatcher = EventDispatcher.create(DrupalDataListener.class);

	private boolean isEnabled;
	private String myDrupalPath;
	private DrupalVersion myVersion;
	// Defaults to true, the same as State's default, so a fresh service and a fresh State agree.
	private boolean myUpdateIncludePath = true;
	private boolean myDoNotAskAgain;

	public static DrupalDataService getInstance(Project project) {
		return ServiceManager.getService(project, DrupalDataService.class);
	}

	// The old snapshot must be taken before loadState overwrites the fields; taken afterwards, old
	// and new would always compare equal and no listener would fire.
	public void setState(State state) {
		DrupalDataService.State oldState = getState();
		loadState(state);

		notifyListeners(state, oldState);
	}

	public String getDrupalPath() {
		return myDrupalPath;
	}

	// Needs both a chosen version and a folder check that returns null, meaning it found no error
	// message.
	public boolean isConfigValid() {
		return isVersionValid() && (DrupalUtil.validateDrupalFolder(getDrupalPath(), getVersion()) == null);
	}

	public boolean isVersionValid() {
		return myVersion != null;
	}

	public DrupalVersion getVersion() {
		return myVersion;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public boolean isUpdateIncludePath() {
		return myUpdateIncludePath;
	}

	public boolean doNotAskAgain() {
		return myDoNotAskAgain;
	}

	public void setDoNotAskAgain(boolean doNotAskAgain) {
		myDoNotAskAgain = doNotAskAgain;
	}

	public interface DrupalDataListener extends EventListener {
		void stateChanged(State newState, State oldState);
	}

	public void addListener(DrupalDataListener listener) {
		myEventDispatcher.addListener(listener);
	}

	private void notifyListeners(State newState, State oldState) {
		// Equality covers all five State fields; e.g. a setState call carrying identical values
		// notifies nobody.
		if (newState.equals(oldState)) {
			return;
		}
		myEventDispatcher.getMulticaster().stateChanged(newState, oldState);
	}

	@Override
	public void loadState(State state) {
		isEnabled = state.isEnabled();
		myDrupalPath = state.getDrupalPath();
		// What getFromNumber yields for the 0 written when no version was chosen depends on
		// DrupalVersion.
		myVersion = DrupalVersion.getFromNumber(state.getVersion());
		myUpdateIncludePath = state.isUpdateIncludePath();
		myDoNotAskAgain = state.isDoNotAskAgain();
	}

	@Override
	@NotNull
	public State getState() {
		// A missing version is written as 0 because the bean field is a primitive int.
		return new State(isEnabled, myDrupalPath, myVersion == null ? 0 : myVersion.getNumber(), myUpdateIncludePath, myDoNotAskAgain);
	}

	// Serialized with enabled, version, updateIncludePath and doNotAskAgain as attributes and the
	// path as a drupalPath child tag.
	@Tag
	public static class State {

		private boolean isEnabled;

		private String myDrupalPath;
		private int myVersion;
		private boolean myUpdateIncludePath = true;
		private boolean myDoNotAskAgain;

		/**
		 * The no-argument constructor lets the serializer create an instance; field defaults then
		 * stand for any values the stored XML lacks.
		 */
		public State() {
		}

		public State(boolean enabled, String drupalPath, int version, boolean updateIncludePath, boolean doNotAskAgain) {
			isEnabled = enabled;
			myDrupalPath = drupalPath;
			myVersion = version;
			myUpdateIncludePath = updateIncludePath;
			myDoNotAskAgain = doNotAskAgain;
		}

		@Attribute("enabled")
		public boolean isEnabled() {
			return isEnabled;
		}

		public void setEnabled(boolean enabled) {
			isEnabled = enabled;
		}

		@Tag("drupalPath")
		public String getDrupalPath() {
			return myDrupalPath;
		}

		public void setDrupalPath(String drupalPath) {
			myDrupalPath = drupalPath;
		}

		@Attribute("version")
		public int getVersion() {
			return myVersion;
		}

		public void setVersion(int version) {
			myVersion = version;
		}

		@Attribute("updateIncludePath")
		public boolean isUpdateIncludePath() {
			return myUpdateIncludePath;
		}

		public void setUpdateIncludePath(boolean updateIncludePath) {
			myUpdateIncludePath = updateIncludePath;
		}

		@Attribute("doNotAskAgain")
		public boolean isDoNotAskAgain() {
			return myDoNotAskAgain;
		}

		public void setDoNotAskAgain(boolean doNotAskAgain) {
			myDoNotAskAgain = doNotAskAgain;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			State state = (State) o;

			if (isEnabled != state.isEnabled) {
				return false;
			}
			if (myDoNotAskAgain != state.myDoNotAskAgain) {
				return false;
			}
			if (myUpdateIncludePath != state.myUpdateIncludePath) {
				return false;
			}
			if (myVersion != state.myVersion) {
				return false;
			}
			// Null-safe path comparison: two null paths are equal, while null against a non-null
			// path is not.
			if (myDrupalPath != null ? !myDrupalPath.equals(state.myDrupalPath) : state.myDrupalPath != null) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			// Hashes exactly the fields equals compares, so equal States always produce equal hash
			// codes.
			int result = (isEnabled ? 1 : 0);
			result = 31 * result + (myDrupalPath != null ? myDrupalPath.hashCode() : 0);
			result = 31 * result + myVersion;
			result = 31 * result + (myUpdateIncludePath ? 1 : 0);
			result = 31 * result + (myDoNotAskAgain ? 1 : 0);
			return result;
		}
	}
}
