package cn.fenvolin.rpg.anheijianxia.data;

import android.content.res.Resources;

import cn.fenvolin.rpg.anheijianxia.loader.Translations;
import cn.fenvolin.rpg.anheijianxia.loader.ResourceLoader;
import cn.fenvolin.rpg.anheijianxia.loader.parsers.ConversationParser;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Which conversation file holds which phrase: each raw file is registered with the ids of the
 * phrases it contains (GameState.conversations). A phrase's text is read from its file when asked for.
 */
public final class ConversationLoader {
	private final Map<String, Integer> files = new HashMap<String, Integer>();

	public void register(int resourceId, Collection<String> phraseIds) {
		for (String id : phraseIds) {
			files.put(id, resourceId);
		}
	}

	/** The message of the phrase, or null when no file holds it. */
	public String getPhrase(Resources resources, String phraseId) {
		Integer resId = files.get(phraseId);
		if (resId == null) return null;
		try {
			String text = ResourceLoader.readRawResource(resources, resId);
			return new ConversationParser(new Translations(resources.getAssets(), resources)).parse(text).get(phraseId);
		} catch (IOException e) {
			return null;
		}
	}

	public void reset() {
		files.clear();
	}
}
