package com.jetbrains.php.run;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.nio.file.Files;
import java.nio.file.Path;

/** Gives a test project a local PHP interpreter: a folder holding a file named php that no test runs. The interpreter is
 * application-level, as command lines built without a project look it up there, so each gets a name of its own. */
public final class LocalPhp {
  private LocalPhp() {
  }

  public static Path install(Project project, Path dir) throws Exception {
    Path binary = Files.writeString(Files.createDirectories(dir.resolve("bin")).resolve("php"), "");
    PhpInterpreter interpreter = new PhpInterpreter();
    String name = "PHP in " + dir;
    interpreter.setName(name);
    interpreter.setHomePath(binary.getParent().toString());
    PhpInterpretersManagerImpl.getInstance(project).addInterpreter(interpreter);
    PhpProjectConfigurationFacade.getInstance(project).getProjectConfiguration().setInterpreterName(name);
    return binary;
  }
}
