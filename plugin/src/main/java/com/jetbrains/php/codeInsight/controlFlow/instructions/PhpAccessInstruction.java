/*
 * Defines what an access instruction exposes: the PSI element it is anchored to and an Access
 * kind. Access is a set of boolean flags. DefaultAccess answers false to every flag, and each
 * shared constant overrides only the flags it sets, with toString returning a label from
 * PhpBundle. ReadOrReadRefAccess decides per use between read and read-by-reference from the
 * resolved callee's parameter, and caches that answer.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.PhpBundle;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

public interface PhpAccessInstruction extends PhpInstruction {
  @NotNull
  PhpPsiElement getAnchor();

  @NotNull
  Access getAccess();

  interface Access {
    boolean isRead();

    boolean isWrite();

    boolean isWriteRef();

    boolean isReadRef();

    boolean isReadWrite();

    boolean isUnset();

    boolean isDocDef();

    boolean isLightRead();

    boolean isIsset();

    Access WRITE_ACCESS = new DefaultAccess() {
      public boolean isWrite() {
        return true;
      }
      public String toString() {
        return PhpBundle.message("control.flow.access.variable.write");
      }
    };
    /**
     * Does not set isWrite, so a check on isWrite alone does not see reference writes.
     */
    Access WRITE_REF_ACCESS = new DefaultAccess() {
      public boolean isWriteRef() {
        return true;
      }
      public String toString() {
        return PhpBundle.message("control.flow.access.variable.writeRef");
      }
    };

    Access READ_ACCESS = new DefaultAccess() {
      public boolean isRead() {
        return true;
      }
      public String toString() {
        return PhpBundle.message("control.flow.access.variable.read");
      }
    };

    /**
     * Likewise leaves isRead false; reference reads are seen only through isReadRef.
     */
    Access READ_REF_ACCESS = new DefaultAccess() {
      public boolean isReadRef() {
        return true;
      }
      public String toString() {
        return PhpBundle.message("control.flow.access.variable.readRef");
      }
    };

    /**
     * Sets isRead and isWrite as well as isReadWrite, so a check for either a read or a write also
     * matches this kind.
     */
    Access READ_WRITE_ACCESS = new DefaultAccess() {
      public boolean isRead() {
        return true;
      }

      public boolean isWrite() {
        return true;
      }

      public boolean isReadWrite() {
        return true;
      }

      public String toString() {
        return PhpBundle.message("control.flow.access.variable.readWrite");
      }
    };

    Access DOC_DEF_ACCESS = new DefaultAccess() {
      public boolean isDocDef() {
        return true;
      }

      public String toString() {
        return PhpBundle.message("control.flow.access.variable.docDef");
      }
    };

    Access LIGHT_READ_ACCESS = new DefaultAccess() {
      public boolean isLightRead() {
        return true;
      }

      public String toString() {
        return PhpBundle.message("control.flow.access.variable.lightRead");
      }
    };

    /**
     * Also reports isLightRead, as ISSET_ACCESS does, so code asking about light reads covers
     * unset and isset too.
     */
    Access UNSET_ACCESS = new DefaultAccess() {
      public boolean isUnset() {
        return true;
      }
      public boolean isLightRead() {
        return true;
      }

      public String toString() {
        return PhpBundle.message("control.flow.access.variable.unset");
      }
    };

    Access ISSET_ACCESS = new DefaultAccess() {
      public boolean isIsset() {
        return true;
      }
      public boolean isLightRead() {
        return true;
      }

      public String toString() {
        return PhpBundle.message("control.flow.access.variable.isset");
      }
    };

    /**
     * Returns false for every flag; the constants subclass it and override only the flags they
     * set.
     */
    class DefaultAccess implements Access {
      public boolean isRead() {
        return false;
      }

      public boolean isWrite() {
        return false;
      }

      public boolean isReadRef() {
        return false;
      }

      public boolean isWriteRef() {
        return false;
      }

      public boolean isReadWrite() {
        return false;
      }

      public boolean isUnset() {
        return false;
      }

      public boolean isDocDef() {
        return false;
      }

      public boolean isLightRead() {
        return false;
      }

      public boolean isIsset() {
        return false;
      }
    }
  }

  /**
   * A variable passed as an argument: a read, and a read by reference when the called function
   * takes that parameter by reference. The callee is resolved when first asked.
   */
  class ReadOrReadRefAccess extends Access.DefaultAccess {
    private final Variable myVariable;
    /**
     * Null until the first isReadRef call, then holds the cached answer so later calls skip
     * resolving the callee.
     */
    private Boolean myReadRef;

    public ReadOrReadRefAccess(@NotNull Variable variable) {
      myVariable = variable;
    }

    public @NotNull Variable getVariable() {
      return myVariable;
    }

    /**
     * Exactly one of isRead and isReadRef is true for any instance.
     */
    public boolean isRead() {
      return !isReadRef();
    }

    public boolean isReadRef() {
      if (myReadRef == null) {
        myReadRef = passedByReference(myVariable);
      }
      return myReadRef;
    }

    private static boolean passedByReference(Variable variable) {
      PsiElement list = variable.getParent();
      // Only a variable that is itself a direct argument of a call counts; for f($a + 1) the
      // parent is not a parameter list, so the result is false.
      if (!(list instanceof ParameterList) || !(list.getParent() instanceof FunctionReference)) return false;
      // Finds the argument position with equals, giving the first match or -1.
      int index = Arrays.asList(((ParameterList)list).getParameters()).indexOf(variable);
      PsiElement callee = ((FunctionReference)list.getParent()).resolve();
      // An unresolved call, or a callee that is not a Function, gives false.
      if (index < 0 || !(callee instanceof Function)) return false;
      Parameter[] parameters = ((Function)callee).getParameters();
      // For f($a, $b) against function f($x, &$y), $b has index 1 and parameters[1] is by
      // reference, so the result is true; an argument beyond the declared parameters gives false.
      return index < parameters.length && parameters[index].isPassByRef();
    }

    public String toString() {
      // Triggers callee resolution on first use, then returns the label of the matching shared
      // constant.
      return isReadRef() ? Access.READ_REF_ACCESS.toString() : Access.READ_ACCESS.toString();
    }
  }
}
