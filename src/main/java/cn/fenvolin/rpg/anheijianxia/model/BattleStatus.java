package cn.fenvolin.rpg.anheijianxia.model;

import cn.fenvolin.rpg.anheijianxia.geom.Point;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;

/**
 * Combat state of the scene: whether a fight is on (active), the unit fought (selected) and its
 * tile (targetTile), whose turn it is and whether skill effects show.
 */
public final class BattleStatus {
    public boolean active;
    public BattleUnit selected;
    public Point targetTile;
    public boolean playerTurn;
    public boolean effectsEnabled = true;
}
