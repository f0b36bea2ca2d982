<?php

// Declarations of PHP's SPL extension, as PHP 8.2.36's reflection gives them.

namespace {

class SplStack extends \SplDoublyLinkedList
{
}

abstract class SplHeap implements \Iterator, \Countable
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function extract(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function insert(mixed $value): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function top(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function count(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isEmpty(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function current(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function key(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function valid(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function recoverFromCorruption(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    abstract protected function compare(mixed $value1, mixed $value2): int;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isCorrupted(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __debugInfo(): array {}
}

class SplMinHeap extends \SplHeap
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    protected function compare(mixed $value1, mixed $value2): int {}
}

class SplMaxHeap extends \SplHeap
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    protected function compare(mixed $value1, mixed $value2): int {}
}

class SplPriorityQueue implements \Iterator, \Countable
{
    public const EXTR_BOTH = 3;
    public const EXTR_PRIORITY = 2;
    public const EXTR_DATA = 1;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function compare(mixed $priority1, mixed $priority2): int {}
    public function insert(mixed $value, mixed $priority) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setExtractFlags(int $flags): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function top(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function extract(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function count(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isEmpty(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function current(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function key(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function valid(): bool {}
    public function recoverFromCorruption() {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isCorrupted(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getExtractFlags(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __debugInfo(): array {}
}

class SplFixedArray implements \IteratorAggregate, \ArrayAccess, \Countable, \JsonSerializable
{
    public function __construct(int $size = 0) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __wakeup(): void {}
    public function __serialize(): array {}
    public function __unserialize(array $data): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function count(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function toArray(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function fromArray(array $array, bool $preserveKeys = true): \SplFixedArray {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getSize(): int {}
    public function setSize(int $size) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetExists($index): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetGet($index): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetSet($index, mixed $value): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetUnset($index): void {}
    public function getIterator(): \Iterator {}
    public function jsonSerialize(): array {}
}

interface SplObserver
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function update(\SplSubject $subject): void;
}

interface SplSubject
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function attach(\SplObserver $observer): void;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function detach(\SplObserver $observer): void;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function notify(): void;
}

class SplObjectStorage implements \Countable, \Iterator, \Serializable, \ArrayAccess
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function attach(object $object, mixed $info = null): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function detach(object $object): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function contains(object $object): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function addAll(\SplObjectStorage $storage): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function removeAll(\SplObjectStorage $storage): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function removeAllExcept(\SplObjectStorage $storage): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getInfo(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setInfo(mixed $info): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function count(int $mode = 0): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function valid(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function key(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function current(): object {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function unserialize(string $data): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function serialize(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetExists($object): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetGet($object): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetSet($object, mixed $info = null): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetUnset($object): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getHash(object $object): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __serialize(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __unserialize(array $data): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __debugInfo(): array {}
}

class MultipleIterator implements \Iterator
{
    public const MIT_NEED_ANY = 0;
    public const MIT_NEED_ALL = 1;
    public const MIT_KEYS_NUMERIC = 0;
    public const MIT_KEYS_ASSOC = 2;
    public function __construct(int $flags = 1) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getFlags(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setFlags(int $flags): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function attachIterator(\Iterator $iterator, string|int|null $info = null): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function detachIterator(\Iterator $iterator): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function containsIterator(\Iterator $iterator): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function countIterators(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function valid(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function key(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function current(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __debugInfo(): array {}
}

}
