<?php
namespace ___PHPSTORM_HELPERS {
  class object {
    public function __get(string $name) {}
  }
}

namespace {
  class Box {
    public function __get($a, $b) { return null; }
  }
}
