<?php

// Declarations of PHP's SPL extension, as PHP 8.2.36's reflection gives them.

namespace {

class RecursiveRegexIterator extends \RegexIterator implements \RecursiveIterator
{
    public function __construct(\RecursiveIterator $iterator, string $pattern, int $mode = 0, int $flags = 0, int $pregFlags = 0) {}
    public function accept(): bool {}
    public function hasChildren(): bool {}
    public function getChildren(): \RecursiveRegexIterator {}
}

class EmptyIterator implements \Iterator
{
    public function current(): never {}
    public function next(): void {}
    public function key(): never {}
    public function valid(): false {}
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
    public function key(): mixed {}
    public function current(): mixed {}
    public function getPrefix(): string {}
    public function setPostfix(string $postfix): void {}
    public function setPrefixPart(int $part, string $value): void {}
    public function getEntry(): string {}
    public function getPostfix(): string {}
}

class ArrayObject implements \IteratorAggregate, \ArrayAccess, \Serializable, \Countable
{
    public const STD_PROP_LIST = 1;
    public const ARRAY_AS_PROPS = 2;
    public function __construct(object|array $array = [], int $flags = 0, string $iteratorClass = 'ArrayIterator') {}
    public function offsetExists(mixed $key): bool {}
    public function offsetGet(mixed $key): mixed {}
    public function offsetSet(mixed $key, mixed $value): void {}
    public function offsetUnset(mixed $key): void {}
    public function append(mixed $value): void {}
    public function getArrayCopy(): array {}
    public function count(): int {}
    public function getFlags(): int {}
    public function setFlags(int $flags): void {}
    public function asort(int $flags = 0): bool {}
    public function ksort(int $flags = 0): bool {}
    public function uasort(callable $callback): bool {}
    public function uksort(callable $callback): bool {}
    public function natsort(): bool {}
    public function natcasesort(): bool {}
    public function unserialize(string $data): void {}
    public function serialize(): string {}
    public function __serialize(): array {}
    public function __unserialize(array $data): void {}
    public function getIterator(): \Iterator {}
    public function exchangeArray(object|array $array): array {}
    public function setIteratorClass(string $iteratorClass): void {}
    public function getIteratorClass(): string {}
    public function __debugInfo(): array {}
}

class ArrayIterator implements \SeekableIterator, \ArrayAccess, \Serializable, \Countable
{
    public const STD_PROP_LIST = 1;
    public const ARRAY_AS_PROPS = 2;
    public function __construct(object|array $array = [], int $flags = 0) {}
    public function offsetExists(mixed $key): bool {}
    public function offsetGet(mixed $key): mixed {}
    public function offsetSet(mixed $key, mixed $value): void {}
    public function offsetUnset(mixed $key): void {}
    public function append(mixed $value): void {}
    public function getArrayCopy(): array {}
    public function count(): int {}
    public function getFlags(): int {}
    public function setFlags(int $flags): void {}
    public function asort(int $flags = 0): bool {}
    public function ksort(int $flags = 0): bool {}
    public function uasort(callable $callback): bool {}
    public function uksort(callable $callback): bool {}
    public function natsort(): bool {}
    public function natcasesort(): bool {}
    public function unserialize(string $data): void {}
    public function serialize(): string {}
    public function __serialize(): array {}
    public function __unserialize(array $data): void {}
    public function rewind(): void {}
    public function current(): mixed {}
    public function key(): string|int|null {}
    public function next(): void {}
    public function valid(): bool {}
    public function seek(int $offset): void {}
    public function __debugInfo(): array {}
}

class RecursiveArrayIterator extends \ArrayIterator implements \RecursiveIterator
{
    public const CHILD_ARRAYS_ONLY = 4;
    public function hasChildren(): bool {}
    public function getChildren(): ?\RecursiveArrayIterator {}
}

class SplFileInfo implements \Stringable
{
    public function __construct(string $filename) {}
    public function getPath(): string {}
    public function getFilename(): string {}
    public function getExtension(): string {}
    public function getBasename(string $suffix = ''): string {}
    public function getPathname(): string {}
    public function getPerms(): int|false {}
    public function getInode(): int|false {}
    public function getSize(): int|false {}
    public function getOwner(): int|false {}
    public function getGroup(): int|false {}
    public function getATime(): int|false {}
    public function getMTime(): int|false {}
    public function getCTime(): int|false {}
    public function getType(): string|false {}
    public function isWritable(): bool {}
    public function isReadable(): bool {}
    public function isExecutable(): bool {}
    public function isFile(): bool {}
    public function isDir(): bool {}
    public function isLink(): bool {}
    public function getLinkTarget(): string|false {}
    public function getRealPath(): string|false {}
    public function getFileInfo(?string $class = null): \SplFileInfo {}
    public function getPathInfo(?string $class = null): ?\SplFileInfo {}
    public function openFile(string $mode = 'r', bool $useIncludePath = false, $context = null): \SplFileObject {}
    public function setFileClass(string $class = 'SplFileObject'): void {}
    public function setInfoClass(string $class = 'SplFileInfo'): void {}
    public function __toString(): string {}
    public function __debugInfo(): array {}
    final public function _bad_state_ex(): void {}
}

class DirectoryIterator extends \SplFileInfo implements \SeekableIterator
{
    public function __construct(string $directory) {}
    public function getFilename(): string {}
    public function getExtension(): string {}
    public function getBasename(string $suffix = ''): string {}
    public function isDot(): bool {}
    public function rewind(): void {}
    public function valid(): bool {}
    public function key(): mixed {}
    public function current(): mixed {}
    public function next(): void {}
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
    public function rewind(): void {}
    public function key(): string {}
    public function current(): \SplFileInfo|\FilesystemIterator|string {}
    public function getFlags(): int {}
    public function setFlags(int $flags): void {}
}

class RecursiveDirectoryIterator extends \FilesystemIterator implements \RecursiveIterator
{
    public function __construct(string $directory, int $flags = 0) {}
    public function hasChildren(bool $allowLinks = false): bool {}
    public function getChildren(): \RecursiveDirectoryIterator {}
    public function getSubPath(): string {}
    public function getSubPathname(): string {}
}

class GlobIterator extends \FilesystemIterator implements \Countable
{
    public function __construct(string $pattern, int $flags = 0) {}
    public function count(): int {}
}

class SplFileObject extends \SplFileInfo implements \RecursiveIterator, \SeekableIterator
{
    public const DROP_NEW_LINE = 1;
    public const READ_AHEAD = 2;
    public const SKIP_EMPTY = 4;
    public const READ_CSV = 8;
    public function __construct(string $filename, string $mode = 'r', bool $useIncludePath = false, $context = null) {}
    public function rewind(): void {}
    public function eof(): bool {}
    public function valid(): bool {}
    public function fgets(): string {}
    public function fread(int $length): string|false {}
    public function fgetcsv(string $separator = ',', string $enclosure = '"', string $escape = '\\'): array|false {}
    public function fputcsv(array $fields, string $separator = ',', string $enclosure = '"', string $escape = '\\', string $eol = '
'): int|false {}
    public function setCsvControl(string $separator = ',', string $enclosure = '"', string $escape = '\\'): void {}
    public function getCsvControl(): array {}
    public function flock(int $operation, &$wouldBlock = null): bool {}
    public function fflush(): bool {}
    public function ftell(): int|false {}
    public function fseek(int $offset, int $whence = 0): int {}
    public function fgetc(): string|false {}
    public function fpassthru(): int {}
    public function fscanf(string $format, mixed &...$vars): array|int|null {}
    public function fwrite(string $data, int $length = 0): int|false {}
    public function fstat(): array {}
    public function ftruncate(int $size): bool {}
    public function current(): array|string|false {}
    public function key(): int {}
    public function next(): void {}
    public function setFlags(int $flags): void {}
    public function getFlags(): int {}
    public function setMaxLineLen(int $maxLength): void {}
    public function getMaxLineLen(): int {}
    public function hasChildren(): false {}
    public function getChildren(): null {}
    public function seek(int $line): void {}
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
    public function add(int $index, mixed $value): void {}
    public function pop(): mixed {}
    public function shift(): mixed {}
    public function push(mixed $value): void {}
    public function unshift(mixed $value): void {}
    public function top(): mixed {}
    public function bottom(): mixed {}
    public function __debugInfo(): array {}
    public function count(): int {}
    public function isEmpty(): bool {}
    public function setIteratorMode(int $mode): int {}
    public function getIteratorMode(): int {}
    public function offsetExists($index): bool {}
    public function offsetGet($index): mixed {}
    public function offsetSet($index, mixed $value): void {}
    public function offsetUnset($index): void {}
    public function rewind(): void {}
    public function current(): mixed {}
    public function key(): int {}
    public function prev(): void {}
    public function next(): void {}
    public function valid(): bool {}
    public function unserialize(string $data): void {}
    public function serialize(): string {}
    public function __serialize(): array {}
    public function __unserialize(array $data): void {}
}

class SplQueue extends \SplDoublyLinkedList
{
    public function enqueue(mixed $value): void {}
    public function dequeue(): mixed {}
}

}
