<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function glob(string $pattern, int $flags = 0): array|false {}

function exec(string $command, &$output = null, &$result_code = null): string|false {}

function system(string $command, &$result_code = null): string|false {}

function passthru(string $command, &$result_code = null): ?false {}

function escapeshellcmd(string $command): string {}

function escapeshellarg(string $arg): string {}

function shell_exec(string $command): string|false|null {}

function proc_nice(int $priority): bool {}

function flock($stream, int $operation, &$would_block = null): bool {}

function get_meta_tags(string $filename, bool $use_include_path = false): array|false {}

function pclose($handle): int {}

function popen(string $command, string $mode) {}

function readfile(string $filename, bool $use_include_path = false, $context = null): int|false {}

function rewind($stream): bool {}

function rmdir(string $directory, $context = null): bool {}

}
