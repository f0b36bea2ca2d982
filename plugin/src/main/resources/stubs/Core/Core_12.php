<?php

// Declarations of PHP's Core extension, as PHP 8.2.36's reflection gives them.

namespace {

#[Attribute(Attribute::TARGET_CLASS)]
final class AllowDynamicProperties
{
    public function __construct() {}
}

#[Attribute(Attribute::TARGET_PARAMETER)]
final class SensitiveParameter
{
    public function __construct() {}
}

final class SensitiveParameterValue
{
    public function __construct(mixed $value) {}
    public function getValue(): mixed {}
    public function __debugInfo(): array {}
}

/** @property-read string $name */
interface UnitEnum
{
    /** @return static[] */
    public static function cases(): array;
}

/** @property-read int|string $value */
interface BackedEnum extends \UnitEnum
{
    public static function from(string|int $value): static;
    public static function tryFrom(string|int $value): ?static;
}

// Not PHP's own: the interfaces that the plug-in gives an int- or a string-backed enum (PhpClassImpl.INT_BACKED_ENUM_FQN)
/** @property-read int $value */
interface IntBackedEnum extends \BackedEnum
{
}

/** @property-read string $value */
interface StringBackedEnum extends \BackedEnum
{
}

final class Fiber
{
    public function __construct(callable $callback) {}
    public function start(mixed ...$args): mixed {}
    public function resume(mixed $value = null): mixed {}
    public function throw(\Throwable $exception): mixed {}
    public function isStarted(): bool {}
    public function isSuspended(): bool {}
    public function isRunning(): bool {}
    public function isTerminated(): bool {}
    public function getReturn(): mixed {}
    public static function getCurrent(): ?\Fiber {}
    public static function suspend(mixed $value = null): mixed {}
}

final class FiberError extends \Error
{
    public function __construct() {}
}

#[AllowDynamicProperties]
class stdClass
{
}

}
