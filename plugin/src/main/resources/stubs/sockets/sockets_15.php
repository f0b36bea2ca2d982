<?php

// Declarations of PHP's sockets extension, as PHP 8.2.36's reflection gives them.

namespace {

const SCM_CREDENTIALS = 2;

const SO_PASSCRED = 16;

function socket_select(?array &$read, ?array &$write, ?array &$except, ?int $seconds, int $microseconds = 0): int|false {}

function socket_create_listen(int $port, int $backlog = 128): \Socket|false {}

function socket_accept(\Socket $socket): \Socket|false {}

function socket_set_nonblock(\Socket $socket): bool {}

function socket_set_block(\Socket $socket): bool {}

function socket_listen(\Socket $socket, int $backlog = 0): bool {}

function socket_close(\Socket $socket): void {}

function socket_write(\Socket $socket, string $data, ?int $length = null): int|false {}

function socket_read(\Socket $socket, int $length, int $mode = 2): string|false {}

function socket_getsockname(\Socket $socket, &$address, &$port = null): bool {}

function socket_getpeername(\Socket $socket, &$address, &$port = null): bool {}

function socket_create(int $domain, int $type, int $protocol): \Socket|false {}

function socket_connect(\Socket $socket, string $address, ?int $port = null): bool {}

}
