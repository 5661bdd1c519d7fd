/*
 * Checks how UiLocalManager picks a language and whether the language files hold every key the
 * source asks for. The default locale is changed per case and restored after each test. The
 * saved-language preference is written on the shared application before each manager is built.
 */
package com.smart.yemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The language pick and the language files. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
	/**
	 * Captured when the test instance is built, before any case changes it, so restoreLocale can
	 * put it back.
	 */
	private final Locale saved = Locale.getDefault();
	private final TvApplication app = (TvApplication) RuntimeEnvironment.getApplication();

	@After
	public void restoreLocale() {
		Locale.setDefault(saved);
	}

	/**
	 * The manager reads the locale when it is constructed, so a new one is built after setting the
	 * default.
	 */
	private String languageFor(Locale locale) {
		Locale.setDefault(locale);
		return new UiLocalManager(app).getLanguage();
	}

	@Test
	public void picksTheSavedLanguageElseTheSystemLocale() {
		assertEquals("en", languageFor(Locale.US));
		assertEquals("zh-cn", languageFor(Locale.SIMPLIFIED_CHINESE));
		assertEquals("zh-tw", languageFor(Locale.TRADITIONAL_CHINESE));
		assertEquals("zh-tw", languageFor(new Locale("zh", "HK")));
		assertEquals("en", languageFor(Locale.FRENCH));

		app.sharedPreferences.edit().putString(TvApplication.Setting_Language, "zh-cn").commit();
		UiLocalManager manager = new UiLocalManager(app);
		assertEquals("zh-cn", manager.getLanguage());
		assertEquals("确定", manager.getLabelString("buttonOK"));
	}

	@Test
	public void everyLanguageFileHoldsEveryKeyTheCodeAsksFor() throws Exception {
		String code;
		// Paths are relative to the working directory, so the test must run from the module root
		// where src/main/java exists.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			code = files.filter(Files::isRegularFile).map(path -> {
				try {
					return new String(Files.readAllBytes(path), "UTF-8");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}).collect(Collectors.joining());
		}
		// Group 1 picks the label or message table and group 2 is the key. Only calls with a
		// literal word-character key match; keys passed in variables are not seen.
		Matcher matcher = Pattern.compile("get(Label|Message)String\\(\"(\\w+)\"\\)").matcher(code);
		for (String language : new String[] {"en", "zh-cn", "zh-tw"}) {
			app.sharedPreferences.edit().putString(TvApplication.Setting_Language, language).commit();
			UiLocalManager manager = new UiLocalManager(app);
			// Rewinds the matcher so that each language scans the same concatenated source from
			// the start.
			matcher.reset();
			int keys = 0;
			while (matcher.find()) {
				String key = matcher.group(2);
				String text = matcher.group(1).equals("Label") ? manager.getLabelString(key) : manager.getMessageString(key);
				assertNotEquals(language + " " + key, "", text);
				keys++;
			}
			// Counts every matching call, duplicates included. Adding or removing one such call
			// anywhere in the main sources changes this number.
			assertEquals(23, keys);
		}
	}
}
