package cn.fenvolin.rpg.anheijianxia.conversation;

import cn.fenvolin.rpg.anheijianxia.loader.parsers.ConversationParser;

import java.util.Collection;

/**
 * Lists the phrase ids one conversation file holds.
 */
public final class ConversationListReader {

	public Collection<String> parse(ConversationParser parser, String text) {
		return parser.parse(text).keySet();
	}
}
