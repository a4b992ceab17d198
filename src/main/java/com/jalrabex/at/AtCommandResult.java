package com.jalrabex.at;

/**
 * What a handler gives back for a command it handled.
 */
public class AtCommandResult {
}
