package cn.fenvolin.rpg.anheijianxia.visual;

/**
 * The splash shown over a unit when a value changes: losses in red, gains in blue.
 */
public enum ParticleKind {
    redSplash,
    blueSwirl
}
