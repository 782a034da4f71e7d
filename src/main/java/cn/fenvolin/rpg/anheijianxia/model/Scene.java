package cn.fenvolin.rpg.anheijianxia.model;

import cn.fenvolin.rpg.anheijianxia.model.world.GameMap;
import cn.fenvolin.rpg.anheijianxia.model.world.MapLayout;
import cn.fenvolin.rpg.anheijianxia.state.BattleUnit;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The running game (GameState.scene): the hero, the partner, the current map with its layout,
 * the combat status, the message log, kill counts and what the hero screen last showed.
 */
public final class Scene {

    /** The last messages, newest last. */
    public static final class MessageLog {
        private static final int MAX_LINES = 50;
        private final LinkedList<String> lines = new LinkedList<String>();

        public void add(String message) {
            lines.add(message);
            while (lines.size() > MAX_LINES) lines.removeFirst();
        }

        /** All kept messages, one a line. */
        public String getText() {
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
            }
            return sb.toString();
        }

        public void clear() {
            lines.clear();
        }
    }

    /** How many monsters of each type the hero has killed. */
    public static final class KillLog {
        private final HashMap<String, Integer> counts = new HashMap<String, Integer>();

        public int getCount(String typeId) {
            Integer n = counts.get(typeId);
            return n == null ? 0 : n;
        }

        public void increment(String typeId) {
            counts.put(typeId, getCount(typeId) + 1);
        }

        public void write(DataOutputStream out) throws IOException {
            out.writeInt(counts.size());
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeInt(e.getValue());
            }
        }

        public void read(DataInputStream in) throws IOException {
            counts.clear();
            for (int n = in.readInt(); n > 0; n--) counts.put(in.readUTF(), in.readInt());
        }
    }

    /** What the hero screen showed last. */
    public static final class UiState {
        public String tabTag;
    }

    public final PlayerState player;
    public BattleUnit partner;
    public GameMap map;
    public MapLayout layout;
    public final BattleStatus status = new BattleStatus();
    public final MessageLog log = new MessageLog();
    public final KillLog killLog = new KillLog();
    public final UiState uiState = new UiState();

    public Scene(PlayerState player) {
        this.player = player;
    }

    /** Makes the map current, with its layout. */
    public void enterMap(GameMap map) {
        this.map = map;
        layout = map.layout;
    }
}
