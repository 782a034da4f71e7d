package cn.fenvolin.rpg.anheijianxia.actor;

import com.badlogic.gdx.graphics.Texture;

/**
 * Keeps an icon's display name, description and texture together.
 */
public class IconEntry {
	public String name;
	public String description;
	public Texture texture;
	public IconEntry(String name, String desc, Texture texture, String path) {
		super();
		this.name = name;
		this.description = desc;
		this.texture = texture;
	}
}
