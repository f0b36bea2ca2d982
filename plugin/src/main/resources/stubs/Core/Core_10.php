<?php

// Declarations of PHP's Core extension, as PHP 8.2.36's reflection gives them.

namespace {

function gc_enable(): void {}

function gc_disable(): void {}

function gc_status(): array {}

interface Traversable
{
}

interface IteratorAggregate extends \Traversable
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getIterator(): \Traversable;
}

interface Iterator extends \Traversable
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function current(): mixed;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function next(): void;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function key(): mixed;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function valid(): bool;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function rewind(): void;
}

interface Serializable
{
    public function serialize();
    public function unserialize(string $data);
}

interface ArrayAccess
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetExists(mixed $offset): bool;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetGet(mixed $offset): mixed;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetSet(mixed $offset, mixed $value): void;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetUnset(mixed $offset): void;
}

interface Countable
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function count(): int;
}

interface Stringable
{
    public function __toString(): string;
}

final class InternalIterator implements \Iterator
{
    public function current(): mixed {}
    public function key(): mixed {}
    public function next(): void {}
    public function valid(): bool {}
    public function rewind(): void {}
}

interface Throwable extends \Stringable
{
    public function getMessage(): string;
    public function getCode();
    public function getFile(): string;
    public function getLine(): int;
    public function getTrace(): array;
    public function getPrevious(): ?\Throwable;
    public function getTraceAsString(): string;
}

class Exception implements \Throwable
{
    protected $message = '';
    protected $code = 0;
    protected string $file = '';
    protected int $line = 0;
    public function __construct(string $message = '', int $code = 0, ?\Throwable $previous = null) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __wakeup(): void {}
    final public function getMessage(): string {}
    final public function getCode() {}
    final public function getFile(): string {}
    final public function getLine(): int {}
    final public function getTrace(): array {}
    final public function getPrevious(): ?\Throwable {}
    final public function getTraceAsString(): string {}
    public function __toString(): string {}
}

class ErrorException extends \Exception
{
    protected int $severity = 1;
    public function __construct(string $message = '', int $code = 0, int $severity = 1, ?string $filename = null, ?int $line = null, ?\Throwable $previous = null) {}
    final public function getSeverity(): int {}
}

class Error implements \Throwable
{
    protected $message = '';
    protected $code = 0;
    protected string $file = '';
    protected int $line;
    public function __construct(string $message = '', int $code = 0, ?\Throwable $previous = null) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function __wakeup(): void {}
    final public function getMessage(): string {}
    final public function getCode() {}
    final public function getFile(): string {}
    final public function getLine(): int {}
    final public function getTrace(): array {}
    final public function getPrevious(): ?\Throwable {}
    final public function getTraceAsString(): string {}
    public function __toString(): string {}
}

}
