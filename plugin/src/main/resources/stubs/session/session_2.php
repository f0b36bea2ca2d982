<?php

// Declarations of PHP's session extension, as PHP 8.2.36's reflection gives them.

namespace {

function session_write_close(): bool {}

function session_abort(): bool {}

function session_reset(): bool {}

function session_status(): int {}

function session_register_shutdown(): void {}

function session_commit(): bool {}

function session_set_save_handler($open, $close = null, callable $read = null, callable $write = null, callable $destroy = null, callable $gc = null, callable $create_sid = null, callable $validate_sid = null, callable $update_timestamp = null): bool {}

function session_cache_limiter(?string $value = null): string|false {}

function session_cache_expire(?int $value = null): int|false {}

function session_set_cookie_params(array|int $lifetime_or_options, ?string $path = null, ?string $domain = null, ?bool $secure = null, ?bool $httponly = null): bool {}

function session_start(array $options = []): bool {}

interface SessionHandlerInterface
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function open(string $path, string $name): bool;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function close(): bool;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function read(string $id): string|false;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function write(string $id, string $data): bool;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function destroy(string $id): bool;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function gc(int $max_lifetime): int|false;
}

interface SessionIdInterface
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function create_sid(): string;
}

interface SessionUpdateTimestampHandlerInterface
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function validateId(string $id): bool;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function updateTimestamp(string $id, string $data): bool;
}

class SessionHandler implements \SessionHandlerInterface, \SessionIdInterface
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function open(string $path, string $name): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function close(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function read(string $id): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function write(string $id, string $data): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function destroy(string $id): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function gc(int $max_lifetime): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function create_sid(): string {}
}

}
