package com.cytaza.bridge.curve;

import com.badlogic.gdx.audio.Sound;

/** Tracks sound playback state. */
final class SoundHandle {
	Sound sound;
	int duration;

	boolean playing;
	boolean started;
	int ticks;
	// set once the sound has played, so a one-off sound is not started again until stop()
	boolean blocked;

	SoundHandle(Sound sound, int duration) {
		this.sound = sound;
		this.duration = duration;
		playing = false;
		started = false;
		ticks = 0;
	}
	/**
	 * Clears all state even if the stop call throws, so the handle can be played again.
	 */
	final void stop() {
		try {
			sound.stop();
		} catch (Exception e) {
		}
		this.playing = false;
		this.started = false;
		this.ticks = 0;
		this.blocked = false;
	}
	final void play() {
		// Repeated calls while playing do nothing, so each sound starts once until stop() resets
		// it.
		if (!this.playing) {
			sound.play();
			this.playing = true;
			this.started = true;
			this.blocked = true;
			this.ticks = 0;
		}
	}
}
