<?php // line 2
class Twice {}
