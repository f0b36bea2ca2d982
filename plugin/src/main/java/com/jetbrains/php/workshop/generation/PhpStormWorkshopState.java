package com.jetbrains.php.workshop.generation;

/**
 * Settings of a new workshop project: the container type that the workshop runs in. Each type has
 * its own branch of the workshop repository.
 */
public class PhpStormWorkshopState {
  public PhpStormWorkshopType containerType;

  public enum PhpStormWorkshopType {
    DOCKER("Docker", "docker"),
    VAGRANT("Vagrant", "master");

    private final String myText;
    private final String myBranch;

    PhpStormWorkshopType(String text, String branch) {
      myText = text;
      myBranch = branch;
    }

    public String getText() {
      return myText;
    }

    public String getBranch() {
      return myBranch;
    }
  }
}
