package cn.fenvolin.rpg.anheijianxia.battle;

import android.content.res.Resources;

import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;

/**
 * Texts of map messages: an encounter gives its text, or names a string resource that holds it.
 */
public final class MessageTexts {

    private MessageTexts() {
    }

    public static final class Resolver {
        private final Resources res;

        public Resolver(GameState state, ServiceHub services, Resources res) {
            this.res = res;
        }

        /** The string resource called textId; a text that names no resource (the maps' own words) is shown as it is. */
        public String resolve(String textId) {
            if (textId == null) return null;
            int id = res.getIdentifier(textId, "string", "cn.fenvolin.rpg.anheijianxia");
            return id == 0 ? textId : res.getString(id);
        }
    }
}
