// Stand-in for the IDE platform's SdkType: a kind of SDK (how its home is found, checked and named, and how its extra
// data is stored). One instance of each type is kept.
package com.intellij.openapi.projectRoots;

import com.intellij.util.Consumer;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SdkType implements SdkTypeId {
  private static final Map<Class<?>, SdkType> ourInstances = new ConcurrentHashMap<>();
  private final String myName;

  protected SdkType(@NotNull String name) {
    myName = name;
  }

  /** The one instance of the type, made by its no-argument constructor on first use. */
  public static <T extends SdkType> T findInstance(@NotNull Class<T> sdkTypeClass) {
    return sdkTypeClass.cast(ourInstances.computeIfAbsent(sdkTypeClass, c -> {
      try {
        Constructor<T> constructor = sdkTypeClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + sdkTypeClass.getName(), e);
      }
    }));
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  @Nullable
  public abstract String suggestHomePath();

  @NotNull
  public Collection<String> suggestHomePaths() {
    String path = suggestHomePath();
    return path == null ? Collections.emptyList() : Collections.singletonList(path);
  }

  public abstract boolean isValidSdkHome(String path);

  public abstract String suggestSdkName(String currentSdkName, String sdkHome);

  public boolean supportsCustomCreateUI() {
    return false;
  }

  public void showCustomCreateUI(SdkModel sdkModel, JComponent parentComponent, Consumer<Sdk> sdkCreatedCallback) {
  }

  @Nullable
  public abstract AdditionalDataConfigurable createAdditionalDataConfigurable(SdkModel sdkModel, SdkModificator sdkModificator);

  public abstract void saveAdditionalData(@NotNull SdkAdditionalData additionalData, @NotNull Element additional);

  @Nullable
  public SdkAdditionalData loadAdditionalData(@NotNull Sdk currentSdk, Element additional) {
    return null;
  }

  @NotNull
  public abstract String getPresentableName();
}
