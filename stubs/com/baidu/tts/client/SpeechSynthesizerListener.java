package com.baidu.tts.client;

/**
 * Stand-in for the listener of the Baidu TTS SDK's speech synthesizer, which no registry serves:
 * the callbacks the app implements.
 */
public interface SpeechSynthesizerListener {
	void onSynthesizeStart(String utteranceId);

	void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress, int length);

	void onSynthesizeFinish(String utteranceId);

	void onSpeechStart(String utteranceId);

	void onSpeechProgressChanged(String utteranceId, int progress);

	void onSpeechFinish(String utteranceId);

	void onError(String utteranceId, SpeechError error);
}
