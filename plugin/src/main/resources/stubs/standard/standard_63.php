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
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function filter($in, $out, &$consumed, bool $closing): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function onCreate(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function onClose(): void {}
}

class Directory
{
    public readonly string $path;
    public readonly mixed $handle;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function close(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function read(): string|false {}
}

}
