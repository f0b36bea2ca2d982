<?php

// Declarations of PHP's SPL extension, as PHP 8.2.36's reflection gives them.

namespace {

class LogicException extends \Exception
{
}

class BadFunctionCallException extends \LogicException
{
}

class BadMethodCallException extends \BadFunctionCallException
{
}

class DomainException extends \LogicException
{
}

class InvalidArgumentException extends \LogicException
{
}

class LengthException extends \LogicException
{
}

class OutOfRangeException extends \LogicException
{
}

class RuntimeException extends \Exception
{
}

class OutOfBoundsException extends \RuntimeException
{
}

class OverflowException extends \RuntimeException
{
}

class RangeException extends \RuntimeException
{
}

class UnderflowException extends \RuntimeException
{
}

class UnexpectedValueException extends \RuntimeException
{
}

interface RecursiveIterator extends \Iterator
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasChildren(): bool;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getChildren(): ?\RecursiveIterator;
}

interface OuterIterator extends \Iterator
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getInnerIterator(): ?\Iterator;
}

}
