/*
 * Loads a TMX map from the given path and creates an isometric renderer for it. It also gives the
 * game's hero a dynamic Box2D body in the given world, placed at the hero's current position. The
 * body has one circular fixture whose radius is the hero's hitRange. The body is stored on the
 * hero, so building a map replaces the hero's body reference.
 */
package cn.fenvolin.rpg.anheijianxia;

import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.maps.tiled.renderers.IsometricTiledMapRenderer;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.World;

public class TiledMapBuilder {

    public TiledMapBuilder(String mapPath, World physicsWorld, ShusanGame game) {
        this.game = game;

        TmxMapLoader.Parameters loadParams =
                new TmxMapLoader.Parameters();

        // dispose any existing map and renderer
        if (map != null) {
            map.dispose();
        }
        if (renderer != null) {
            renderer.dispose();
        }

        // Loading uses default TmxMapLoader parameters.
        mapLoader = new TmxMapLoader();
        map = (mapLoader.load(mapPath, loadParams));

        renderer =
                new IsometricTiledMapRenderer(map);

        BodyDef bodyDef =
                new BodyDef();
        // A dynamic body is moved by the world simulation rather than placed directly.
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        bodyDef.position
                .set(game.playerModel.position
                        .x, game.playerModel.position
                        .y);
        final Body body = physicsWorld.createBody(bodyDef); //create the body in the world from the definition
        game.playerModel.body =
                body;
        final CircleShape circle = new CircleShape();
        circle.setRadius(game.playerModel.hitRange);
        final FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = circle;
        // Restitution 0.6 keeps 60% of the normal speed after a bounce, and friction 0.4 sets
        // sliding resistance against other fixtures.
        fixtureDef.density = 0.5f;
        fixtureDef.friction =
                0.4f;
        fixtureDef.restitution =
                0.6f;
        body.createFixture(fixtureDef);
        // Box2D copies the circle into the fixture, so it is released.
        circle.dispose();
    }

    public TiledMap map =
            new TiledMap();

    public IsometricTiledMapRenderer renderer;

    private TmxMapLoader mapLoader;

    private ShusanGame game;
}
