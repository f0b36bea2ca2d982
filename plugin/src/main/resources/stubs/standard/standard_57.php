<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function stream_select(?array &$read, ?array &$write, ?array &$except, ?int $seconds, ?int $microseconds = null): int|false {}

function stream_context_create(?array $options = null, ?array $params = null) {}

function stream_context_set_params($context, array $params): bool {}

function stream_context_get_params($context): array {}

function stream_context_set_option($context, array|string $wrapper_or_options, ?string $option_name = null, mixed $value = null): bool {}

function stream_context_get_options($stream_or_context): array {}

function stream_context_get_default(?array $options = null) {}

function stream_context_set_default(array $options) {}

function stream_filter_prepend($stream, string $filter_name, int $mode = 0, mixed $params = null) {}

function stream_filter_append($stream, string $filter_name, int $mode = 0, mixed $params = null) {}

function stream_filter_remove($stream_filter): bool {}

function stream_socket_client(string $address, &$error_code = null, &$error_message = null, ?float $timeout = null, int $flags = 4, $context = null) {}

function stream_socket_server(string $address, &$error_code = null, &$error_message = null, int $flags = 12, $context = null) {}

function stream_socket_accept($socket, ?float $timeout = null, &$peer_name = null) {}

function stream_socket_get_name($socket, bool $remote): string|false {}

}
