package cn.fenvolin.rpg.anheijianxia.battle;

import cn.fenvolin.rpg.anheijianxia.battle.anim.Animator;
import cn.fenvolin.rpg.anheijianxia.battle.anim.BuffList;
import cn.fenvolin.rpg.anheijianxia.model.AttackResult;
import cn.fenvolin.rpg.anheijianxia.model.BattleListener;
import cn.fenvolin.rpg.anheijianxia.model.skill.SkillId;
import cn.fenvolin.rpg.anheijianxia.model.item.Inventory;
import cn.fenvolin.rpg.anheijianxia.model.item.Item;
import cn.fenvolin.rpg.anheijianxia.session.GameState;
import cn.fenvolin.rpg.anheijianxia.session.ServiceHub;
import cn.fenvolin.rpg.anheijianxia.state.Actor2;
import cn.fenvolin.rpg.anheijianxia.state.PlayerState;

public final class BattleController implements BattleListener {
  private final GameState gameState;
  private final ServiceHub services;
  public final Animator animator = new Animator();
  public final BuffList buffList = new BuffList();
  private boolean aborted = false;

  /**
   * Resolves one attack from attacker on defender and applies every side effect through the map
   * handler. A null attacker or defender resets the battle and yields AttackResult.NONE.
   */
  private AttackResult resolveAttack(Actor2 attacker, Actor2 defender) {
    PlayerState p = gameState.scene.player;
    if (attacker == null || defender == null) {
      resetBattle(true);
      return AttackResult.NONE;
    }

    Item yiGuan = p.inventory.getEquipped(Inventory.EquipSlot.shenyu);

    int bonus = 0;
    SkillId.SkillKind bonusKind = null;
    // Runs only once per abort. It needs the abort flag set and a player attacker, and the flag is
    // cleared at the end of the block.
    if (aborted && attacker.isPlayer) {
      if (p.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa04, gameState) > 0 && RandomUtils.chancePercent(p.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa04, gameState) * 20)) services.mapHandler.refresh((Actor2) gameState.scene.player);
      // The gold test is strict, so exactly 15000 gold does not qualify.
      if (p.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa01, gameState) > 0 && p.stats.gold > 15000) {
        // 1% of the defender's attack per skill level. For example, attack 500 at level 3 gives
        // 15. The value is dealt to the defender and reported in the result.
        bonus = (int) ((float) (defender.getAttack() * 0.01 * p.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa01, gameState)));
        services.mapHandler.applyDamage(defender, bonus);
        bonusKind = SkillId.SkillKind.qitagongfa01;
      }
      // 0.2% of the attacker's attack per level. Attack 1000 at level 5 gives 10.
      if (p.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa01, gameState) > 0) services.mapHandler.applyBonus(attacker, (int) ((float) (attacker.getAttack() * 0.002 * p.getEffectiveSkillLevel(SkillId.SkillKind.jiangongfa01, gameState))));
      if (yiGuan != null && yiGuan.tags.contains("hpzhi02")) {
        attacker.getAttack();
        // Only the first matching fabao tag counts. An item with several tags gets the
        // lowest-numbered tier. Player attack 5000 with fabao03 gives 30.
        if (yiGuan.tags.contains("fabao01")) services.mapHandler.applyBonus(attacker, (int) (0.002 * p.getAttack()));
        else if (yiGuan.tags.contains("fabao02")) services.mapHandler.applyBonus(attacker, (int) (0.004 * p.getAttack()));
        else if (yiGuan.tags.contains("fabao03")) services.mapHandler.applyBonus(attacker, (int) (0.006 * p.getAttack()));
        else if (yiGuan.tags.contains("fabao04")) services.mapHandler.applyBonus(attacker, (int) (0.008 * p.getAttack()));
        else if (yiGuan.tags.contains("fabao05")) services.mapHandler.applyBonus(attacker, (int) (0.012 * p.getAttack()));
        else if (yiGuan.tags.contains("fabao06")) services.mapHandler.applyBonus(attacker, (int) (0.02 * p.getAttack()));
      }
      aborted = false;
    }

    // Check hit
    int hitChance = calcHitRate(attacker, defender);
    // +2 hit chance per level, capped at 100. Base 85 at level 4 gives 93.
    if (attacker.isPlayer && p.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa07, gameState) > 0) {
      hitChance = hitChance + p.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa07, gameState) * 2;
      if (hitChance > 100) hitChance = 100;
    }
    boolean hit = RandomUtils.chancePercent(hitChance);

    // t1 is shared. A miss reports it in the sangongfa05 slot; a hit reports it in the
    // fanggongfa03 slot.
    int t1 = 0, e1 = 0, t2 = 0, e2 = 0;
    SkillId.SkillKind g1 = null, g2 = null, g3 = null, g4 = null, g5 = null;

    // A miss returns early. Damage, quest hooks and applyHitEffects never run on a miss.
    if (!hit) {
      if (defender.isPlayer && p.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa05, gameState) > 0) {
        g2 = SkillId.SkillKind.sangongfa05;
        // 2% of one attacker roll per level. Roll 200 at level 3 gives 12.
        t1 = (int) (0.02f * RandomUtils.randomRange(attacker.getRollRange()) * p.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa05, gameState));
        services.mapHandler.applyDamage(attacker, t1);
      }
      if (defender.isPlayer && p.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa02, gameState) > 0) {
        // This bonus goes to the defender and is not reported in the result.
        int hpDmg = (int) (0.06f * RandomUtils.randomRange(attacker.getRollRange()) * p.getEffectiveSkillLevel(SkillId.SkillKind.qitagongfa02, gameState));
        services.mapHandler.applyBonus(defender, hpDmg);
      }
      if (defender.isPlayer && p.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa07, gameState) > 0) {
        int dmg = RandomUtils.randomRange(defender.getRollRange());
        int chance = p.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa07, gameState) * 6;
        // 6% chance per level. It only fires when the rolled damage is positive.
        if (RandomUtils.chancePercent(chance) && dmg > 0) {
          services.mapHandler.applyDamage(attacker, dmg);
          g3 = SkillId.SkillKind.sangongfa07;
          e1 = dmg;
        }
      }
      if (defender.isPlayer && p.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa06, gameState) > 0) {
        int dmg = RandomUtils.randomRange(defender.getSpecialRange());
        int chance = p.getEffectiveSkillLevel(SkillId.SkillKind.sangongfa06, gameState) * 6;
        if (RandomUtils.chancePercent(chance) && dmg > 0) {
          services.mapHandler.applyDamage(attacker, dmg);
          g4 = SkillId.SkillKind.sangongfa06;
          t2 = dmg;
        }
      }
      // Only one of san01, san03 or san05 applies, checked in that order.
      if (yiGuan != null && defender.isPlayer) {
        int randomDmg = RandomUtils.randomRange(attacker.getRollRange());
        int fightDmg = RandomUtils.randomRange(defender.getRollRange());
        int def = attacker.getDefense();
        // Both counter values subtract the attacker's defense and are floored at zero.
        int dmgFromRand = randomDmg - def;
        int dmgFromFight = fightDmg - def;
        if (dmgFromRand < 0) dmgFromRand = 0;
        if (dmgFromFight < 0) dmgFromFight = 0;
        if (yiGuan.tags.contains("san01")) {
          boolean prob = false;
          // Tiers 02/04/06/08/10 trigger at 10/20/30/40/60%, and 14 always triggers. Other tiers
          // never trigger.
          if (yiGuan.tags.contains("fabao02")) prob = RandomUtils.chancePercent(10);
          else if (yiGuan.tags.contains("fabao04")) prob = RandomUtils.chancePercent(20);
          else if (yiGuan.tags.contains("fabao06")) prob = RandomUtils.chancePercent(30);
          else if (yiGuan.tags.contains("fabao08")) prob = RandomUtils.chancePercent(40);
          else if (yiGuan.tags.contains("fabao10")) prob = RandomUtils.chancePercent(60);
          else if (yiGuan.tags.contains("fabao14")) prob = true;
          if (prob) services.mapHandler.applyDamage(attacker, dmgFromRand);
        } else if (yiGuan.tags.contains("san03")) {
          boolean prob = false;
          if (yiGuan.tags.contains("fabao02")) prob = RandomUtils.chancePercent(10);
          else if (yiGuan.tags.contains("fabao04")) prob = RandomUtils.chancePercent(20);
          else if (yiGuan.tags.contains("fabao06")) prob = RandomUtils.chancePercent(30);
          else if (yiGuan.tags.contains("fabao08")) prob = RandomUtils.chancePercent(40);
          else if (yiGuan.tags.contains("fabao10")) prob = RandomUtils.chancePercent(60);
          else if (yiGuan.tags.contains("fabao14")) prob = true;
          if (prob) services.mapHandler.applyDamage(attacker, dmgFromFight);
        } else if (yiGuan.tags.contains("san05")) {
          if (yiGuan.tags.contains("fabao01")) services.mapHandler.applyBonus(p, (int) (0.001 * p.getAttack()));
          else if (yiGuan.tags.contains("fabao02")) services.mapHandler.applyBonus(p, (int) (0.002 * p.getAttack()));
          else if (yiGuan.tags.contains("fabao03")) services.mapHandler.applyBonus(p, (int) (0.003 * p.getAttack()));
          else if (yiGuan.tags.contains("fabao04")) services.mapHandler.applyBonus(p, (int) (0.004 * p.getAttack()));
          else if (yiGuan.tags.contains("fabao05")) services.mapHandler.applyBonus(p, (int) (0.005 * p.getAttack()));
          else if (yiGuan.tags.contains("fabao06")) services.mapHandler.applyBonus(p, (int) (0.007 * p.getAttack()));
        }
      }
      return new AttackResult(false, false, 0, defender.getName(), false,
          bonusKind, bonus, g3, e1, g4, t2, null, 0, null, 0, null, 0, g2, t1, null, 0);
    }

    // Item effects on a successful hit
    if (yiGuan != null && defender.isPlayer) {
      // This is the player's own defense. With fang02 fabao01 and defense 400, the attacker takes
      // 12.
      int def = defender.getDefense();
      if (yiGuan.tags.contains("fang02")) {
        if (yiGuan.tags.contains("fabao01")) services.mapHandler.applyDamage(attacker, (int) (0.03 * def));
        else if (yiGuan.tags.contains("fabao02")) services.mapHandler.applyDamage(attacker, (int) (0.06 * def));
        else if (yiGuan.tags.contains("fabao03")) services.mapHandler.applyDamage(attacker, (int) (0.1 * def));
        else if (yiGuan.tags.contains("fabao04")) services.mapHandler.applyDamage(attacker, (int) (0.15 * def));
        else if (yiGuan.tags.contains("fabao05")) services.mapHandler.applyDamage(attacker, (int) (0.2 * def));
        else if (yiGuan.tags.contains("fabao06")) services.mapHandler.applyDamage(attacker, (int) (0.3 * def));
      }
    } else if (yiGuan != null && attacker.isPlayer) {
      // This is the attacking player's defense. fang03 deals a share of it to the defender. gong04
      // instead scales with the defender's speed.
      int def = attacker.getDefense();
      if (yiGuan.tags.contains("gong04")) {
        int spd = defender.getSpeed();
        if (yiGuan.tags.contains("fabao01")) services.mapHandler.applyBonus(attacker, (int) (0.004 * spd));
        else if (yiGuan.tags.contains("fabao02")) services.mapHandler.applyBonus(attacker, (int) (0.006 * spd));
        else if (yiGuan.tags.contains("fabao03")) services.mapHandler.applyBonus(attacker, (int) (0.008 * spd));
        else if (yiGuan.tags.contains("fabao04")) services.mapHandler.applyBonus(attacker, (int) (0.01 * spd));
        else if (yiGuan.tags.contains("fabao06")) services.mapHandler.applyBonus(attacker, (int) (0.012 * spd));
        else if (yiGuan.tags.contains("fabao11")) services.mapHandler.applyBonus(attacker, (int) (0.02 * spd));
      } else if (yiGuan.tags.contains("fang03")) {
        if (yiGuan.tags.contains("fabao01")) services.mapHandler.applyDamage(defender, (int) (0.05 * def));
        else if (yiGuan.tags.contains("fabao02")) services.mapHandler.applyDamage(defender, (int) (0.1 * def));
        else if (yiGuan.tags.contains("fabao03")) services.mapHandler.applyDamage(defender, (int) (0.15 * def));
        else if (yiGuan.tags.contains("fabao04")) services.mapHandler.applyDamage(defender, (int) (0.2 * def));
        else if (yiGuan.tags.contains("fabao05")) services.mapHandler.applyDamage(defender, (int) (0.25 * def));
        else if (yiGuan.tags.contains("fabao06")) services.mapHandler.applyDamage(defender, (int) (0.4 * def));
      }
    }

    // Calculate damage
    int atkRoll = RandomUtils.randomRange(attacker.getRollRange());
    boolean crit = false;
    if (canCrit(attacker, defender)) {
      int atkBonus = 0;
      if (attacker.isPlayer && p.getEffectiveSkillLevel(SkillId.SkillKind.jswugong40, gameState) > 0) {
        atkBonus = 2 * p.getEffectiveSkillLevel(SkillId.SkillKind.jswugong40, gameState);
      }
      if (yiGuan != null && attacker.isPlayer && yiGuan.tags.contains("gong01")) {
        if (yiGuan.tags.contains("fabao02")) atkBonus += 4;
        else if (yiGuan.tags.contains("fabao04")) atkBonus += 6;
        else if (yiGuan.tags.contains("fabao06")) atkBonus += 8;
        else if (yiGuan.tags.contains("fabao08")) atkBonus += 10;
        else if (yiGuan.tags.contains("fabao10")) atkBonus += 15;
        else if (yiGuan.tags.contains("fabao14")) atkBonus += 25;
      }
      // Crit chance is accuracy plus bonus. The multiplier applies to the roll before defense is
      // subtracted. Roll 300 at ×1.5 becomes 450.
      crit = RandomUtils.chancePercent(attacker.getAccuracy() + atkBonus);
      if (crit) atkRoll = (int) (atkRoll * attacker.getCritMultiplier());
    }
    int defense = defender.getDefense();
    if (attacker.isPlayer) {
      // Speed 200 with blood bonus 50 gives 10000 × 0.001 = 10.
      double stolen = defender.getSpeed() * p.getBloodBonus();
      services.mapHandler.applyBonus(attacker, (int) (stolen * 0.001));
      // Cuts defense 5% per level. Level 4 turns 500 into 400.
      if (p.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa06, gameState) > 0)
        defense = defense - (int) (defense * 0.05f * p.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa06, gameState));
    }
    int damage = atkRoll - defense;
    if (defender.isPlayer) {
      // The reductions chain, each truncating. Damage 100 becomes 86 at fanggongfa05 level 2, then
      // 77 at fanggongfa06 level 2, then 69 at 10% reduction.
      if (p.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa05, gameState) > 0) damage = (int) ((float) damage * (1.0 - p.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa05, gameState) * 0.07));
      if (p.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa06, gameState) > 0) damage = (int) ((float) damage * (1.0 - p.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa06, gameState) * 0.05));
      if (p.getDamageReduction() > 0) damage = (int) ((float) damage * (1.0 - p.getDamageReduction() * 0.01));
    }
    // The clamp comes after the reductions, so a negative difference ends at 0 whatever they do.
    if (damage < 0) damage = 0;
    services.mapHandler.applyDamage(defender, damage);
    if (attacker.isPlayer) {
      if (p.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa05, gameState) > 0) {
        // 0.08% of attack per level. Attack 5000 at level 2 gives 8. It only applies if the battle
        // is still active after the main hit.
        int absorbed = (int) (0.0008f * p.getAttack() * p.getEffectiveSkillLevel(SkillId.SkillKind.minggongfa05, gameState));
        if (gameState.scene.battleState.active) {
          services.mapHandler.applyDamage(defender, absorbed);
          g5 = SkillId.SkillKind.minggongfa05;
          e2 = absorbed;
        }
      }
      if (p.getEffectiveSkillLevel(SkillId.SkillKind.jswugong31, gameState) > 0) {
        // 3% of the final clamped damage per level. Damage 69 at level 2 gives 4.
        int retaliate = (int) (0.03f * damage * p.getEffectiveSkillLevel(SkillId.SkillKind.jswugong31, gameState));
        if (gameState.scene.battleState.active)
          services.mapHandler.applyBonus(p, retaliate);
      }
    }
    if (defender.isPlayer && p.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa03, gameState) > 0) {
      // t1 is still 0 here because the miss path returned. This sets it only while the battle is
      // active.
      int reflect = (int) (0.03f * defender.range * p.getEffectiveSkillLevel(SkillId.SkillKind.fanggongfa03, gameState));
      if (gameState.scene.battleState.active) {
        services.mapHandler.applyDamage(attacker, reflect);
        g1 = SkillId.SkillKind.fanggongfa03;
        t1 = reflect;
      }
    }

    // A player attacker triggers both onAttack and onDefend. A player defender triggers onDefend
    // only.
    if (attacker.isPlayer) {
      services.questHandler.onAttack(attacker, defender);
      services.questHandler.onDefend(attacker, defender);
    }
    if (defender.isPlayer) {
      services.questHandler.onDefend(attacker, defender);
    }
    // Runs only on hits, after the quest hooks.
    applyHitEffects(attacker, defender);
    return new AttackResult(true, crit, damage, defender.getName(), false,
        bonusKind, bonus, null, 0, null, 0, g5, e2, null, 0, g1, t1, null, 0, null, 0);
  }
}
