<?php
namespace JetBrains\PhpStorm {
  #[\Attribute]
  class ExpectedValues {
    public function __construct(array $values = [], array $flags = [], string $valuesFromClass = null, string $flagsFromClass = null) {}
  }
}

namespace {
  use JetBrains\PhpStorm\ExpectedValues;

  function setMode(#[ExpectedValues(['read', 'write'])] $mode) {}

  setMode('delete');
}
