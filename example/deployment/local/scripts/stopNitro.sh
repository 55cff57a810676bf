#!/bin/sh
echo "Stopping Nitro from $(pwd)"
