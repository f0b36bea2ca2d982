<?php

// Declarations of PHP's standard extension, as PHP 8.2.36's reflection gives them.

namespace {

function stream_socket_recvfrom($socket, int $length, int $flags = 0, &$address = null): string|false {}

function stream_socket_sendto($socket, string $data, int $flags = 0, string $address = ''): int|false {}

function stream_socket_enable_crypto($stream, bool $enable, ?int $crypto_method = null, $session_stream = null): int|bool {}

function stream_socket_shutdown($stream, int $mode): bool {}

function stream_socket_pair(int $domain, int $type, int $protocol): array|false {}

function stream_copy_to_stream($from, $to, ?int $length = null, int $offset = 0): int|false {}

function stream_get_contents($stream, ?int $length = null, int $offset = -1): string|false {}

function stream_supports_lock($stream): bool {}

function stream_set_write_buffer($stream, int $size): int {}

function set_file_buffer($stream, int $size): int {}

function stream_set_read_buffer($stream, int $size): int {}

function stream_set_blocking($stream, bool $enable): bool {}

function socket_set_blocking($stream, bool $enable): bool {}

function stream_get_meta_data($stream): array {}

function socket_get_status($stream): array {}

}
