/*
 * Draws a list of red texts that rise from their start points and then disappear. Each act call
 * ages every entry by the frame time and removes those older than 1.5 seconds. Draw then lifts
 * each one above its start by age times speed.
 */
package cn.fenvolin.rpg.anheijianxia.actor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.ArrayList;
import java.util.Iterator;

public class FloatingTextActor extends Actor {

	ArrayList<FloatingText> texts = new ArrayList<FloatingText>();
	BitmapFont font = new BitmapFont(Gdx.files.internal("ui/myziti.fnt"));
	
	@Override
	public void act(float deltaTime) {
		advance(deltaTime);
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha) {
		for (FloatingText t: texts) {
			font.setColor(Color.RED);
			// Height grows linearly: speed 40 after 0.5 s puts the text 20 units above its start.
			font.draw(batch, t.text, t.position.x, t.position.y + t.elapsed * t.speed);
		}
	}

	// Ages each text and drops it once it has been shown for more than 1.5 seconds
	public void advance(float elapsed) {
		Iterator<FloatingText> it = texts.iterator();
		while (it.hasNext()) {
			FloatingText t  = it.next();
			t.elapsed += elapsed;
			if (t.elapsed > 1.5) {
				it.remove();
			}
		}
	}
}
