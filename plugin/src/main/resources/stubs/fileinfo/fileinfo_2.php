<?php

// Declarations of PHP's fileinfo extension, as PHP 8.2.36's reflection gives them.

namespace {

function finfo_buffer(\finfo $finfo, string $string, int $flags = 0, $context = null): string|false {}

function mime_content_type($filename): string|false {}

class finfo
{
    public function __construct(int $flags = 0, ?string $magic_database = null) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function file(string $filename, int $flags = 0, $context = null): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function buffer(string $string, int $flags = 0, $context = null): string|false {}
    public function set_flags(int $flags) {}
}

}
