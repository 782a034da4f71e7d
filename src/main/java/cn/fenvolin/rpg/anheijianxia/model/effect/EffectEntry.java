package cn.fenvolin.rpg.anheijianxia.model.effect;

import cn.fenvolin.rpg.anheijianxia.session.GameState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A condition active on an actor, with its magnitude and remaining rounds. checksum is
 * "mo" + magnitude + duration.
 */
public final class EffectEntry {
    /** Duration that marks an entry granted by equipped items; it never runs out. */
    public static final int EQUIPMENT_DURATION = 5999;

    public final EffectKind kind;
    public int magnitude;
    public int duration;
    public String checksum;

    public EffectEntry(EffectKind kind, int magnitude, int duration) {
        this.kind = kind;
        this.magnitude = magnitude;
        this.duration = duration;
        this.checksum = "mo" + magnitude + duration;
    }

    public EffectEntry(DataInputStream stream, GameState gameState, int version) throws IOException {
        this.kind = gameState.actorConditions.find(stream.readUTF());
        this.magnitude = stream.readInt();
        this.duration = stream.readInt();
        this.checksum = "mo" + magnitude + duration;
    }

    public boolean isTemporary() {
        return duration != EQUIPMENT_DURATION;
    }

    public void write(DataOutputStream stream, int version) throws IOException {
        stream.writeUTF(kind.id);
        stream.writeInt(magnitude);
        stream.writeInt(duration);
    }
}
