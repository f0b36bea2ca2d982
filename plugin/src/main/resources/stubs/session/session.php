<?php

// Declarations of PHP's session extension, as PHP 8.2.36's reflection gives them.

namespace {

const PHP_SESSION_DISABLED = 0;

const PHP_SESSION_NONE = 1;

const PHP_SESSION_ACTIVE = 2;

function session_name(?string $name = null): string|false {}

function session_module_name(?string $module = null): string|false {}

function session_save_path(?string $path = null): string|false {}

function session_id(?string $id = null): string|false {}

function session_create_id(string $prefix = ''): string|false {}

function session_regenerate_id(bool $delete_old_session = false): bool {}

function session_decode(string $data): bool {}

function session_encode(): string|false {}

function session_destroy(): bool {}

function session_unset(): bool {}

function session_gc(): int|false {}

function session_get_cookie_params(): array {}

}
