/*
 * Enum with one constant; STREAM is ordinal 0.
 */
package com.evnotro.kulbirjhinjer;

/**
 * How the player gets its audio; intents send it as its ordinal, 0 for STREAM.
 */
public enum PlayerType {
	STREAM
}
