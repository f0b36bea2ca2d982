<?php

// Declarations of PHP's Reflection extension, as PHP 8.2.36's reflection gives them.

namespace {

class ReflectionClassConstant implements \Reflector
{
    public const IS_PUBLIC = 1;
    public const IS_PROTECTED = 2;
    public const IS_PRIVATE = 4;
    public const IS_FINAL = 32;
    public string $name;
    public string $class;
    public function __construct(object|string $class, string $constant) {}
    public function __toString(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getName(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getValue(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isPublic(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isPrivate(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isProtected(): bool {}
    public function isFinal(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getModifiers(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDeclaringClass(): \ReflectionClass {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDocComment(): string|false {}
    public function getAttributes(?string $name = null, int $flags = 0): array {}
    public function isEnumCase(): bool {}
}

class ReflectionExtension implements \Reflector
{
    public string $name;
    public function __construct(string $name) {}
    public function __toString(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getName(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getVersion(): ?string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getFunctions(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getConstants(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getINIEntries(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getClasses(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getClassNames(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDependencies(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function info(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isPersistent(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isTemporary(): bool {}
}

class ReflectionZendExtension implements \Reflector
{
    public string $name;
    public function __construct(string $name) {}
    public function __toString(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getName(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getVersion(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getAuthor(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getURL(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getCopyright(): string {}
}

final class ReflectionReference
{
    public static function fromArrayElement(array $array, string|int $key): ?\ReflectionReference {}
    public function getId(): string {}
}

class ReflectionAttribute implements \Reflector
{
    public const IS_INSTANCEOF = 2;
    public function getName(): string {}
    public function getTarget(): int {}
    public function isRepeated(): bool {}
    public function getArguments(): array {}
    public function newInstance(): object {}
    public function __toString(): string {}
}

class ReflectionEnum extends \ReflectionClass
{
    public function __construct(object|string $objectOrClass) {}
    public function hasCase(string $name): bool {}
    public function getCase(string $name): \ReflectionEnumUnitCase {}
    public function getCases(): array {}
    public function isBacked(): bool {}
    public function getBackingType(): ?\ReflectionNamedType {}
}

class ReflectionEnumUnitCase extends \ReflectionClassConstant
{
    public function __construct(object|string $class, string $constant) {}
    public function getEnum(): \ReflectionEnum {}
    public function getValue(): \UnitEnum {}
}

class ReflectionEnumBackedCase extends \ReflectionEnumUnitCase
{
    public function __construct(object|string $class, string $constant) {}
    public function getBackingValue(): string|int {}
}

final class ReflectionFiber
{
    public function __construct(\Fiber $fiber) {}
    public function getFiber(): \Fiber {}
    public function getExecutingFile(): ?string {}
    public function getExecutingLine(): ?int {}
    public function getCallable(): callable {}
    public function getTrace(int $options = 1): array {}
}

}
