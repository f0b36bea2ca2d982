<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function getservbyport(int $port, string $protocol): string|false {}

function getprotobyname(string $protocol): int|false {}

function getprotobynumber(int $protocol): string|false {}

function register_tick_function(callable $callback, mixed ...$args): bool {}

function unregister_tick_function(callable $callback): void {}

function is_uploaded_file(string $filename): bool {}

function move_uploaded_file(string $from, string $to): bool {}

function parse_ini_file(string $filename, bool $process_sections = false, int $scanner_mode = 0): array|false {}

function parse_ini_string(string $ini_string, bool $process_sections = false, int $scanner_mode = 0): array|false {}

function sys_getloadavg(): array|false {}

function get_browser(?string $user_agent = null, bool $return_array = false): object|array|false {}

function crc32(string $string): int {}

function crypt(string $string, string $salt): string {}

/** @deprecated */
#[\Deprecated]
function strptime(string $timestamp, string $format): array|false {}

function gethostname(): string|false {}

}
