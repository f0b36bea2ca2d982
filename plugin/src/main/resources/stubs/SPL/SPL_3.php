<?php

// Declarations of PHP's SPL extension, as PHP 8.2.36's reflection gives them.

namespace {

class RecursiveIteratorIterator implements \OuterIterator
{
    public const LEAVES_ONLY = 0;
    public const SELF_FIRST = 1;
    public const CHILD_FIRST = 2;
    public const CATCH_GET_CHILD = 16;
    public function __construct(\Traversable $iterator, int $mode = 0, int $flags = 0) {}
    public function rewind(): void {}
    public function valid(): bool {}
    public function key(): mixed {}
    public function current(): mixed {}
    public function next(): void {}
    public function getDepth(): int {}
    public function getSubIterator(?int $level = null): ?\RecursiveIterator {}
    public function getInnerIterator(): \RecursiveIterator {}
    public function beginIteration(): void {}
    public function endIteration(): void {}
    public function callHasChildren(): bool {}
    public function callGetChildren(): ?\RecursiveIterator {}
    public function beginChildren(): void {}
    public function endChildren(): void {}
    public function nextElement(): void {}
    public function setMaxDepth(int $maxDepth = -1): void {}
    public function getMaxDepth(): int|false {}
}

class IteratorIterator implements \OuterIterator
{
    public function __construct(\Traversable $iterator, ?string $class = null) {}
    public function getInnerIterator(): ?\Iterator {}
    public function rewind(): void {}
    public function valid(): bool {}
    public function key(): mixed {}
    public function current(): mixed {}
    public function next(): void {}
}

abstract class FilterIterator extends \IteratorIterator
{
    abstract public function accept(): bool;
    public function __construct(\Iterator $iterator) {}
    public function rewind(): void {}
    public function next(): void {}
}

abstract class RecursiveFilterIterator extends \FilterIterator implements \RecursiveIterator
{
    public function __construct(\RecursiveIterator $iterator) {}
    public function hasChildren(): bool {}
    public function getChildren(): ?\RecursiveFilterIterator {}
}

class CallbackFilterIterator extends \FilterIterator
{
    public function __construct(\Iterator $iterator, callable $callback) {}
    public function accept(): bool {}
}

class RecursiveCallbackFilterIterator extends \CallbackFilterIterator implements \RecursiveIterator
{
    public function __construct(\RecursiveIterator $iterator, callable $callback) {}
    public function hasChildren(): bool {}
    public function getChildren(): \RecursiveCallbackFilterIterator {}
}

class ParentIterator extends \RecursiveFilterIterator
{
    public function __construct(\RecursiveIterator $iterator) {}
    public function accept(): bool {}
}

interface SeekableIterator extends \Iterator
{
    public function seek(int $offset): void;
}

class LimitIterator extends \IteratorIterator
{
    public function __construct(\Iterator $iterator, int $offset = 0, int $limit = -1) {}
    public function rewind(): void {}
    public function valid(): bool {}
    public function next(): void {}
    public function seek(int $offset): int {}
    public function getPosition(): int {}
}

class CachingIterator extends \IteratorIterator implements \Stringable, \ArrayAccess, \Countable
{
    public const CALL_TOSTRING = 1;
    public const CATCH_GET_CHILD = 16;
    public const TOSTRING_USE_KEY = 2;
    public const TOSTRING_USE_CURRENT = 4;
    public const TOSTRING_USE_INNER = 8;
    public const FULL_CACHE = 256;
    public function __construct(\Iterator $iterator, int $flags = 1) {}
    public function rewind(): void {}
    public function valid(): bool {}
    public function next(): void {}
    public function hasNext(): bool {}
    public function __toString(): string {}
    public function getFlags(): int {}
    public function setFlags(int $flags): void {}
    public function offsetGet($key): mixed {}
    public function offsetSet($key, mixed $value): void {}
    public function offsetUnset($key): void {}
    public function offsetExists($key): bool {}
    public function getCache(): array {}
    public function count(): int {}
}

class RecursiveCachingIterator extends \CachingIterator implements \RecursiveIterator
{
    public function __construct(\Iterator $iterator, int $flags = 1) {}
    public function hasChildren(): bool {}
    public function getChildren(): ?\RecursiveCachingIterator {}
}

class NoRewindIterator extends \IteratorIterator
{
    public function __construct(\Iterator $iterator) {}
    public function rewind(): void {}
    public function valid(): bool {}
    public function key(): mixed {}
    public function current(): mixed {}
    public function next(): void {}
}

class AppendIterator extends \IteratorIterator
{
    public function __construct() {}
    public function append(\Iterator $iterator): void {}
    public function rewind(): void {}
    public function valid(): bool {}
    public function current(): mixed {}
    public function next(): void {}
    public function getIteratorIndex(): ?int {}
    public function getArrayIterator(): \ArrayIterator {}
}

class InfiniteIterator extends \IteratorIterator
{
    public function __construct(\Iterator $iterator) {}
    public function next(): void {}
}

class RegexIterator extends \FilterIterator
{
    public const USE_KEY = 1;
    public const INVERT_MATCH = 2;
    public const MATCH = 0;
    public const GET_MATCH = 1;
    public const ALL_MATCHES = 2;
    public const SPLIT = 3;
    public const REPLACE = 4;
    public ?string $replacement;
    public function __construct(\Iterator $iterator, string $pattern, int $mode = 0, int $flags = 0, int $pregFlags = 0) {}
    public function accept(): bool {}
    public function getMode(): int {}
    public function setMode(int $mode): void {}
    public function getFlags(): int {}
    public function setFlags(int $flags): void {}
    public function getRegex(): string {}
    public function getPregFlags(): int {}
    public function setPregFlags(int $pregFlags): void {}
}

}
