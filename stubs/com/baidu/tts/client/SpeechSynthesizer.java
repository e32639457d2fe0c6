package com.baidu.tts.client;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Locale;

/**
 * Stand-in for the speech synthesizer of the Baidu TTS SDK, which no registry serves. It hands each
 * text on to Android's TextToSpeech, logs it under the tag "Speech" and reports the start and the
 * end of each utterance to the registered listener.
 */
public class SpeechSynthesizer {
	private final TextToSpeech tts;
	private int utterances = 0;

	public SpeechSynthesizer(Context context, final SpeechSynthesizerListener listener) {
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// 提示语为中文
				if (status == TextToSpeech.SUCCESS) {
					tts.setLanguage(Locale.CHINA);
				}
			}
		});
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
				listener.onSpeechStart(utteranceId);
			}

			@Override
			public void onDone(String utteranceId) {
				listener.onSpeechFinish(utteranceId);
			}

			@Override
			public void onError(String utteranceId) {
				listener.onError(utteranceId, new SpeechError());
			}
		});
	}

	/**
	 * Queues the text after any text still being spoken.
	 */
	public int speak(String text) {
		Log.i("Speech", text);
		return tts.speak(text, TextToSpeech.QUEUE_ADD, null, String.valueOf(utterances++));
	}
}
