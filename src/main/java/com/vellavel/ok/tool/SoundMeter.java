/*
 * Records microphone audio as AMR in a 3GP file and reports the loudness while recording. start,
 * getAmplitude and stop share one recorder; start is ignored while a recorder exists, and stop
 * releases it.
 */
package com.vellavel.ok.tool;

import android.media.MediaRecorder;

/**
 * 录音，并给出录音时的音量
 */
public class SoundMeter {

	private MediaRecorder mRecorder = null;

	public void start(String path) {
		if (mRecorder != null) {
			return;
		}
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(path);
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} finally {
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	/**
	 * 音量，约 0~12
	 */
	public double getAmplitude() {
		if (mRecorder != null) {
			// getMaxAmplitude is at most 32767, which gives about 12.1.
			return mRecorder.getMaxAmplitude() / 2700.0;
		}
		return 0;
	}
}
