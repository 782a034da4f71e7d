/*
 * Holds the player hero's state, audio and sprite animations, and moves and draws the hero each
 * frame. The constructor loads eleven looping music tracks, one sound and the frame textures, then
 * builds run, sword-run and idle animations for each of eight facings, plus one strike animation.
 * update advances the shared stateTime, steps the Box2D body by moveStep, and drops to Idle when
 * the hero reaches or overshoots target. draw then renders a body frame and, for Running or
 * Hitting, an overlay picked from state and facing. dispose releases every asset the constructor
 * loaded.
 */
package cn.fenvolin.rpg.anheijianxia.actor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;

/**
 * update and draw read state, facing, target, moveStep and the hit offsets, and this class only
 * ever resets them: update switches state to Idle and zeroes moveStep.
 */
public class HeroSprite implements Disposable {
    public boolean  moving = false;
    /**
     * Smallest whole-pixel distance to target seen so far on each axis. update only lowers these
     * values, so they start high at 2000 and must be raised again before a new walk, or the
     * overshoot check compares against an old minimum.
     */
    public int minDistX = 2000;
    public int minDistY = 2000;
    /**
     * Point where draw anchors the 128-pixel strike frame when hitOffsetX is positive.
     */
    public float hitOffsetX = 0;
    public float hitOffsetY = 0;
    /**
     * Only Idle, Running, Hitting and Dieing have their own drawing; the other states draw just
     * the idle body frame, and Fuhuo, Baoxiang and Duihua also hold the hero still in update.
     */
    public enum HeroState {
        Idle,Running,Dieing,Hitting,Duihua,Baoxiang, Fuhuo
    }
    /**
     * Box2D body that update moves with setTransform and stops with setLinearVelocity. The
     * constructor leaves it null, so it must be set before the first update that reaches those
     * calls.
     */
    public Body body;
    /**
     * Index 0..7 into the per-direction animation lists, in the row order set in the constructor.
     */
    public int facing;

    /**
     * Copied from the body after each moving update; draw uses it as the sprite's anchor point.
     */
    public Vector2 position = new Vector2(0,0);
    /**
     * Point that update walks toward; the hero has arrived when both axis distances are under 5.
     */
    public Vector2 target = new Vector2(0,0);
    public Vector2 velocity = new Vector2(0,0);
    public float speed = 400;
    public float hitRange = 12;
    /**
     * Taken from speed once, at construction. speed is declared above, so it already holds 400,
     * giving 10 / 400 = 0.025 s per frame and a 20-frame run cycle of 0.5 s. Changing speed later
     * does not change any animation.
     */
    private float frameDuration = 10f/speed;
    public HeroState state = HeroState.Idle;
    /**
     * Used once, at construction, to divide the strike frame duration.
     */
    public float animSpeedScale = 0.4f;
    /**
     * Created by the field initializer, which runs before the constructor body that sets its
     * looping and volume.
     */
    public Music bgmBase1 = Gdx.audio.newMusic(Gdx.files.internal("music/base1.mp3"));
    public Music bgmBase2;
    public Music bgmBase3;
    public Music windSound;
    public Music waterSound;
    public Music ghostCall01;
    public Music ghostCall02;
    public Music ghostCall03;
    public Music ghostCall04;
    public Music ghostCall05;
    public Music ghostCall06;
    public Sound meleeSound;

    public String mapPath;
    /**
     * Displacement added to the body position on each update that reaches the move step; update
     * zeroes it whenever it stops the hero.
     */
    public Vector2 moveStep;

    public HeroSprite(){
        bgmBase1.setLooping(true);
        bgmBase1.setVolume(0.2f);
        bgmBase2 = Gdx.audio.newMusic(Gdx.files.internal("music/base2.mp3"));
        bgmBase2.setLooping(true);
        bgmBase2.setVolume(0.5f);
        bgmBase3 = Gdx.audio.newMusic(Gdx.files.internal("music/base3.mp3"));
        bgmBase3.setLooping(true);
        bgmBase3.setVolume(0.5f);
        windSound = Gdx.audio.newMusic(Gdx.files.internal("music/feng.mp3"));
        windSound.setLooping(true);
        windSound.setVolume(0.2f);
        waterSound = Gdx.audio.newMusic(Gdx.files.internal("music/shui.mp3"));
        waterSound.setLooping(true);
        waterSound.setVolume(0.5f);
        ghostCall01= Gdx.audio.newMusic(Gdx.files.internal("music/guijiao01.mp3"));
        ghostCall01.setLooping(true);
        ghostCall01.setVolume(0.5f);
        ghostCall02= Gdx.audio.newMusic(Gdx.files.internal("music/guijiao02.mp3"));
        ghostCall02.setLooping(true);
        ghostCall02.setVolume(0.5f);
        ghostCall03= Gdx.audio.newMusic(Gdx.files.internal("music/guijiao03.mp3"));
        ghostCall03.setLooping(true);
        ghostCall03.setVolume(0.5f);
        ghostCall04= Gdx.audio.newMusic(Gdx.files.internal("music/guijiao04.mp3"));
        ghostCall04.setLooping(true);
        ghostCall04.setVolume(0.5f);
        ghostCall05= Gdx.audio.newMusic(Gdx.files.internal("music/guijiao05.mp3"));
        ghostCall05.setLooping(true);
        ghostCall05.setVolume(0.5f);
        ghostCall06= Gdx.audio.newMusic(Gdx.files.internal("music/guijiao06.mp3"));
        ghostCall06.setLooping(true);
        ghostCall06.setVolume(0.2f);
        // A libGDX Sound is loaded whole for short repeated playback, unlike the streamed Music
        // tracks.
        meleeSound = Gdx.audio.newSound(Gdx.files.internal("sounds/melee.mp3"));
        mapPath = "maps/home.tmx";
        moveStep = new Vector2(0,0);
        heroTexture = new Texture("spirit/hero.png");
        stateTime = 0;
        // Run and sword-run hold 8 directions by 20 frames, idle holds 8 by 1, and the strike
        // holds a single row of 13 frames.
        runRegions = new TextureRegion[8][20];
        runAnims = new ArrayList<Animation>();

        swordRunRegions = new TextureRegion[8][20];
        swordRunAnims = new ArrayList<Animation>();

        idleRegions = new TextureRegion[8][1];
        idleAnims = new ArrayList<Animation>();

        hitRegions = new TextureRegion[1][13];
        hitAnims = new ArrayList<Animation>();

        // Row k of idleRegions, runRegions and swordRunRegions holds the files numbered (k + 6) %
        // 8. Row 0 is "_6_", row 1 is "_7_", row 2 is "_0_", and so on up to row 7, which is
        // "_5_". facing picks a row, so it must stay within 0..7, and all three sets must keep
        // this same order.
        // Each frame file becomes its own Texture: 8 idle, 13 hit, 160 run and 160 sword-run
        // frames, plus hero.png, for 342 in all.
        idleRegions[0][0] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Idle/idle_6_0000.png")));
        idleRegions[1][0] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Idle/idle_7_0000.png")));
        idleRegions[2][0] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Idle/idle_0_0000.png")));
        idleRegions[3][0] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Idle/idle_1_0000.png")));
        idleRegions[4][0] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Idle/idle_2_0000.png")));
        idleRegions[5][0] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Idle/idle_3_0000.png")));
        idleRegions[6][0] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Idle/idle_4_0000.png")));
        idleRegions[7][0] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Idle/idle_5_0000.png")));

        // Strike file names pad the index to five digits. i below 10 gets four zeros, giving
        // 00003, and 10 to 12 get three, giving 00012.
        for(int i=0;i<13;i++){
            if (i < 10) {
                hitRegions[0][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/tianjian/hti0000" + String.valueOf(i)+".png")));
            }else {
                hitRegions[0][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/tianjian/hti000" + String.valueOf(i)+".png")));
            }
        }

        // Run and sword-run names pad to four digits the same way, so frame 7 of row 0 loads
        // run_6_0007.png and frame 15 loads run_6_0015.png.
        for(int i=0;i<20;i++){
            if(i<10) {
                runRegions[0][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Run/run_6_000" + String.valueOf(i)+".png")));
            }else {
                runRegions[0][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Run/run_6_00" + String.valueOf(i)+".png")));
            }
        }
        for(int i=0;i<20;i++){
            if(i<10) {
                runRegions[1][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Run/run_7_000" + String.valueOf(i)+".png")));
            }else {
                runRegions[1][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Run/run_7_00" + String.valueOf(i)+".png")));
            }
        }
        for(int i=0;i<20;i++){
            if(i<10) {
                runRegions[2][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Run/run_0_000" + String.valueOf(i)+".png")));
            }else {
                runRegions[2][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Run/run_0_00" + String.valueOf(i)+".png")));
            }
        }
        for(int i=0;i<20;i++){
            if(i<10) {
                runRegions[3][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Run/run_1_000" + String.valueOf(i)+".png")));
            }else {
                runRegions[3][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Run/run_1_00" + String.valueOf(i)+".png")));
            }
        }
        for(int i=0;i<20;i++){
            if(i<10) {
                runRegions[4][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Run/run_2_000" + String.valueOf(i)+".png")));
            }else {
                runRegions[4][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Run/run_2_00" + String.valueOf(i)+".png")));
            }
        }
        for(int i=0;i<20;i++){
            if(i<10) {
                runRegions[5][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Run/run_3_000" + String.valueOf(i)+".png")));
            }else {
                runRegions[5][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Run/run_3_00" + String.valueOf(i)+".png")));
            }
        }
        for(int i=0;i<20;i++){
            if(i<10) {
                runRegions[6][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Run/run_4_000" + String.valueOf(i)+".png")));
            }else {
                runRegions[6][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Run/run_4_00" + String.valueOf(i)+".png")));
            }
        }
        for(int i=0;i<20;i++){
            if(i<10) {
                runRegions[7][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Run/run_5_000" + String.valueOf(i)+".png")));
            }else {
                runRegions[7][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/Run/run_5_00" + String.valueOf(i)+".png")));
            }
        }

        for(int i=0;i<20;i++){
            if(i<10) {
                swordRunRegions[0][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/SRun/sword_run_6_000" + String.valueOf(i)+".png")));
            }else {
                swordRunRegions[0][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/SRun/sword_run_6_00" + String.valueOf(i)+".png")));
            }
        }
        for(int i=0;i<20;i++){
            if(i<10) {
                swordRunRegions[1][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/SRun/sword_run_7_000" + String.valueOf(i)+".png")));
            }else {
                swordRunRegions[1][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/SRun/sword_run_7_00" + String.valueOf(i)+".png")));
            }
        }
        for(int i=0;i<20;i++){
            if(i<10) {
                swordRunRegions[2][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/SRun/sword_run_0_000" + String.valueOf(i)+".png")));
            }else {
                swordRunRegions[2][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/SRun/sword_run_0_00" + String.valueOf(i)+".png")));
            }
        }
        for(int i=0;i<20;i++){
            if(i<10) {
                swordRunRegions[3][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/SRun/sword_run_1_000" + String.valueOf(i)+".png")));
            }else {
                swordRunRegions[3][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/SRun/sword_run_1_00" + String.valueOf(i)+".png")));
            }
        }
        for(int i=0;i<20;i++){
            if(i<10) {
                swordRunRegions[4][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/SRun/sword_run_2_000" + String.valueOf(i)+".png")));
            }else {
                swordRunRegions[4][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/SRun/sword_run_2_00" + String.valueOf(i)+".png")));
            }
        }
        for(int i=0;i<20;i++){
            if(i<10) {
                swordRunRegions[5][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/SRun/sword_run_3_000" + String.valueOf(i)+".png")));
            }else {
                swordRunRegions[5][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/SRun/sword_run_3_00" + String.valueOf(i)+".png")));
            }
        }
        for(int i=0;i<20;i++){
            if(i<10) {
                swordRunRegions[6][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/SRun/sword_run_4_000" + String.valueOf(i)+".png")));
            }else {
                swordRunRegions[6][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/SRun/sword_run_4_00" + String.valueOf(i)+".png")));
            }
        }
        for(int i=0;i<20;i++){
            if(i<10) {
                swordRunRegions[7][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/SRun/sword_run_5_000" + String.valueOf(i)+".png")));
            }else {
                swordRunRegions[7][i] = new TextureRegion(new Texture(Gdx.files.internal("spirit/SRun/sword_run_5_00" + String.valueOf(i)+".png")));
            }
        }

        // One animation per row, in list order, so get(facing) in draw returns the row loaded for
        // that direction. Run and sword-run share frame count and duration, so at any stateTime
        // they show the same frame index and the sword overlay stays in step with the body.
        for(int i=0;i<8;i++) {

            Animation run = new Animation<TextureRegion>(frameDuration, runRegions[i]);
            run.setPlayMode(Animation.PlayMode.LOOP);
            runAnims.add(run);

            Animation swordRun = new Animation<TextureRegion>(frameDuration, swordRunRegions[i]);
            swordRun.setPlayMode(Animation.PlayMode.LOOP);
            swordRunAnims.add(swordRun);

            // The idle row has a single frame, so its ping-pong loop always shows that frame.
            Animation idle = new Animation<TextureRegion>(frameDuration, idleRegions[i]);
            idle.setPlayMode(Animation.PlayMode.LOOP_PINGPONG);
            idleAnims.add(idle);
        }

        // Hit frames run slower than run frames: 0.025 / 0.4 = 0.0625 s each, so the 13 frames
        // span about 0.81 s.
        // No play mode is set, so libGDX's default NORMAL mode applies and the last frame is held
        // once stateTime passes about 0.81 s. stateTime only ever grows here, so the strike starts
        // from its first frame only if stateTime is reset when Hitting begins.
        hitAnims.add(new Animation(frameDuration/animSpeedScale, hitRegions[0]));
    }
    /**
     * Offset from position to the bottom-left corner of the 64-pixel frame; draw doubles it for
     * the 128-pixel strike drawn at the hit offset.
     */
    public Vector2 drawOffset = new Vector2(-64,-39);
    private Texture heroTexture;
    /**
     * The one clock for every animation. update adds dt to it and draw looks up frames with it.
     */
    public float stateTime;
    private TextureRegion[][] runRegions;
    private ArrayList<Animation> runAnims;
    private TextureRegion[][] swordRunRegions;
    private ArrayList<Animation> swordRunAnims;
    private TextureRegion[][] idleRegions;
    private ArrayList<Animation> idleAnims;
    private TextureRegion[][] hitRegions;
    private ArrayList<Animation> hitAnims;

    /**
     * Advances the animation clock and moves the hero one step, stopping it in Idle on arrival or
     * overshoot.
     */
    public void update(float dt,Body body){

        // stateTime grows on every call, even in states that do not move, so the frame draw picks
        // depends only on time since construction or since stateTime was last reset.
        stateTime += dt;

        // These three states hold the hero in place. moveStep is zeroed, and since the state is
        // not Idle the code below still runs setTransform with a zero step, which leaves the body
        // where it is and resyncs position.
        if(this.state == HeroState.Fuhuo||this.state == HeroState.Baoxiang||this.state == HeroState.Duihua) {
            this.moveStep.x = 0;
            this.moveStep.y = 0;
        } else if(this.state != HeroState.Hitting){
            // The difference is truncated to int before abs, so -4.9 becomes 4. Position (100,100)
            // against target (103.5,98) gives distX 3 and distY 2, which counts as arrived.
            int distX = Math.abs((int)(this.position.x-this.target.x));
            int distY = Math.abs((int)(this.position.y-this.target.y));
            // Tracking the closest approach lets the check below spot overshoot: if minDistX
            // reached 20 and distX now reads 37, that exceeds 20 + 16 and the hero stops.
            minDistX = Math.min(minDistX,distX);
            minDistY = Math.min(minDistY,distY);
            if(distX<5 && distY<5){
                this.state = HeroState.Idle;
                // Zeroing velocity clears any speed the physics world gave the body, since
                // movement here goes through setTransform, not velocity.
                this.body.setLinearVelocity(0,0);
                this.moveStep.x = 0;
                this.moveStep.y = 0;
                return;
            }
            // stop once the hero starts moving away from the target again
            if(distX >(minDistX+16) || distY>(minDistY+16)){
                this.state = HeroState.Idle;
                this.body.setLinearVelocity(0,0);
                this.moveStep.x = 0;
                this.moveStep.y = 0;
                return;
            }
        }

         // Reached with state Idle either set from outside or left by an earlier stop. Running and
         // Dieing pass on to the move below.
         if(this.state == HeroState.Idle){
            this.body.setLinearVelocity(0,0);
            this.moveStep.x = 0;
            this.moveStep.y = 0;
            return;
        }
        // setTransform places the body directly, shifting it by moveStep without going through
        // velocity; the angle is kept.
        this.body.setTransform(this.body.getPosition().x+this.moveStep.x,this.body.getPosition().y+this.moveStep.y,this.body.getAngle());
        // position follows the body, so a value written to position from outside is overwritten on
        // the next moving update.
        this.position.x = this.body.getPosition().x;
        this.position.y = this.body.getPosition().y;
      }

    /**
     * Draws a 64-pixel body frame, then an overlay: the sword-run frame when Running, or a
     * 128-pixel strike frame when Hitting. It reads stateTime, position, state and facing, which
     * update advances or changes, so update is expected to run before it each frame.
     */
    public void draw(Batch batch){
        // facing selects the row of frames. A value outside 0..7 makes ArrayList.get throw
        // IndexOutOfBoundsException.
        Animation curBodyAnim = idleAnims.get(facing);
        Animation curAnim = swordRunAnims.get(facing);
        // With drawOffset (-64,-39), a hero at (200,100) draws its body from (136,61) to
        // (200,125), so position marks the frame's right edge.
        float drawPosx = position.x+drawOffset.x;
        float drawPosy = position.y+drawOffset.y;
        float drawWidth = 64;
        float drawHeight = 64;
        switch( this.state ){
            // Hitting sets the strike animation and falls through, with no break, so its body
            // frame is the idle one.
            case Hitting:
                curAnim = hitAnims.get(0);
            case Idle:
            case Dieing:
                curBodyAnim = idleAnims.get(facing);
                break;
            case Running:
                curBodyAnim = runAnims.get(facing);
                curAnim = swordRunAnims.get(facing);

                break;
            // Duihua, Baoxiang and Fuhuo keep the idle body; their sword-run default is never
            // drawn, because the second switch ignores these states.
            default:break;
        }

        // Every state draws the body frame before any overlay, so the overlay lands on top.
        TextureRegion bodyKeyFrame = (TextureRegion)curBodyAnim.getKeyFrame(stateTime);
        batch.draw( bodyKeyFrame,position.x+drawOffset.x,position.y+drawOffset.y,64,64);
        TextureRegion keyFrame;
        switch(this.state){
            case Idle:
                return;
            case Dieing:
                return;
            case Running:
                keyFrame = (TextureRegion)curAnim.getKeyFrame(stateTime);
                // Drawn at the same point and size as the body, so the sword frame lies exactly
                // over it.
                batch.draw(keyFrame, position.x+drawOffset.x,position.y + drawOffset.y, 64, 64);
                break;
            case Hitting:
                // Only the X offset decides: a zero or negative hitOffsetX draws at the hero even
                // when hitOffsetY is set.
                boolean atHitOffset = (hitOffsetX > 0);
                // a positive hit offset draws the strike at that offset instead of at the hero
                if(atHitOffset){
                    keyFrame = (TextureRegion)curAnim.getKeyFrame(stateTime);
                    // Doubling drawOffset keeps the same anchor for a 128 frame. hitOffset
                    // (300,200) draws from (172,122) to (300,250), so the point is again the right
                    // edge.
                    drawPosx = hitOffsetX+drawOffset.x*2 ;
                    drawPosy = hitOffsetY+drawOffset.y*2 ;
                    drawWidth = 128 ;
                    drawHeight = 128 ;
                } else {
                    keyFrame = (TextureRegion)curAnim.getKeyFrame(stateTime);
                    // Here the single offset is kept with the doubled size, so a hero at x = 200
                    // gets a strike spanning 136 to 264 across, centred on position.x.
                    drawPosx = position.x+drawOffset.x;
                    drawPosy = position.y+ drawOffset.y;
                    drawWidth = 128 ;
                    drawHeight = 128 ;
                }
                batch.draw(keyFrame, drawPosx ,drawPosy, drawWidth, drawHeight);
                break;
            default:
                break;
        }
    }

    /**
     * Once this runs, draw and the music fields must not be used, because their textures and
     * tracks are released.
     */
    @Override
    public void dispose() {
        // The music and sound loaded at construction, then hero.png and every frame texture.
        Music[] tracks = {bgmBase1, bgmBase2, bgmBase3, windSound, waterSound, ghostCall01, ghostCall02,
                ghostCall03, ghostCall04, ghostCall05, ghostCall06};
        for (Music track : tracks) {
            track.dispose();
        }
        meleeSound.dispose();
        heroTexture.dispose();
        // The Animation lists hold only references to these regions, so nothing else needs
        // freeing.
        TextureRegion[][][] sets = {runRegions, swordRunRegions, idleRegions, hitRegions};
        for (TextureRegion[][] set : sets) {
            for (TextureRegion[] row : set) {
                for (TextureRegion frame : row) {
                    // Each region was built on its own new Texture, so disposing through
                    // getTexture frees each frame file exactly once.
                    frame.getTexture().dispose();
                }
            }
        }
    }
}
