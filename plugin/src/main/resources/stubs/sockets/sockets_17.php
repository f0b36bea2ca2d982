<?php

// Declarations of PHP's sockets extension, as PHP 8.2.36's reflection gives them.

namespace {

function socket_export_stream(\Socket $socket) {}

function socket_sendmsg(\Socket $socket, array $message, int $flags = 0): int|false {}

function socket_recvmsg(\Socket $socket, array &$message, int $flags = 0): int|false {}

function socket_cmsg_space(int $level, int $type, int $num = 0): ?int {}

function socket_addrinfo_lookup(string $host, ?string $service = null, array $hints = []): array|false {}

function socket_addrinfo_connect(\AddressInfo $address): \Socket|false {}

function socket_addrinfo_bind(\AddressInfo $address): \Socket|false {}

function socket_addrinfo_explain(\AddressInfo $address): array {}

final class Socket
{
}

final class AddressInfo
{
}

}
