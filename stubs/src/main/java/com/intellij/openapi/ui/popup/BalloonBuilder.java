// Stand-in for the IDE platform's BalloonBuilder: sets up and creates a Balloon.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;

public interface BalloonBuilder {
  default BalloonBuilder setFadeoutTime(long fadeoutTime) {
    return this;
  }

  default BalloonBuilder setHideOnClickOutside(boolean hide) {
    return this;
  }

  default BalloonBuilder setDisposable(Disposable disposable) {
    return this;
  }

  default Balloon createBalloon() {
    return new Balloon() {
    };
  }
}
