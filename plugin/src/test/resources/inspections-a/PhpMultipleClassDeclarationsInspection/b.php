<?php
class Twice {}
