/*
 * Walks a compiled XML resource with the pull parser and fills MapCatalog.worldSegments, from map
 * id to the id of the segment around it. Only start tags count. A segment tag sets the current
 * segment, and each later map tag is filed under it. Map tags before any segment are skipped.
 * Parse and read errors are logged, and the parser is closed in every case.
 */
package cn.fenvolin.rpg.anheijianxia.loader.parsers;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import cn.fenvolin.rpg.anheijianxia.state.catalog.MapCatalog;
import cn.fenvolin.rpg.anheijianxia.util.AppLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads the world map: &lt;worldmap&gt;&lt;segment id&gt;&lt;map id/&gt;...&lt;/segment&gt;&lt;/worldmap&gt;, and
 * records for each map the segment it lies in.
 */
public final class WorldMapParser {
	private WorldMapParser() {
	}

	public static void read(Resources resources, int xmlId, MapCatalog maps) {
		XmlResourceParser xml = resources.getXml(xmlId);
		try {
			String segment = null;
			for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
				if (e != XmlPullParser.START_TAG) continue;
				if ("segment".equals(xml.getName())) {
					segment = xml.getAttributeValue(null, "id");
				} else if ("map".equals(xml.getName()) && segment != null) {
					maps.worldSegments.put(xml.getAttributeValue(null, "id"), segment);
				}
			}
		} catch (XmlPullParserException e) {
			AppLog.log("ERROR: world map: " + e);
		} catch (IOException e) {
			AppLog.log("ERROR: world map: " + e);
		} finally {
			xml.close();
		}
	}
}
