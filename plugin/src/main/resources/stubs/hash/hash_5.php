<?php

// Declarations of PHP's hash extension, as PHP 8.2.36's reflection gives them.

namespace {

final class HashContext
{
    public function __serialize(): array {}
    public function __unserialize(array $data): void {}
}

}
