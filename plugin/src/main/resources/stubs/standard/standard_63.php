<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

#[AllowDynamicProperties]
final class __PHP_Incomplete_Class
{
}

class AssertionError extends \Error
{
}

class php_user_filter
{
    public string $filtername = '';
    public mixed $params = '';
    public $stream;
    public function filter($in, $out, &$consumed, bool $closing): int {}
    public function onCreate(): bool {}
    public function onClose(): void {}
}

class Directory
{
    public readonly string $path;
    public readonly mixed $handle;
    public function close(): void {}
    public function rewind(): void {}
    public function read(): string|false {}
}

}
