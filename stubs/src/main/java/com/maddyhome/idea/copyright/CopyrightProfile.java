// Stand-in for the copyright plugin's CopyrightProfile: a named copyright notice.
package com.maddyhome.idea.copyright;

public class CopyrightProfile {
  private String myName = "";
  private String myNotice = "";

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public String getNotice() {
    return myNotice;
  }

  public void setNotice(String notice) {
    myNotice = notice;
  }
}
