package com.jetbrains.php.run;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.nio.file.Files;
import java.nio.file.Path;

/** Gives a test project a local PHP interpreter: a file named php that no test runs. */
public final class LocalPhp {
  private LocalPhp() {
  }

  public static Path install(Project project, Path dir) throws Exception {
    Path binary = Files.writeString(Files.createDirectories(dir.resolve("bin")).resolve("php"), "");
    PhpInterpreter interpreter = new PhpInterpreter();
    interpreter.setName("Local PHP");
    interpreter.setHomePath(binary.toString());
    interpreter.setIsProjectLevel(true);
    PhpInterpretersManagerImpl.getInstance(project).addInterpreter(interpreter);
    PhpProjectConfigurationFacade.getInstance(project).getProjectConfiguration().setInterpreterName("Local PHP");
    return binary;
  }
}
