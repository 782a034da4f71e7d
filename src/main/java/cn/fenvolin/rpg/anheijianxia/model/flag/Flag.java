package cn.fenvolin.rpg.anheijianxia.model.flag;

/**
 * A quest flag: a value unlocked under a key (see PlayerState.addFlag).
 */
public final class Flag {
    public final String key;
    public final int value;

    public Flag(String key, int value) {
        this.key = key;
        this.value = value;
    }
}
