<?php

// Declarations of PHP's sysvsem extension, as PHP 8.2.36's reflection gives them.

namespace {

function sem_get(int $key, int $max_acquire = 1, int $permissions = 438, bool $auto_release = true): \SysvSemaphore|false {}

function sem_acquire(\SysvSemaphore $semaphore, bool $non_blocking = false): bool {}

function sem_release(\SysvSemaphore $semaphore): bool {}

function sem_remove(\SysvSemaphore $semaphore): bool {}

final class SysvSemaphore
{
}

}
