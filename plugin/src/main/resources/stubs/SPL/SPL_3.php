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
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function valid(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function key(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function current(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDepth(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getSubIterator(?int $level = null): ?\RecursiveIterator {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getInnerIterator(): \RecursiveIterator {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function beginIteration(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function endIteration(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function callHasChildren(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function callGetChildren(): ?\RecursiveIterator {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function beginChildren(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function endChildren(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function nextElement(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setMaxDepth(int $maxDepth = -1): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getMaxDepth(): int|false {}
}

class IteratorIterator implements \OuterIterator
{
    public function __construct(\Traversable $iterator, ?string $class = null) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getInnerIterator(): ?\Iterator {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function valid(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function key(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function current(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void {}
}

abstract class FilterIterator extends \IteratorIterator
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    abstract public function accept(): bool;
    public function __construct(\Iterator $iterator) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void {}
}

abstract class RecursiveFilterIterator extends \FilterIterator implements \RecursiveIterator
{
    public function __construct(\RecursiveIterator $iterator) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasChildren(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getChildren(): ?\RecursiveFilterIterator {}
}

class CallbackFilterIterator extends \FilterIterator
{
    public function __construct(\Iterator $iterator, callable $callback) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function accept(): bool {}
}

class RecursiveCallbackFilterIterator extends \CallbackFilterIterator implements \RecursiveIterator
{
    public function __construct(\RecursiveIterator $iterator, callable $callback) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasChildren(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getChildren(): \RecursiveCallbackFilterIterator {}
}

class ParentIterator extends \RecursiveFilterIterator
{
    public function __construct(\RecursiveIterator $iterator) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function accept(): bool {}
}

interface SeekableIterator extends \Iterator
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function seek(int $offset): void;
}

class LimitIterator extends \IteratorIterator
{
    public function __construct(\Iterator $iterator, int $offset = 0, int $limit = -1) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function valid(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function seek(int $offset): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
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
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function valid(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasNext(): bool {}
    public function __toString(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getFlags(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setFlags(int $flags): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetGet($key): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetSet($key, mixed $value): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetUnset($key): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetExists($key): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getCache(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function count(): int {}
}

class RecursiveCachingIterator extends \CachingIterator implements \RecursiveIterator
{
    public function __construct(\Iterator $iterator, int $flags = 1) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasChildren(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getChildren(): ?\RecursiveCachingIterator {}
}

class NoRewindIterator extends \IteratorIterator
{
    public function __construct(\Iterator $iterator) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function valid(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function key(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function current(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void {}
}

class AppendIterator extends \IteratorIterator
{
    public function __construct() {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function append(\Iterator $iterator): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function valid(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function current(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getIteratorIndex(): ?int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getArrayIterator(): \ArrayIterator {}
}

class InfiniteIterator extends \IteratorIterator
{
    public function __construct(\Iterator $iterator) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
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
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function accept(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getMode(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setMode(int $mode): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getFlags(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setFlags(int $flags): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getRegex(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getPregFlags(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setPregFlags(int $pregFlags): void {}
}

}
