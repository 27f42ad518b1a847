/*
 * Holds values shared across the app: the log tag, audio stream, chat app package names, intent
 * actions, extra keys, and the language labels with their codes. The label strings also serve as
 * match keys, because ConfigureLanguageFragment compares list entries against them with equals.
 */
package com.obnodex;

import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Constants {

	// Debug TAG
	static final String TAG = "msgrapp";

	// Audio stream target
	static final int AUDIO_STREAM = AudioManager.STREAM_MUSIC;

	// Supported chat apps
	static final String FACEBOOK_MESSENGER = "com.facebook.orca";
	static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
	static final String TELEGRAM_PACKAGE_NAME = "org.telegram.messenger";
	static final String WECHAT_PACKAGE_NAME = "com.tencent.mm";

	// Extra Actions and data
	static final int PERSISTENT_NOTIFICATION_ID = 1;
	static final String NOTIFICATION_STATUS_ACTION_STATUS_CHANGE = "status";
	/**
	 * Action that ConfigureLanguageFragment sends and NotificationListener checks.
	 */
	static final String NOTIFICATION_STATUS_ACTION_UPDATE_LANGUAGE = "language";
	static final String OPEN_FROM_NOTIFICATION_EXTRA = "OPEN_FROM_NOTIFICATION";

	// Locale languages
	static final String ENGLISH_US = "English-US";
	static final String CHINESE_CN = "China";
	static final String HINDI_IN = "Hindi-IN";
	static final String SPANISH_ES = "Espanol";
	static final String PORTUGUES_BR = "Portugu\u00eas-BR";

	// Device Default Language
	static final String DEFAULT_DEVICE_LANGUAGE = "Default";
	/**
	 * ConfigureLanguageFragment stores this one value as both the language and the country for its
	 * fallback choice.
	 */
	static final String DEFAULT_LANGUAGE_CODE = "default";


	/**
	 * Entry 0 is the default locale's display language, read once when the class loads, for
	 * example "English"; the other five entries are fixed labels. Spinner positions index this
	 * list, so its order is what maps a position to a language.
	 */
	static ArrayList<String> availableLanguages = new ArrayList<String>(
			Arrays.asList(new String[] {Locale.getDefault().getDisplayLanguage() ,PORTUGUES_BR, ENGLISH_US, CHINESE_CN, HINDI_IN, SPANISH_ES }));

	public static final String GOOGLE_TTS_ENGINE_PACKAGE_NAME = "com.google.android.tts"; // Known google tts engine package name

	// Send event actions:
	public static final String ACTION_BLUETOOTH_STATUS_CHANGE = "ACTION_BLUETOOTH_STATUS_CHANGE";
	public static final String ACTION_SHAKE_DETECTED = "ACTION_SHAKE_DETECTED";

	// Pass extras keys
	public static final String EXTRA_BLUETOOTH_OLD_STATUS = "EXTRA_BLUETOOTH_OLD_STATUS";
	public static final String EXTRA_BLUETOOTH_NEW_STATUS = "EXTRA_BLUETOOTH_NEW_STATUS";


	public static final String PREMIUM_SKU = "adfree";
}
