<?php

// Declarations of PHP's SPL extension, as PHP 8.2.36's reflection gives them.

namespace {

class SplStack extends \SplDoublyLinkedList
{
}

abstract class SplHeap implements \Iterator, \Countable
{
    public function extract(): mixed {}
    public function insert(mixed $value): bool {}
    public function top(): mixed {}
    public function count(): int {}
    public function isEmpty(): bool {}
    public function rewind(): void {}
    public function current(): mixed {}
    public function key(): int {}
    public function next(): void {}
    public function valid(): bool {}
    public function recoverFromCorruption(): bool {}
    abstract protected function compare(mixed $value1, mixed $value2): int;
    public function isCorrupted(): bool {}
    public function __debugInfo(): array {}
}

class SplMinHeap extends \SplHeap
{
    protected function compare(mixed $value1, mixed $value2): int {}
}

class SplMaxHeap extends \SplHeap
{
    protected function compare(mixed $value1, mixed $value2): int {}
}

class SplPriorityQueue implements \Iterator, \Countable
{
    public const EXTR_BOTH = 3;
    public const EXTR_PRIORITY = 2;
    public const EXTR_DATA = 1;
    public function compare(mixed $priority1, mixed $priority2): int {}
    public function insert(mixed $value, mixed $priority) {}
    public function setExtractFlags(int $flags): int {}
    public function top(): mixed {}
    public function extract(): mixed {}
    public function count(): int {}
    public function isEmpty(): bool {}
    public function rewind(): void {}
    public function current(): mixed {}
    public function key(): int {}
    public function next(): void {}
    public function valid(): bool {}
    public function recoverFromCorruption() {}
    public function isCorrupted(): bool {}
    public function getExtractFlags(): int {}
    public function __debugInfo(): array {}
}

class SplFixedArray implements \IteratorAggregate, \ArrayAccess, \Countable, \JsonSerializable
{
    public function __construct(int $size = 0) {}
    public function __wakeup(): void {}
    public function __serialize(): array {}
    public function __unserialize(array $data): void {}
    public function count(): int {}
    public function toArray(): array {}
    public static function fromArray(array $array, bool $preserveKeys = true): \SplFixedArray {}
    public function getSize(): int {}
    public function setSize(int $size) {}
    public function offsetExists($index): bool {}
    public function offsetGet($index): mixed {}
    public function offsetSet($index, mixed $value): void {}
    public function offsetUnset($index): void {}
    public function getIterator(): \Iterator {}
    public function jsonSerialize(): array {}
}

interface SplObserver
{
    public function update(\SplSubject $subject): void;
}

interface SplSubject
{
    public function attach(\SplObserver $observer): void;
    public function detach(\SplObserver $observer): void;
    public function notify(): void;
}

class SplObjectStorage implements \Countable, \Iterator, \Serializable, \ArrayAccess
{
    public function attach(object $object, mixed $info = null): void {}
    public function detach(object $object): void {}
    public function contains(object $object): bool {}
    public function addAll(\SplObjectStorage $storage): int {}
    public function removeAll(\SplObjectStorage $storage): int {}
    public function removeAllExcept(\SplObjectStorage $storage): int {}
    public function getInfo(): mixed {}
    public function setInfo(mixed $info): void {}
    public function count(int $mode = 0): int {}
    public function rewind(): void {}
    public function valid(): bool {}
    public function key(): int {}
    public function current(): object {}
    public function next(): void {}
    public function unserialize(string $data): void {}
    public function serialize(): string {}
    public function offsetExists($object): bool {}
    public function offsetGet($object): mixed {}
    public function offsetSet($object, mixed $info = null): void {}
    public function offsetUnset($object): void {}
    public function getHash(object $object): string {}
    public function __serialize(): array {}
    public function __unserialize(array $data): void {}
    public function __debugInfo(): array {}
}

class MultipleIterator implements \Iterator
{
    public const MIT_NEED_ANY = 0;
    public const MIT_NEED_ALL = 1;
    public const MIT_KEYS_NUMERIC = 0;
    public const MIT_KEYS_ASSOC = 2;
    public function __construct(int $flags = 1) {}
    public function getFlags(): int {}
    public function setFlags(int $flags): void {}
    public function attachIterator(\Iterator $iterator, string|int|null $info = null): void {}
    public function detachIterator(\Iterator $iterator): void {}
    public function containsIterator(\Iterator $iterator): bool {}
    public function countIterators(): int {}
    public function rewind(): void {}
    public function valid(): bool {}
    public function key(): array {}
    public function current(): array {}
    public function next(): void {}
    public function __debugInfo(): array {}
}

}
