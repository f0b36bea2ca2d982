package com.jetbrains.php.phing;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiManagerImpl;

/**
 * A project for the tests: its PSI manager reads XML files from disk; other services are made on request.
 */
public final class TestProject implements Project {
  private final PsiManager myPsiManager = new PsiManagerImpl(this);

  @Override
  public String getName() {
    return "test";
  }

  @Override
  public String getBasePath() {
    return null;
  }

  @Override
  public <T> T getService(Class<T> serviceClass) {
    return serviceClass == PsiManager.class ? serviceClass.cast(myPsiManager) : ServiceManager.getService(this, serviceClass);
  }

  @Override
  public <T> T getUserData(Key<T> key) {
    return null;
  }

  @Override
  public <T> void putUserData(Key<T> key, T value) {
  }
}
