/*
 * Fixture user data holding the name shown when the player touches it.
 */
package cn.fenvolin.rpg.anheijianxia.collision;

public class KeyItem {
    public String keyName;
    public KeyItem(String keyName) {
        this.keyName = keyName;
    }
}
