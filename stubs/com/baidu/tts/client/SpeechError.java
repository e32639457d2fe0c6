package com.baidu.tts.client;

/**
 * Stand-in for the error the Baidu TTS SDK, which no registry serves, hands to its listener. The
 * app reads nothing from it.
 */
public class SpeechError {
}
