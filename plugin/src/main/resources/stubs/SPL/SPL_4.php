<?php

// Declarations of PHP's SPL extension, as PHP 8.2.36's reflection gives them.

namespace {

class RecursiveRegexIterator extends \RegexIterator implements \RecursiveIterator
{
    public function __construct(\RecursiveIterator $iterator, string $pattern, int $mode = 0, int $flags = 0, int $pregFlags = 0) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function accept(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasChildren(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getChildren(): \RecursiveRegexIterator {}
}

class EmptyIterator implements \Iterator
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function current(): never {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function key(): never {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function valid(): false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
}

class RecursiveTreeIterator extends \RecursiveIteratorIterator
{
    public const BYPASS_CURRENT = 4;
    public const BYPASS_KEY = 8;
    public const PREFIX_LEFT = 0;
    public const PREFIX_MID_HAS_NEXT = 1;
    public const PREFIX_MID_LAST = 2;
    public const PREFIX_END_HAS_NEXT = 3;
    public const PREFIX_END_LAST = 4;
    public const PREFIX_RIGHT = 5;
    public function __construct($iterator, int $flags = 8, int $cachingIteratorFlags = 16, int $mode = 1) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function key(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function current(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getPrefix(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setPostfix(string $postfix): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setPrefixPart(int $part, string $value): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getEntry(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getPostfix(): string {}
}

class ArrayObject implements \IteratorAggregate, \ArrayAccess, \Serializable, \Countable
{
    public const STD_PROP_LIST = 1;
    public const ARRAY_AS_PROPS = 2;
    public function __construct(object|array $array = [], int $flags = 0, string $iteratorClass = 'ArrayIterator') {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetExists(mixed $key): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetGet(mixed $key): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetSet(mixed $key, mixed $value): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetUnset(mixed $key): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function append(mixed $value): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getArrayCopy(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function count(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getFlags(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setFlags(int $flags): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function asort(int $flags = 0): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function ksort(int $flags = 0): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function uasort(callable $callback): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function uksort(callable $callback): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function natsort(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function natcasesort(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function unserialize(string $data): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function serialize(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __serialize(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __unserialize(array $data): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getIterator(): \Iterator {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function exchangeArray(object|array $array): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setIteratorClass(string $iteratorClass): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getIteratorClass(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __debugInfo(): array {}
}

class ArrayIterator implements \SeekableIterator, \ArrayAccess, \Serializable, \Countable
{
    public const STD_PROP_LIST = 1;
    public const ARRAY_AS_PROPS = 2;
    public function __construct(object|array $array = [], int $flags = 0) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetExists(mixed $key): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetGet(mixed $key): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetSet(mixed $key, mixed $value): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetUnset(mixed $key): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function append(mixed $value): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getArrayCopy(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function count(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getFlags(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setFlags(int $flags): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function asort(int $flags = 0): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function ksort(int $flags = 0): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function uasort(callable $callback): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function uksort(callable $callback): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function natsort(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function natcasesort(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function unserialize(string $data): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function serialize(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __serialize(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __unserialize(array $data): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function current(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function key(): string|int|null {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function valid(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function seek(int $offset): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __debugInfo(): array {}
}

class RecursiveArrayIterator extends \ArrayIterator implements \RecursiveIterator
{
    public const CHILD_ARRAYS_ONLY = 4;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasChildren(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getChildren(): ?\RecursiveArrayIterator {}
}

class SplFileInfo implements \Stringable
{
    public function __construct(string $filename) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getPath(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getFilename(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getExtension(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getBasename(string $suffix = ''): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getPathname(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getPerms(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getInode(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getSize(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getOwner(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getGroup(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getATime(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getMTime(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getCTime(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getType(): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isWritable(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isReadable(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isExecutable(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isFile(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isDir(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isLink(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getLinkTarget(): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getRealPath(): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getFileInfo(?string $class = null): \SplFileInfo {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getPathInfo(?string $class = null): ?\SplFileInfo {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function openFile(string $mode = 'r', bool $useIncludePath = false, $context = null): \SplFileObject {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setFileClass(string $class = 'SplFileObject'): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setInfoClass(string $class = 'SplFileInfo'): void {}
    public function __toString(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __debugInfo(): array {}
    /** @deprecated */
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    final public function _bad_state_ex(): void {}
}

class DirectoryIterator extends \SplFileInfo implements \SeekableIterator
{
    public function __construct(string $directory) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getFilename(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getExtension(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getBasename(string $suffix = ''): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isDot(): bool {}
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
    public function seek(int $offset): void {}
    public function __toString(): string {}
}

class FilesystemIterator extends \DirectoryIterator
{
    public const CURRENT_MODE_MASK = 240;
    public const CURRENT_AS_PATHNAME = 32;
    public const CURRENT_AS_FILEINFO = 0;
    public const CURRENT_AS_SELF = 16;
    public const KEY_MODE_MASK = 3840;
    public const KEY_AS_PATHNAME = 0;
    public const FOLLOW_SYMLINKS = 16384;
    public const KEY_AS_FILENAME = 256;
    public const NEW_CURRENT_AND_KEY = 256;
    public const OTHER_MODE_MASK = 28672;
    public const SKIP_DOTS = 4096;
    public const UNIX_PATHS = 8192;
    public function __construct(string $directory, int $flags = 4096) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function key(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function current(): \SplFileInfo|\FilesystemIterator|string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getFlags(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setFlags(int $flags): void {}
}

class RecursiveDirectoryIterator extends \FilesystemIterator implements \RecursiveIterator
{
    public function __construct(string $directory, int $flags = 0) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasChildren(bool $allowLinks = false): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getChildren(): \RecursiveDirectoryIterator {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getSubPath(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getSubPathname(): string {}
}

class GlobIterator extends \FilesystemIterator implements \Countable
{
    public function __construct(string $pattern, int $flags = 0) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function count(): int {}
}

class SplFileObject extends \SplFileInfo implements \RecursiveIterator, \SeekableIterator
{
    public const DROP_NEW_LINE = 1;
    public const READ_AHEAD = 2;
    public const SKIP_EMPTY = 4;
    public const READ_CSV = 8;
    public function __construct(string $filename, string $mode = 'r', bool $useIncludePath = false, $context = null) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function eof(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function valid(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function fgets(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function fread(int $length): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function fgetcsv(string $separator = ',', string $enclosure = '"', string $escape = '\\'): array|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function fputcsv(array $fields, string $separator = ',', string $enclosure = '"', string $escape = '\\', string $eol = '
'): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setCsvControl(string $separator = ',', string $enclosure = '"', string $escape = '\\'): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getCsvControl(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function flock(int $operation, &$wouldBlock = null): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function fflush(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function ftell(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function fseek(int $offset, int $whence = 0): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function fgetc(): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function fpassthru(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function fscanf(string $format, mixed &...$vars): array|int|null {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function fwrite(string $data, int $length = 0): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function fstat(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function ftruncate(int $size): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function current(): array|string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function key(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setFlags(int $flags): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getFlags(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setMaxLineLen(int $maxLength): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getMaxLineLen(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasChildren(): false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getChildren(): null {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function seek(int $line): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getCurrentLine(): string {}
    public function __toString(): string {}
}

class SplTempFileObject extends \SplFileObject
{
    public function __construct(int $maxMemory = 2097152) {}
}

class SplDoublyLinkedList implements \Iterator, \Countable, \ArrayAccess, \Serializable
{
    public const IT_MODE_LIFO = 2;
    public const IT_MODE_FIFO = 0;
    public const IT_MODE_DELETE = 1;
    public const IT_MODE_KEEP = 0;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function add(int $index, mixed $value): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function pop(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function shift(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function push(mixed $value): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function unshift(mixed $value): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function top(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function bottom(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __debugInfo(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function count(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isEmpty(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setIteratorMode(int $mode): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getIteratorMode(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetExists($index): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetGet($index): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetSet($index, mixed $value): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetUnset($index): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function current(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function key(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function prev(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function valid(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function unserialize(string $data): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function serialize(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __serialize(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __unserialize(array $data): void {}
}

class SplQueue extends \SplDoublyLinkedList
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function enqueue(mixed $value): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function dequeue(): mixed {}
}

}
