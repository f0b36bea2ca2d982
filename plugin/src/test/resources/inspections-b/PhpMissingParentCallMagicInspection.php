<?php
class BaseCopy {
  public function __clone() {
    echo 'base';
  }
}
class Copy extends BaseCopy {
  public function __clone() {
    echo 1;
  }
}
