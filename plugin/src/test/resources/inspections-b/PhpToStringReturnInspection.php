<?php
class Named {
  public function __toString() {
    return 1;
  }
}
