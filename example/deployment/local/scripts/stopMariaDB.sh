#!/bin/sh
echo "Stopping MariaDB from $(pwd)"
