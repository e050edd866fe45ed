/*
 * Enumeration of player types, whose single constant is STREAM.
 */
package com.mivorio.dev781143.app1024885;

public enum PlayerType { STREAM }
