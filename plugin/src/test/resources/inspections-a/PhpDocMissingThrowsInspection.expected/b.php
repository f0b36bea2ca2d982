<?php
namespace PHPUnit\Framework;
abstract class TestCase {
    public function expectException(string $exception): void {}
}
