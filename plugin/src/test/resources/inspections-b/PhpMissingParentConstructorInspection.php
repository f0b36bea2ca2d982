<?php
class BaseWidget {
  public function __construct() {
    echo 'base';
  }
}
class Widget extends BaseWidget {
  public function __construct() {
    echo 1;
  }
}
