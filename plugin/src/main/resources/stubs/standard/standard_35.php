<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function usleep(int $microseconds): void {}

function time_nanosleep(int $seconds, int $nanoseconds): array|bool {}

function time_sleep_until(float $timestamp): bool {}

function get_current_user(): string {}

function get_cfg_var(string $option): array|string|false {}

function error_log(string $message, int $message_type = 0, ?string $destination = null, ?string $additional_headers = null): bool {}

function error_get_last(): ?array {}

function error_clear_last(): void {}

function call_user_func(callable $callback, mixed ...$args): mixed {}

function call_user_func_array(callable $callback, array $args): mixed {}

function forward_static_call(callable $callback, mixed ...$args): mixed {}

function forward_static_call_array(callable $callback, array $args): mixed {}

function register_shutdown_function(callable $callback, mixed ...$args): void {}

function highlight_file(string $filename, bool $return = false): string|bool {}

function show_source(string $filename, bool $return = false): string|bool {}

}
