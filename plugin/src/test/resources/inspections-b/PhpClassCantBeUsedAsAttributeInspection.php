<?php
class Plain {}

#[Plain]
class Target {}
