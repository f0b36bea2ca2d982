<?php

// Declarations of PHP's zlib extension, as PHP 8.2.36's reflection gives them.

namespace {

function gzgetc($stream): string|false {}

function gzpassthru($stream): int {}

function gzseek($stream, int $offset, int $whence = 0): int {}

function gztell($stream): int|false {}

function gzread($stream, int $length): string|false {}

function gzgets($stream, ?int $length = null): string|false {}

function deflate_init(int $encoding, array $options = []): \DeflateContext|false {}

function deflate_add(\DeflateContext $context, string $data, int $flush_mode = 2): string|false {}

function inflate_init(int $encoding, array $options = []): \InflateContext|false {}

function inflate_add(\InflateContext $context, string $data, int $flush_mode = 2): string|false {}

function inflate_get_status(\InflateContext $context): int {}

function inflate_get_read_len(\InflateContext $context): int {}

final class InflateContext
{
}

final class DeflateContext
{
}

}
