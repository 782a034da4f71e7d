package cn.fenvolin.rpg.anheijianxia.collision;

import com.badlogic.gdx.math.Vector2;

import cn.fenvolin.rpg.anheijianxia.session.GameState;

/**
 * User data for portal fixtures. With gameState null the portal is unconditional. Setting
 * gameState requires requireType, requireId and requireValue as well.
 */
public class Portal  {
    public Vector2 position;
    public String name;
    public String lockedMessage;
    public String requireId;
    public String requireType;
    public int requireValue;
    public GameState gameState;

    public Portal(Vector2 position, String name) {
        this.position = position;
        this.name     = name;
        lockedMessage = null;
        requireId = null;
        requireType = null;
        requireValue = 0;
        gameState = null;
    }
}
