<?php

// Declarations of PHP's sockets extension, as PHP 8.2.36's reflection gives them.

namespace {

function socket_strerror(int $error_code): string {}

function socket_bind(\Socket $socket, string $address, int $port = 0): bool {}

function socket_recv(\Socket $socket, &$data, int $length, int $flags): int|false {}

function socket_send(\Socket $socket, string $data, int $length, int $flags): int|false {}

function socket_recvfrom(\Socket $socket, &$data, int $length, int $flags, &$address, &$port = null): int|false {}

function socket_sendto(\Socket $socket, string $data, int $length, int $flags, string $address, ?int $port = null): int|false {}

function socket_get_option(\Socket $socket, int $level, int $option): array|int|false {}

function socket_getopt(\Socket $socket, int $level, int $option): array|int|false {}

function socket_set_option(\Socket $socket, int $level, int $option, $value): bool {}

function socket_setopt(\Socket $socket, int $level, int $option, $value): bool {}

function socket_create_pair(int $domain, int $type, int $protocol, &$pair): bool {}

function socket_shutdown(\Socket $socket, int $mode = 2): bool {}

function socket_last_error(?\Socket $socket = null): int {}

function socket_clear_error(?\Socket $socket = null): void {}

function socket_import_stream($stream): \Socket|false {}

}
