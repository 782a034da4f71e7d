package cn.fenvolin.rpg.anheijianxia.model.world;

import cn.fenvolin.rpg.anheijianxia.geom.TileRect;

/**
 * Something that happens on an area of a map: a sign (text), a way to another map (mapName and
 * the spawn area spawnName there), a rest point, or a key area. script is run by ScriptRunner.
 */
public final class Encounter {

    public enum EncounterType { sign, newmap, rest, keyarea }

    public final EncounterType type;
    public final TileRect area;
    public final String text;
    public final String mapName;
    public final String spawnName;
    public final String script;

    public Encounter(EncounterType type, TileRect area, String text, String mapName, String spawnName, String script) {
        this.type = type;
        this.area = area;
        this.text = text;
        this.mapName = mapName;
        this.spawnName = spawnName;
        this.script = script;
    }
}
