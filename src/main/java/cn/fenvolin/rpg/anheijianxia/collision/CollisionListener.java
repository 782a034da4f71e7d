/*
 * Box2D contact callbacks that react when the player's fixture touches a Portal or KeyItem
 * fixture, recognised by each fixture's user data. A portal with no gameState moves the player at
 * once: it sets the player's mapPath and position on MapScreen and raises
 * ShusanApplication.mapChanged. A gated portal first checks its requirement through
 * RequirementChecker, and if that fails it posts its locked message to MapScreen.pendingMessage.
 * Touching a key posts the key's name to the same field. Ending a contact only logs, and the solve
 * callbacks do nothing.
 */
package cn.fenvolin.rpg.anheijianxia.collision;

import cn.fenvolin.rpg.anheijianxia.ShusanApplication;
import cn.fenvolin.rpg.anheijianxia.battle.RequirementChecker;
import cn.fenvolin.rpg.anheijianxia.quest.Quest.Requirement;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;

public class CollisionListener implements ContactListener {


    @Override
    public void beginContact(Contact contact) {
        // retrieve the fixture from the contact body
        Fixture firstFixture = contact.getFixtureA();
        Fixture secondFixture = contact.getFixtureB();

        // We will handle if the player enters a portal
        if (firstFixture.getUserData() instanceof Portal ||
                secondFixture.getUserData() instanceof Portal) {

            // now make sure the player object is first
            Fixture playerFixture = firstFixture.getUserData() == "player" ? firstFixture : secondFixture;
            Fixture portalFixture = playerFixture == firstFixture ? secondFixture : firstFixture;

            // Both tests are repeated because the guess above can be wrong: when a portal touches
            // a non-player body, whichever fixture is picked as the player fails the "player"
            // test, so nothing happens.
            if (portalFixture.getUserData() instanceof Portal &&
                    playerFixture.getUserData() == "player") {
                Gdx.app.debug("Collision", "Collision with Portal");
                Portal playerPortal = (Portal)portalFixture.getUserData();
                // Handled if GameState passed into Portal
                if (playerPortal.gameState != null) {
                    Requirement.RequireType requireType = Requirement.RequireType.questProgress;
                    // The portal's requireType must name a RequireType constant whenever gameState is
                    // set, because valueOf throws on an unknown or null name.
                    requireType = Requirement.RequireType.valueOf(playerPortal.requireType);
                    int requireValue = playerPortal.requireValue;
                    String requireId = playerPortal.requireId;
                    Requirement requirement = new Requirement(requireType, requireId, requireValue);
                    // tryComplete decides whether the portal opens; complete is called only after
                    // it passes, and only after the player has been moved.
                    boolean portalActive = RequirementChecker.tryComplete(playerPortal.gameState, requirement);
                    if (portalActive) {
                        MapScreen.player.mapPath = playerPortal.name;
                        ShusanApplication.mapChanged = true;
                        MapScreen.player.position = playerPortal.position;
                        RequirementChecker.complete(playerPortal.gameState, requirement);
                    }
                    // Otherwise show the portal's locked message
                    else
                        MapScreen.pendingMessage = playerPortal.lockedMessage;
                } else {
                    // An ungated portal makes the same move, with no requirement checked and no
                    // message posted.
                    MapScreen.player.mapPath = playerPortal.name;
                    ShusanApplication.mapChanged = true;
                    MapScreen.player.position = playerPortal.position;
                }
            }
        }

        // Show the key's name when the player touches a key
        if (firstFixture.getUserData() instanceof KeyItem ||
                secondFixture.getUserData() instanceof KeyItem) {
            Fixture playerFixture = firstFixture.getUserData() == "player" ? firstFixture : secondFixture;
            Fixture keyFixture = playerFixture == firstFixture ? secondFixture : firstFixture;

            // This is the same re-check as for portals, so a key touching anything other than the
            // player shows nothing.
            if ( keyFixture.getUserData() instanceof KeyItem &&
                    playerFixture.getUserData() == "player") {
                Gdx.app.debug("Collision", "Collision with Keys");
                KeyItem key = (KeyItem)keyFixture.getUserData();
                MapScreen.pendingMessage = key.keyName;
            }

        }
    }

    /**
     * Only logs when the player leaves a portal; no map, position or message state changes.
     */
    @Override
    public void endContact(Contact contact) {
        // retrieve the fixture from the contact body
        Fixture firstFixture = contact.getFixtureA();
        Fixture secondFixture = contact.getFixtureB();

        // We will handle if the player leaves a portal
        if (firstFixture.getUserData() instanceof Portal ||
                secondFixture.getUserData() instanceof Portal) {
            Fixture playerFixture = firstFixture.getUserData() == "player" ? firstFixture : secondFixture;
            Fixture portalFixture = playerFixture == firstFixture ? secondFixture : firstFixture;
            if (portalFixture.getUserData() instanceof Portal &&
                    playerFixture.getUserData() == "player") {
                Gdx.app.debug("Collision", "End collision with portal");
            }
        }

    }

    /**
     * Empty, so the contact is solved unchanged.
     */
    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {

    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {

    }

}
