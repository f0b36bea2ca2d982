<?php

// Declarations of PHP's Core extension, as PHP 8.2.36's reflection gives them.

namespace {

class CompileError extends \Error
{
}

class ParseError extends \CompileError
{
}

class TypeError extends \Error
{
}

class ArgumentCountError extends \TypeError
{
}

class ValueError extends \Error
{
}

class ArithmeticError extends \Error
{
}

class DivisionByZeroError extends \ArithmeticError
{
}

class UnhandledMatchError extends \Error
{
}

final class Closure
{
    public static function bind(\Closure $closure, ?object $newThis, object|string|null $newScope = 'static'): ?\Closure {}
    public function bindTo(?object $newThis, object|string|null $newScope = 'static'): ?\Closure {}
    public function call(object $newThis, mixed ...$args): mixed {}
    public static function fromCallable(callable $callback): \Closure {}
    public function __invoke(mixed ...$args): mixed {}
}

final class Generator implements \Iterator
{
    public function rewind(): void {}
    public function valid(): bool {}
    public function current(): mixed {}
    public function key(): mixed {}
    public function next(): void {}
    public function send(mixed $value): mixed {}
    public function throw(\Throwable $exception): mixed {}
    public function getReturn(): mixed {}
}

class ClosedGeneratorException extends \Exception
{
}

final class WeakReference
{
    public function __construct() {}
    public static function create(object $object): \WeakReference {}
    public function get(): ?object {}
}

final class WeakMap implements \ArrayAccess, \Countable, \IteratorAggregate
{
    public function offsetGet($object): mixed {}
    public function offsetSet($object, mixed $value): void {}
    public function offsetExists($object): bool {}
    public function offsetUnset($object): void {}
    public function count(): int {}
    public function getIterator(): \Iterator {}
}

#[Attribute(Attribute::TARGET_CLASS)]
final class Attribute
{
    public const TARGET_CLASS = 1;
    public const TARGET_FUNCTION = 2;
    public const TARGET_METHOD = 4;
    public const TARGET_PROPERTY = 8;
    public const TARGET_CLASS_CONSTANT = 16;
    public const TARGET_PARAMETER = 32;
    public const TARGET_ALL = 63;
    public const IS_REPEATABLE = 64;
    public int $flags;
    public function __construct(int $flags = 63) {}
}

#[Attribute(Attribute::TARGET_METHOD)]
final class ReturnTypeWillChange
{
    public function __construct() {}
}

}
