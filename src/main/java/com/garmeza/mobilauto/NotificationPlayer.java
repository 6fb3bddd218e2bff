package com.garmeza.mobilauto;

import com.codename1.media.Media;
import com.codename1.media.MediaManager;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

/**
 * Plays the sound and vibration of an event. Each event code has its own settings (on/off,
 * vibration, sound), all on by default and kept by Preferences. The app ships no sound files, so
 * the sound is a short generated tone played through Codename One's media.
 */
public class NotificationPlayer {
	/** A new offered order (hot or preliminary list) */
	public static final int EVENT_ORDER_NEW = 1;
	/** A mandatory order is shown */
	public static final int EVENT_ORDER_MANDATORY = 2;
	/** The driver's status changed to open or busy */
	public static final int EVENT_STATUS = 3;
	/** The driver's status changed to closed */
	public static final int EVENT_CLOSE = 4;
	/** A new message is shown */
	public static final int EVENT_MESSAGE_NEW = 5;
	/** Connected, or a connection problem */
	public static final int EVENT_CONNECTION = 6;

	private static final int SETTING_ENABLED = 1;
	private static final int SETTING_VIBRATION = 2;
	private static final int SETTING_SOUND = 4;
	private static final int SETTING_DEFAULT = SETTING_ENABLED | SETTING_VIBRATION | SETTING_SOUND;

	private static final int VIBRATION_DURATION = 300;
	private static final int TONE_DURATION = 250;
	private static final int TONE_FREQUENCY = 880;
	private static final int TONE_SAMPLE_RATE = 8000;

	private static NotificationPlayer instance = null;
	private static byte[] tone = null;

	private Hashtable<Integer, Integer> settings = new Hashtable<Integer, Integer>();

	public static synchronized NotificationPlayer getInstance() {
		if (instance == null)
			instance = new NotificationPlayer();
		return instance;
	}

	/** Plays the vibration and sound that the settings of the event code allow */
	public void play(int code) {
		if (!isEnabled(code))
			return;
		if (isVibrationEnabled(code))
			PlatformUtilities.vibrate(VIBRATION_DURATION);
		if (isSoundEnabled(code))
			playTone();
	}

	public boolean isEnabled(int code) {
		return getSetting(code, SETTING_ENABLED);
	}

	public void setEnabled(int code, boolean value) {
		setSetting(code, SETTING_ENABLED, value);
	}

	public boolean isVibrationEnabled(int code) {
		return getSetting(code, SETTING_VIBRATION);
	}

	public void setVibrationEnabled(int code, boolean value) {
		setSetting(code, SETTING_VIBRATION, value);
	}

	public boolean isSoundEnabled(int code) {
		return getSetting(code, SETTING_SOUND);
	}

	public void setSoundEnabled(int code, boolean value) {
		setSetting(code, SETTING_SOUND, value);
	}

	private boolean getSetting(int code, int mask) {
		Integer value = settings.get(new Integer(code));
		return ((value == null ? SETTING_DEFAULT : value.intValue()) & mask) > 0;
	}

	private void setSetting(int code, int mask, boolean on) {
		Integer key = new Integer(code);
		Integer value = settings.get(key);
		int bits = (value == null ? SETTING_DEFAULT : value.intValue());
		settings.put(key, new Integer(on ? bits | mask : bits & ~mask));
	}

	/**
	 * Serialize the settings of the events that were changed: one "i" an event, c its code, s its bits
	 * @return Node
	 */
	public MessageNode serialize() {
		MessageNode node = new MessageNode();
		node.setName("notifications");
		for (Integer code : settings.keySet()) {
			MessageNode item = node.addChild("i");
			item.addChild("c", code.toString());
			item.addChild("s", settings.get(code).toString());
		}
		return node;
	}

	/**
	 * Parse the node that serialize wrote; events that it leaves out keep their defaults
	 * @param node Node
	 */
	public void parse(MessageNode node) {
		settings.clear();
		for (int i = 0; i < node.getChildCount(); i++) {
			MessageNode item = node.getChild(i);
			int code = 0;
			int bits = SETTING_DEFAULT;
			for (int j = 0; j < item.getChildCount(); j++) {
				String name = item.getChild(j).getName();
				if (Comparator.compare(name, "c") == 1)
					code = Utilities.stringToInteger(item.getChild(j).getText(), 0);
				else if (Comparator.compare(name, "s") == 1)
					bits = Utilities.stringToInteger(item.getChild(j).getText(), SETTING_DEFAULT);
			}
			settings.put(Integer.valueOf(code), Integer.valueOf(bits));
		}
	}

	/**
	 * The media is released when it completes. Without an activity Codename One gives no media,
	 * and then nothing is played.
	 */
	private void playTone() {
		try {
			final Media[] media = new Media[1];
			media[0] = MediaManager.createMedia(new ByteArrayInputStream(getTone()), "audio/wav", new Runnable() {
				public void run() {
					if (media[0] != null)
						media[0].cleanup();
				}
			});
			if (media[0] != null)
				media[0].play();
		} catch (Exception e) {
			Utilities.log("NotificationPlayer.playTone():exception:" + e.getMessage());
		}
	}

	/**
	 * A WAV file (PCM, 16-bit mono) holding a sine tone of TONE_FREQUENCY Hz for TONE_DURATION ms.
	 */
	private static synchronized byte[] getTone() {
		if (tone == null) {
			int sampleCount = TONE_SAMPLE_RATE * TONE_DURATION / 1000;
			int dataSize = sampleCount * 2;
			byte[] wav = new byte[44 + dataSize];
			writeString(wav, 0, "RIFF");
			writeInt(wav, 4, 36 + dataSize, 4);
			writeString(wav, 8, "WAVE");
			writeString(wav, 12, "fmt ");
			writeInt(wav, 16, 16, 4);
			writeInt(wav, 20, 1, 2);
			writeInt(wav, 22, 1, 2);
			writeInt(wav, 24, TONE_SAMPLE_RATE, 4);
			writeInt(wav, 28, TONE_SAMPLE_RATE * 2, 4);
			writeInt(wav, 32, 2, 2);
			writeInt(wav, 34, 16, 2);
			writeString(wav, 36, "data");
			writeInt(wav, 40, dataSize, 4);
			for (int i = 0; i < sampleCount; i++) {
				int sample = (int) (Math.sin(2.0 * Math.PI * TONE_FREQUENCY * i / TONE_SAMPLE_RATE) * 16000);
				writeInt(wav, 44 + i * 2, sample, 2);
			}
			tone = wav;
		}
		return tone;
	}

	private static void writeString(byte[] buffer, int offset, String value) {
		for (int i = 0; i < value.length(); i++)
			buffer[offset + i] = (byte) value.charAt(i);
	}

	/** Little-endian */
	private static void writeInt(byte[] buffer, int offset, int value, int length) {
		for (int i = 0; i < length; i++)
			buffer[offset + i] = (byte) (value >> (8 * i));
	}
}
