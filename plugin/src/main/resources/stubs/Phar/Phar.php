<?php

// Declarations of PHP's Phar extension, as PHP 8.2.36's reflection gives them.

namespace {

class PharException extends \Exception
{
}

class Phar extends \RecursiveDirectoryIterator implements \Countable, \ArrayAccess
{
    public const BZ2 = 8192;
    public const GZ = 4096;
    public const NONE = 0;
    public const PHAR = 1;
    public const TAR = 2;
    public const ZIP = 3;
    public const COMPRESSED = 61440;
    public const PHP = 0;
    public const PHPS = 1;
    public const MD5 = 1;
    public const OPENSSL = 16;
    public const OPENSSL_SHA256 = 17;
    public const OPENSSL_SHA512 = 18;
    public const SHA1 = 2;
    public const SHA256 = 3;
    public const SHA512 = 4;
    public function __construct(string $filename, int $flags = 12288, ?string $alias = null) {}
    public function __destruct() {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function addEmptyDir(string $directory): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function addFile(string $filename, ?string $localName = null): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function addFromString(string $localName, string $contents): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function buildFromDirectory(string $directory, string $pattern = ''): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function buildFromIterator(\Traversable $iterator, ?string $baseDirectory = null): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function compressFiles(int $compression): void {}
    public function decompressFiles() {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function compress(int $compression, ?string $extension = null): ?\Phar {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function decompress(?string $extension = null): ?\Phar {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function convertToExecutable(?int $format = null, ?int $compression = null, ?string $extension = null): ?\Phar {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function convertToData(?int $format = null, ?int $compression = null, ?string $extension = null): ?\PharData {}
    public function copy(string $from, string $to) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function count(int $mode = 0): int {}
    public function delete(string $localName) {}
    public function delMetadata() {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function extractTo(string $directory, array|string|null $files = null, bool $overwrite = false): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getAlias(): ?string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getPath(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getMetadata(array $unserializeOptions = []): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getModified(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getSignature(): array|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getStub(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getVersion(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasMetadata(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isBuffering(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isCompressed(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isFileFormat(int $format): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isWritable(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetExists($localName): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetGet($localName): \SplFileInfo {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetSet($localName, $value): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetUnset($localName): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setAlias(string $alias): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setDefaultStub(?string $index = null, ?string $webIndex = null): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setMetadata(mixed $metadata): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setSignatureAlgorithm(int $algo, ?string $privateKey = null): void {}
    public function setStub($stub, int $length = null) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function startBuffering(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function stopBuffering(): void {}
    final public static function apiVersion(): string {}
    final public static function canCompress(int $compression = 0): bool {}
    final public static function canWrite(): bool {}
    final public static function createDefaultStub(?string $index = null, ?string $webIndex = null): string {}
    final public static function getSupportedCompression(): array {}
    final public static function getSupportedSignatures(): array {}
    final public static function interceptFileFuncs(): void {}
    final public static function isValidPharFilename(string $filename, bool $executable = true): bool {}
    final public static function loadPhar(string $filename, ?string $alias = null): bool {}
    final public static function mapPhar(?string $alias = null, int $offset = 0): bool {}
    final public static function running(bool $returnPhar = true): string {}
    final public static function mount(string $pharPath, string $externalPath): void {}
    final public static function mungServer(array $variables): void {}
    final public static function unlinkArchive(string $filename): bool {}
    final public static function webPhar(?string $alias = null, ?string $index = null, ?string $fileNotFoundScript = null, array $mimeTypes = [], ?callable $rewrite = null): void {}
}

class PharData extends \RecursiveDirectoryIterator implements \Countable, \ArrayAccess
{
    public function __construct(string $filename, int $flags = 12288, ?string $alias = null, int $format = 0) {}
    public function __destruct() {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function addEmptyDir(string $directory): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function addFile(string $filename, ?string $localName = null): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function addFromString(string $localName, string $contents): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function buildFromDirectory(string $directory, string $pattern = ''): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function buildFromIterator(\Traversable $iterator, ?string $baseDirectory = null): array {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function compressFiles(int $compression): void {}
    public function decompressFiles() {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function compress(int $compression, ?string $extension = null): ?\PharData {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function decompress(?string $extension = null): ?\PharData {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function convertToExecutable(?int $format = null, ?int $compression = null, ?string $extension = null): ?\Phar {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function convertToData(?int $format = null, ?int $compression = null, ?string $extension = null): ?\PharData {}
    public function copy(string $from, string $to) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function count(int $mode = 0): int {}
    public function delete(string $localName) {}
    public function delMetadata() {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function extractTo(string $directory, array|string|null $files = null, bool $overwrite = false): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getAlias(): ?string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getPath(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getMetadata(array $unserializeOptions = []): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getModified(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getSignature(): array|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getStub(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getVersion(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasMetadata(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isBuffering(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isCompressed(): int|false {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isFileFormat(int $format): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isWritable(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetExists($localName): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetGet($localName): \SplFileInfo {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetSet($localName, $value): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function offsetUnset($localName): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setAlias(string $alias): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setDefaultStub(?string $index = null, ?string $webIndex = null): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setMetadata(mixed $metadata): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setSignatureAlgorithm(int $algo, ?string $privateKey = null): void {}
    public function setStub($stub, int $length = null) {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function startBuffering(): void {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function stopBuffering(): void {}
    final public static function apiVersion(): string {}
    final public static function canCompress(int $compression = 0): bool {}
    final public static function canWrite(): bool {}
    final public static function createDefaultStub(?string $index = null, ?string $webIndex = null): string {}
    final public static function getSupportedCompression(): array {}
    final public static function getSupportedSignatures(): array {}
    final public static function interceptFileFuncs(): void {}
    final public static function isValidPharFilename(string $filename, bool $executable = true): bool {}
    final public static function loadPhar(string $filename, ?string $alias = null): bool {}
    final public static function mapPhar(?string $alias = null, int $offset = 0): bool {}
    final public static function running(bool $returnPhar = true): string {}
    final public static function mount(string $pharPath, string $externalPath): void {}
    final public static function mungServer(array $variables): void {}
    final public static function unlinkArchive(string $filename): bool {}
    final public static function webPhar(?string $alias = null, ?string $index = null, ?string $fileNotFoundScript = null, array $mimeTypes = [], ?callable $rewrite = null): void {}
}

class PharFileInfo extends \SplFileInfo
{
    public function __construct(string $filename) {}
    public function __destruct() {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function chmod(int $perms): void {}
    public function compress(int $compression) {}
    public function decompress() {}
    public function delMetadata() {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getCompressedSize(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getCRC32(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getContent(): string {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getMetadata(array $unserializeOptions = []): mixed {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function getPharFlags(): int {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function hasMetadata(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isCompressed(?int $compression = null): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function isCRCChecked(): bool {}
    #[\JetBrains\PhpStorm\Internal\TentativeType]
    public function setMetadata(mixed $metadata): void {}
}

}
