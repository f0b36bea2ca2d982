<?php

// Declarations of PHP's json extension, as PHP 8.2.36's reflection gives them.

namespace {

function json_decode(string $json, ?bool $associative = null, int $depth = 512, int $flags = 0): mixed {}

function json_last_error(): int {}

function json_last_error_msg(): string {}

interface JsonSerializable
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function jsonSerialize(): mixed;
}

class JsonException extends \Exception
{
}

}
