package cn.fenvolin.rpg.anheijianxia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host stand-in (not part of the app): the phone's part under Robolectric. It launches the launcher
 * activity from the manifest, keeps the activity stack (started activities are launched, a finished one
 * hands its result to its caller's onActivityResult, Back goes to the top one), grants permissions as a
 * user does in the phone's settings, and carries out the user's commands: tap, long-tap, type, list
 * items, dialog buttons, Back, wait, and the shell's "am start" of an activity by an explicit intent. {@link #screen()} prints what the user sees.
 */
public class Phone {
    /** One running activity, the activity that started it and the request code it was started with. */
    static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final int requestCode;
        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
        Activity activity() { return controller.get(); }
    }

    final List<Entry> stack = new ArrayList<Entry>();
    private int toastsSeen;
    /** Intents for other apps (browser, settings …): the phone would leave the game; here they are shown. */
    final List<Intent> outside = new ArrayList<Intent>();
    /** The permission dialog the app raised, waiting for the user. */
    private Activity permissionAsker;
    private int permissionCode;
    private String[] asked;
    private Entry permissionEntry;
    /** Optional libGDX part: drives AndroidLauncher's GL thread when that screen is on top. */
    public GameHost game;

    /** A new phone: the surfaces of an earlier run of the app (an earlier test) are gone. */
    public Phone() {
        ShadowCanvasSurfaceView.reset();
    }

    public Application app() { return RuntimeEnvironment.getApplication(); }

    /** This phone's identity, as a real phone has it (ANDROID_ID, read through Settings.System too). */
    public static final String ANDROID_ID = "5f3a9c2e7b1d4e60";

    /** Starts the app as the launcher icon does. */
    public Phone start() {
        // the phone's clock shows today's date (Robolectric's clock starts near 1970)
        android.os.SystemClock.setCurrentTimeMillis(new java.util.Date().getTime());
        android.provider.Settings.Secure.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, ANDROID_ID);
        android.provider.Settings.System.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, ANDROID_ID);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new IllegalStateException("no launcher activity in the manifest");
        main.setClassName(app(), found.get(0).activityInfo.name);
        launch(main, null, -1);
        pump();
        return this;
    }

    /** Starts an activity by an explicit intent, as another app or the shell would. */
    public Phone startExplicit(Intent intent) {
        launch(intent, null, -1);
        pump();
        return this;
    }

    public Activity top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity(); }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, Entry caller, int requestCode) {
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.activity().isFinishing()) {
            below.controller.pause();
            if (game != null) game.frame();
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("activity not found: " + intent.getComponent(), e);
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
        Entry entry = new Entry(c, caller, requestCode);
        stack.add(entry);
        c.create();
        if (c.get().isFinishing() && shadowOf(c.get()).peekNextStartedActivityForResult() == null) {
            // as on a phone, an activity that finishes in onCreate (starting nothing) goes straight to onDestroy, and the one below resumes
            c.destroy();
            stack.remove(entry);
            if (below != null && !below.activity().isFinishing()) resumeTop(false);
            return;
        }
        c.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowCanvasSurfaceView.show(c.get().getWindow().getDecorView());
        if (game != null) game.attached(c.get());
        // as on a phone, the window below loses focus once the new one is shown, after its onPause
        if (below != null && !below.activity().isFinishing()) below.controller.windowFocusChanged(false);
        c.windowFocusChanged(true);
        if (below != null && !below.activity().isFinishing()) {
            below.controller.stop();
            ShadowCanvasSurfaceView.hide(below.activity().getWindow().getDecorView());
        }
    }

    /** Runs the main looper and follows the activity starts and finishes that result, until nothing changes. */
    public void pump() {
        for (int guard = 0; guard < 100; guard++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (stack.isEmpty()) return;
            Entry topEntry = stack.get(stack.size() - 1);
            ShadowActivity shadowTop = shadowOf(topEntry.activity());
            ShadowActivity.IntentForResult started = shadowTop.getNextStartedActivityForResult();
            if (started != null) {
                shadowOf(app()).getNextStartedActivity();
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) {
                    permissionAsker = topEntry.activity();
                    permissionCode = started.requestCode;
                    asked = started.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                    permissionEntry = topEntry;
                    topEntry.controller.windowFocusChanged(false).pause();
                    continue;
                }
                if (started.intent.getComponent() == null) {
                    List<ResolveInfo> r = app().getPackageManager().queryIntentActivities(started.intent, 0);
                    if (r.isEmpty() || !r.get(0).activityInfo.packageName.equals(app().getPackageName())) {
                        outside.add(started.intent);
                        continue;
                    }
                    started.intent.setClassName(app(), r.get(0).activityInfo.name);
                }
                Entry caller = topEntry;
                launch(started.intent, caller, started.requestCode);
                continue;
            }
            Entry finished = null;
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().isFinishing()) { finished = stack.get(i); break; }
            }
            if (finished == null) return;
            close(finished);
        }
    }

    private void close(Entry e) {
        boolean wasTop = stack.get(stack.size() - 1) == e;
        ShadowActivity s = shadowOf(e.activity());
        int resultCode = s.getResultCode();
        Intent data = s.getResultIntent();
        if (wasTop) e.controller.pause().windowFocusChanged(false);
        e.controller.stop();
        ShadowCanvasSurfaceView.hide(e.activity().getWindow().getDecorView());
        e.controller.destroy();
        stack.remove(e);
        if (e.caller != null && e.requestCode >= 0 && stack.contains(e.caller)) {
            Activity caller = e.caller.activity();
            if (wasTop && e.caller == stack.get(stack.size() - 1)) e.caller.controller.restart();
            ReflectionHelpers.callInstanceMethod(Activity.class, caller, "onActivityResult",
                    ClassParameter.from(int.class, e.requestCode), ClassParameter.from(int.class, resultCode),
                    ClassParameter.from(Intent.class, data));
            if (wasTop && e.caller == stack.get(stack.size() - 1)) resumeTop(false);
        } else if (wasTop) {
            resumeTop(true);
        }
    }

    private void resumeTop(boolean restart) {
        if (stack.isEmpty()) return;
        Entry t = stack.get(stack.size() - 1);
        if (restart) t.controller.restart();
        t.controller.resume();
        ShadowCanvasSurfaceView.show(t.activity().getWindow().getDecorView());
        if (game != null) game.attached(t.activity());
        t.controller.windowFocusChanged(true);
    }

    // ---- what the user does -------------------------------------------------------------------

    /** The dialog in front, if one is showing. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private View root() {
        Dialog d = dialog();
        if (d != null && d.getWindow() != null) return d.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    /** Finds a visible view by its id name, in the dialog in front or else in the top activity. */
    public View find(String idName) {
        int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
        if (id == 0) id = app().getResources().getIdentifier(idName, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id named " + idName);
        View v = root().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on this screen");
        return v;
    }

    public void tap(String idName) {
        View v = find(idName);
        if (!v.isShown() || !v.isEnabled()) throw new IllegalStateException(idName + " is not tappable (hidden or disabled)");
        v.performClick();
        pump();
    }

    public void longTap(String idName) {
        find(idName).performLongClick();
        pump();
    }

    public void type(String idName, String text) {
        ((EditText) find(idName)).setText(text);
        pump();
    }

    /** Taps entry {@code position} of a list view (or of the list in the dialog in front when idName is null). */
    public void item(String idName, int position) {
        Dialog d = dialog();
        if (idName == null && d instanceof AlertDialog) {
            ShadowAlertDialog sd = shadowOf((AlertDialog) d);
            sd.clickOnItem(position);
        } else {
            AdapterView<?> list = (AdapterView<?>) find(idName);
            View child = list.getChildAt(position - list.getFirstVisiblePosition());
            list.performItemClick(child, position, list.getItemIdAtPosition(position));
        }
        pump();
    }

    /** Presses a button of the alert dialog in front: positive, negative or neutral. */
    public void button(String which) {
        AlertDialog d = (AlertDialog) dialog();
        int b = which.startsWith("pos") ? AlertDialog.BUTTON_POSITIVE
                : which.startsWith("neg") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        d.getButton(b).performClick();
        pump();
    }

    /** Taps the tab with this tag on the screen's TabHost. */
    public void tab(String tag) {
        android.widget.TabHost host = (android.widget.TabHost) find("tabhost");
        host.setCurrentTabByTag(tag);
        pump();
    }

    public void back() {
        Dialog d = dialog();
        if (d != null) {
            d.onBackPressed();
        } else {
            Activity a = top();
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        pump();
    }

    /** Grants what the app asked for (or, with no request open, every permission of the manifest, as in the settings). */
    public void grant() {
        String[] perms = asked;
        if (perms == null) {
            try {
                perms = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(app()).grantPermissions(perms);
        if (asked != null) {
            asked = null;
            permissionAsker.onRequestPermissionsResult(permissionCode, perms, new int[perms.length]);
            if (stack.contains(permissionEntry)) {
                permissionEntry.controller.resume();
                permissionEntry.controller.windowFocusChanged(true);
            }
        }
        pump();
    }

    private long clockSynced;

    /**
     * Brings the phone's clock (SystemClock) level with the wall clock, then runs the main looper's tasks that are due:
     * the time that a command or a pause takes passes on the phone too. A task that fell due while the main thread
     * stood still (between commands) runs late, as on a busy phone, with the clock at the time it runs.
     */
    public void syncClock() {
        long now = System.currentTimeMillis();
        if (clockSynced == 0) clockSynced = now;
        ShadowSystemClock.advanceBy(Duration.ofMillis(now - clockSynced));
        clockSynced = now;
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets {@code millis} pass: real time for the app's own threads, and the main looper's clock. */
    public void waitFor(long millis) {
        for (long done = 0; done < millis; done += 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            syncClock();
            if (game != null) game.frame();
            pump();
        }
    }

    // ---- what the user sees -------------------------------------------------------------------

    /** Writes what the top activity's window shows, its SurfaceViews' surfaces included, to a PNG file. */
    public void shot(String file) {
        View root = top().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        root.draw(canvas);
        ShadowCanvasSurfaceView.paint(root, canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        sb.append("== ").append(a == null ? "(no activity: the app has closed)" : a.getClass().getSimpleName()).append('\n');
        if (a != null) {
            tree(a.getWindow().getDecorView(), 0, sb);
            if (game != null) game.describe(a, sb);
        }
        Dialog d = dialog();
        if (d != null) {
            sb.append("-- dialog");
            if (d instanceof AlertDialog) {
                ShadowAlertDialog sd = shadowOf((AlertDialog) d);
                if (sd.getTitle() != null) sb.append(" \"").append(sd.getTitle()).append('"');
                sb.append('\n');
                if (sd.getMessage() != null) sb.append("  message: ").append(sd.getMessage()).append('\n');
                CharSequence[] items = null;
                try {
                    items = sd.getItems();
                } catch (RuntimeException noList) {
                    // a dialog without a list
                }
                if (items != null) {
                    for (int i = 0; i < items.length; i++) sb.append("  item ").append(i).append(": ").append(items[i]).append('\n');
                }
            } else {
                sb.append('\n');
            }
            if (d.getWindow() != null) tree(d.getWindow().getDecorView(), 1, sb);
        }
        if (asked != null) sb.append("-- permission request: ").append(java.util.Arrays.toString(asked)).append(" (grant)\n");
        for (Intent i : outside) sb.append("-- left the app for: ").append(i).append('\n');
        outside.clear();
        List<Toast> toasts = shadowOf(app()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            sb.append("-- toast: ").append(toastText(toasts.get(toastsSeen))).append('\n');
        }
        return sb.toString();
    }

    private static CharSequence toastText(Toast t) {
        Object text = ReflectionHelpers.getField(t, "mText");
        if (text == null) text = ReflectionHelpers.getField(Shadow.extract(t), "text");
        if (text == null && t.getView() != null) {
            TextView tv = (TextView) t.getView().findViewById(android.R.id.message);
            if (tv != null) text = tv.getText();
        }
        return String.valueOf(text);
    }

    private void tree(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        boolean text = v instanceof TextView;
        if (id != null || text) {
            for (int i = 0; i < depth; i++) sb.append("  ");
            sb.append(v.getClass().getSimpleName());
            if (id != null) sb.append(" #").append(id);
            if (text) sb.append(" \"").append(((TextView) v).getText()).append('"');
            if (!v.isEnabled()) sb.append(" [disabled]");
            if (v instanceof CompoundButton && ((CompoundButton) v).isChecked()) sb.append(" [checked]");
            sb.append('\n');
            depth++;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) tree(g.getChildAt(i), depth, sb);
        }
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() <= 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** Carries out one typed command; returns false for "quit". */
    public boolean command(String line, PrintStream out) {
        String[] w = line.trim().split("\\s+", 3);
        if (w[0].isEmpty()) return true;
        try {
            syncClock();
            switch (w[0]) {
                case "quit": return false;
                case "tap": tap(w[1]); break;
                case "longtap": longTap(w[1]); break;
                case "type": type(w[1], w.length > 2 ? w[2] : ""); break;
                case "item": if (w.length > 2) item(w[1], Integer.parseInt(w[2])); else item(null, Integer.parseInt(w[1])); break;
                case "button": button(w[1]); break;
                case "back": back(); break;
                case "tab": tab(w[1]); break;
                case "grant": grant(); break;
                case "wait": waitFor(Long.parseLong(w[1])); break;
                case "screen": break;
                case "shot": shot(w[1]); break;
                case "start": startExplicit(new Intent().setClassName(app(), w[1].startsWith(".") ? app().getPackageName() + w[1] : w[1])); break;
                default:
                    if (game == null || !game.command(w, this)) out.println("?? unknown command: " + w[0]);
            }
        } catch (RuntimeException e) {
            out.println("!! " + e);
        }
        out.print(screen());
        return true;
    }
}
