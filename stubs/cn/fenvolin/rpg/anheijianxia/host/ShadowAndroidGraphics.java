package cn.fenvolin.rpg.anheijianxia.host;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host stand-in (not part of the app): the phone's GPU check. Robolectric has no EGL, so libGDX's
 * "OpenGL ES 2.0 present" check answers yes, as it does on a phone.
 */
@Implements(AndroidGraphics.class)
public class ShadowAndroidGraphics {
    @Implementation
    protected boolean checkGL20() {
        return true;
    }

    @RealObject private AndroidGraphics real;

    /** The GL thread's answer to a destroy: its next frame runs the game's dispose (libGDX waits for it). */
    @Implementation
    protected void destroy() {
        ReflectionHelpers.setField(real, "running", false);
        ReflectionHelpers.setField(real, "destroy", true);
        real.onDrawFrame(null);
    }
}
