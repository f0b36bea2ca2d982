// Stand-in for the project that the IDE opens: the example host's project, a folder on disk with its
// project services made through the ServiceManager stand-in.
package com.intellij.ide.plugins;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;

public final class HostProject extends UserDataHolderBase implements Project {
  private final Path myBase;
  /** The platform's own project service that plug-ins ask for by its interface. */
  private final com.intellij.psi.PsiManager myPsiManager = new com.intellij.psi.impl.PsiManagerImpl(this);

  public HostProject(@NotNull Path base) {
    myBase = base.toAbsolutePath().normalize();
  }

  @Override
  public String getName() {
    Path name = myBase.getFileName();
    return name == null ? myBase.toString() : name.toString();
  }

  @Override
  public String getBasePath() {
    return myBase.toString().replace('\\', '/');
  }

  @Override
  public VirtualFile getBaseDir() {
    return LocalFileSystem.getInstance().findFileByPath(getBasePath());
  }

  @Override
  public <T> T getService(Class<T> serviceClass) {
    if (serviceClass == com.intellij.psi.PsiManager.class) return serviceClass.cast(myPsiManager);
    return ServiceManager.getService(this, serviceClass);
  }
}
