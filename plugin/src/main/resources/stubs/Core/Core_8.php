<?php

// Declarations of PHP's Core extension, as PHP 8.2.36's reflection gives them.

namespace {

function interface_exists(string $interface, bool $autoload = true): bool {}

function trait_exists(string $trait, bool $autoload = true): bool {}

function enum_exists(string $enum, bool $autoload = true): bool {}

function function_exists(string $function): bool {}

function class_alias(string $class, string $alias, bool $autoload = true): bool {}

function get_included_files(): array {}

function get_required_files(): array {}

function trigger_error(string $message, int $error_level = 1024): bool {}

function user_error(string $message, int $error_level = 1024): bool {}

function set_error_handler(?callable $callback, int $error_levels = 32767) {}

function restore_error_handler(): true {}

function set_exception_handler(?callable $callback) {}

function restore_exception_handler(): true {}

function get_declared_classes(): array {}

function get_declared_traits(): array {}

}
