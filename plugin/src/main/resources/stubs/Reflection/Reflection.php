<?php

// Declarations of PHP's Reflection extension, as PHP 8.2.36's reflection gives them.

namespace {

class ReflectionException extends \Exception
{
}

class Reflection
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public static function getModifierNames(int $modifiers): array {}
}

interface Reflector extends \Stringable
{
}

abstract class ReflectionFunctionAbstract implements \Reflector
{
    public string $name;
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function inNamespace(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isClosure(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isDeprecated(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isInternal(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isUserDefined(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isGenerator(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isVariadic(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isStatic(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getClosureThis(): ?object {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getClosureScopeClass(): ?\ReflectionClass {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getClosureCalledClass(): ?\ReflectionClass {}
    public function getClosureUsedVariables(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDocComment(): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getEndLine(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getExtension(): ?\ReflectionExtension {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getExtensionName(): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getFileName(): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getName(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getNamespaceName(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getNumberOfParameters(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getNumberOfRequiredParameters(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getParameters(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getShortName(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getStartLine(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getStaticVariables(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function returnsReference(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasReturnType(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getReturnType(): ?\ReflectionType {}
    public function hasTentativeReturnType(): bool {}
    public function getTentativeReturnType(): ?\ReflectionType {}
    public function getAttributes(?string $name = null, int $flags = 0): array {}
}

class ReflectionFunction extends \ReflectionFunctionAbstract
{
    public const IS_DEPRECATED = 2048;
    public function __construct(\Closure|string $function) {}
    public function __toString(): string {}
    public function isAnonymous(): bool {}
    /** @deprecated */
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isDisabled(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function invoke(mixed ...$args): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function invokeArgs(array $args): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getClosure(): \Closure {}
}

final class ReflectionGenerator
{
    public function __construct(\Generator $generator) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getExecutingLine(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getExecutingFile(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getTrace(int $options = 1): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getFunction(): \ReflectionFunctionAbstract {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getThis(): ?object {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getExecutingGenerator(): \Generator {}
}

class ReflectionParameter implements \Reflector
{
    public string $name;
    public function __construct($function, string|int $param) {}
    public function __toString(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getName(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isPassedByReference(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function canBePassedByValue(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDeclaringFunction(): \ReflectionFunctionAbstract {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDeclaringClass(): ?\ReflectionClass {}
    /** @deprecated */
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getClass(): ?\ReflectionClass {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasType(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getType(): ?\ReflectionType {}
    /** @deprecated */
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isArray(): bool {}
    /** @deprecated */
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isCallable(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function allowsNull(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getPosition(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isOptional(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isDefaultValueAvailable(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDefaultValue(): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isDefaultValueConstant(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDefaultValueConstantName(): ?string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isVariadic(): bool {}
    public function isPromoted(): bool {}
    public function getAttributes(?string $name = null, int $flags = 0): array {}
}

abstract class ReflectionType implements \Stringable
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function allowsNull(): bool {}
    public function __toString(): string {}
}

class ReflectionNamedType extends \ReflectionType
{
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getName(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isBuiltin(): bool {}
}

class ReflectionUnionType extends \ReflectionType
{
    public function getTypes(): array {}
}

class ReflectionIntersectionType extends \ReflectionType
{
    public function getTypes(): array {}
}

class ReflectionMethod extends \ReflectionFunctionAbstract
{
    public const IS_STATIC = 16;
    public const IS_PUBLIC = 1;
    public const IS_PROTECTED = 2;
    public const IS_PRIVATE = 4;
    public const IS_ABSTRACT = 64;
    public const IS_FINAL = 32;
    public string $class;
    public function __construct(object|string $objectOrMethod, ?string $method = null) {}
    public function __toString(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isPublic(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isPrivate(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isProtected(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isAbstract(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isFinal(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isConstructor(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isDestructor(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getClosure(?object $object = null): \Closure {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getModifiers(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function invoke(?object $object, mixed ...$args): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function invokeArgs(?object $object, array $args): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDeclaringClass(): \ReflectionClass {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getPrototype(): \ReflectionMethod {}
    public function hasPrototype(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setAccessible(bool $accessible): void {}
}

class ReflectionClass implements \Reflector
{
    public const IS_IMPLICIT_ABSTRACT = 16;
    public const IS_EXPLICIT_ABSTRACT = 64;
    public const IS_FINAL = 32;
    public const IS_READONLY = 65536;
    public string $name;
    public function __construct(object|string $objectOrClass) {}
    public function __toString(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getName(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isInternal(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isUserDefined(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isAnonymous(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isInstantiable(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isCloneable(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getFileName(): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getStartLine(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getEndLine(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDocComment(): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getConstructor(): ?\ReflectionMethod {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasMethod(string $name): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getMethod(string $name): \ReflectionMethod {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getMethods(?int $filter = null): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasProperty(string $name): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getProperty(string $name): \ReflectionProperty {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getProperties(?int $filter = null): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasConstant(string $name): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getConstants(?int $filter = null): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getReflectionConstants(?int $filter = null): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getConstant(string $name): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getReflectionConstant(string $name): \ReflectionClassConstant|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getInterfaces(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getInterfaceNames(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isInterface(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getTraits(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getTraitNames(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getTraitAliases(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isTrait(): bool {}
    public function isEnum(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isAbstract(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isFinal(): bool {}
    public function isReadOnly(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getModifiers(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isInstance(object $object): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function newInstance(mixed ...$args): object {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function newInstanceWithoutConstructor(): object {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function newInstanceArgs(array $args = []): ?object {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getParentClass(): \ReflectionClass|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isSubclassOf(\ReflectionClass|string $class): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getStaticProperties(): ?array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getStaticPropertyValue(string $name, mixed $default = null): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setStaticPropertyValue(string $name, mixed $value): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDefaultProperties(): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isIterable(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isIterateable(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function implementsInterface(\ReflectionClass|string $interface): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getExtension(): ?\ReflectionExtension {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getExtensionName(): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function inNamespace(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getNamespaceName(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getShortName(): string {}
    public function getAttributes(?string $name = null, int $flags = 0): array {}
}

class ReflectionObject extends \ReflectionClass
{
    public function __construct(object $object) {}
}

class ReflectionProperty implements \Reflector
{
    public const IS_STATIC = 16;
    public const IS_READONLY = 128;
    public const IS_PUBLIC = 1;
    public const IS_PROTECTED = 2;
    public const IS_PRIVATE = 4;
    public string $name;
    public string $class;
    public function __construct(object|string $class, string $property) {}
    public function __toString(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getName(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getValue(?object $object = null): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setValue(mixed $objectOrValue, mixed $value = null): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isInitialized(?object $object = null): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isPublic(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isPrivate(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isProtected(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isStatic(): bool {}
    public function isReadOnly(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isDefault(): bool {}
    public function isPromoted(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getModifiers(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDeclaringClass(): \ReflectionClass {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDocComment(): string|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setAccessible(bool $accessible): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getType(): ?\ReflectionType {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasType(): bool {}
    public function hasDefaultValue(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getDefaultValue(): mixed {}
    public function getAttributes(?string $name = null, int $flags = 0): array {}
}

}
