package cn.fenvolin.rpg.anheijianxia.battle;

import android.content.res.Resources;

import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;

/**
 * Texts of map messages: an encounter names its text by a string resource name.
 */
public final class MessageTexts {

    private MessageTexts() {
    }

    public static final class Resolver {
        private final Resources res;

        public Resolver(GameState state, ServiceHub services, Resources res) {
            this.res = res;
        }

        /** The string resource called textId, or null when there is none. */
        public String resolve(String textId) {
            if (textId == null) return null;
            int id = res.getIdentifier(textId, "string", "cn.fenvolin.rpg.anheijianxia");
            return id == 0 ? null : res.getString(id);
        }
    }
}
