/*
 * Int callbacks for a count change and an index change.
 */
package cn.fenvolin.rpg.anheijianxia.battle.anim;

public interface CountListener{
    void onCountChanged(int level);    
    void onIndexChanged(int level);
}
