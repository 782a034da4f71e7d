package cn.fenvolin.rpg.anheijianxia.actor;

import com.badlogic.gdx.graphics.Texture;

/**
 * Keeps a monster type's display name, type id and texture together.
 */
public class IconEntry {
	public String name;
	public String typeId;
	public Texture texture;
	public IconEntry(String name, String typeId, Texture texture, String group) {
		super();
		this.name = name;
		this.typeId = typeId;
		this.texture = texture;
	}
}
