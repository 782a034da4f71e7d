/*
 * Holds one rising text's start point, speed and age in seconds.
 */
package cn.fenvolin.rpg.anheijianxia.actor;

import com.badlogic.gdx.math.Vector2;

public class FloatingText {

	Vector2 position;
	float elapsed;
	float speed;

	public String text;
}
