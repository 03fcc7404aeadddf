/*
 * Drives the app under Robolectric through the fields stack, tab, external and lastToast, which
 * every method here shares. launch sets up the providers and opens the launcher intent through
 * start. start pushes this app's activities onto stack and, for Main, builds the tab activity held
 * in tab; intents for other apps go to external. After each action, settle and waitUntil step the
 * main looper and call follow, which starts what the app asked for, removes finishing entries and
 * resumes the new top. find, matches and texts walk the top window's view tree, to locate views by
 * text, drawable or id name and to describe the screen for print. launch must run before any
 * method that reads the stack.
 */
package com.talnotro.kulhydrat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.squareup.picasso.PicassoProvider;
import com.talnotro.kulhydrat.activities.Main;
import com.talnotro.kulhydrat.database.DBAdapter;
import com.talnotro.kulhydrat.providers.GenericFileProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: plays the host's part under Robolectric. It launches the manifest's launcher
 * activity, keeps the activity stack (Robolectric starts no activity by itself), builds Main's
 * current tab from its tab intent, plays the camera, and prints what the screen shows.
 * The user's actions come from -Dactions, separated by ';' (see README); the tests use the same
 * host.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The activity stack, oldest first. The last entry is in the foreground, and when it is Main
     * the user actually sees tab (see top).
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Main's tab activity, built from the current tab's intent. */
    public ActivityController<? extends Activity> tab;
    /** Intents for other apps (camera, chooser, browser), newest last. */
    public final List<Intent> external = new ArrayList<>();
    /**
     * The toast that print reported last, so that each toast is printed only once, by the first
     * print after it appears.
     */
    private Toast lastToast;

    @Test
    public void start() {
        launch();
        print();
        // Without the property the split yields one empty string, which the blank check skips.
        // Actions that come after the app has closed, when top is null, are skipped as well.
        for (String action : System.getProperty("actions", "").split(";")) {
            if (action.isBlank() || top() == null) continue;
            System.out.println("> " + action.trim());
            // An IllegalArgumentException from act means the action does not apply to this screen.
            // It is printed and the run goes on; any other exception ends the run.
            try {
                act(action.trim());
            } catch (IllegalArgumentException e) {
                System.out.println("  (" + e.getMessage() + ")");
            }
            print();
        }
    }

    /** Android's part before the app runs: the providers, then the launcher activity. */
    public AppStart launch() {
        try { // a new process: FileProvider's static roots belong to the last one
            // The static map is emptied by reflection so that this run's application fills it
            // afresh. If the field is missing, the run ends with an IllegalStateException.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Robolectric creates no content providers by itself, so the two the app relies on are set
        // up here, before any activity exists.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(GenericFileProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The launcher may be another activity that opens Main. waitUntil follows such starts
        // until Main is the newest entry, and fails after 300 rounds.
        waitUntil(() -> top() != null && stack.get(stack.size() - 1).get() instanceof Main);
        return this;
    }

    /** Reads the app's database as the app would, for the tests' checks. */
    public static <T> T db(Function<DBAdapter, T> query) {
        // Each call opens its own adapter and closes it in finally, even when the query throws, so
        // no connection stays open between checks.
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        try {
            return query.apply(db);
        } finally {
            db.close();
        }
    }

    public Activity top() {
        // Returns null once the stack is empty, which the action loop and print treat as a closed
        // app. When Main is on top with a tab built, the tab activity is returned, since the
        // user's views and input are there.
        if (stack.isEmpty()) return null;
        Activity a = stack.get(stack.size() - 1).get();
        return a instanceof Main && tab != null ? tab.get() : a;
    }

    /** Opens an intent as the system would: ours are started here, the rest kept as external. */
    public void start(Intent intent) {
        ComponentName component = intent.getComponent();
        // An implicit intent is resolved through the package manager. Only a match in this app's
        // package gets a component; an intent handled elsewhere, or by nothing, keeps none and is
        // recorded in external.
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            external.add(intent);
            return;
        }
        intent.setComponent(component);
        try {
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            // For FLAG_ACTIVITY_CLEAR_TOP, the newest instance of the same class and everything
            // above it are destroyed before a fresh one is started. For example, with the stack
            // [Main, A, B], starting Main with the flag empties the stack and then pushes a new
            // Main.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = stack.size() - 1; i >= 0; i--) {
                    if (stack.get(i).get().getClass() == cls) {
                        while (stack.size() > i) remove(stack.size() - 1);
                        break;
                    }
                }
            }
            // The old top is stopped before the new activity is created and resumed.
            pauseTop();
            // setup runs create, start, postCreate, resume and visible, so the new activity is
            // already in the foreground when it is pushed.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.add(controller);
            // Main's content is a TabHost whose tabs are intents. The tab it currently shows is
            // built here, in the host's place.
            if (controller.get() instanceof Main) showTab(currentTab());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void pauseTop() {
        if (stack.isEmpty()) return;
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        // The tab activity is paused and stopped before its Main. A top that is already finishing
        // is left alone, because followOnce destroys it.
        if (c.get() instanceof Main && tab != null) tab.pause().stop();
        if (!c.get().isFinishing()) c.pause().stop();
    }

    private void remove(int index) {
        // The tab activity is torn down together with its Main and the field is cleared, so that
        // top and pauseTop never reach a destroyed tab.
        ActivityController<? extends Activity> c = stack.remove(index);
        if (c.get() instanceof Main && tab != null) {
            tab.pause().stop().destroy();
            tab = null;
        }
        c.pause().stop().destroy();
    }

    public TabHost tabHost() {
        // Looks only at the newest stack entry, so callers use it only while Main is that entry.
        return (TabHost) stack.get(stack.size() - 1).get().findViewById(R.id.tabhost);
    }

    public int currentTab() {
        // getCurrentTab gives -1 while the host has no current tab; tab 0 is used in that case.
        return tabHost().getCurrentTab() < 0 ? 0 : tabHost().getCurrentTab();
    }

    /** The TabHost's part: shows tab n by building its activity from the tab's intent. */
    public void showTab(int n) {
        TabHost host = tabHost();
        host.setCurrentTab(n);
        // setCurrentTab only changes the selection. The tab spec's shadow keeps the content
        // intent, and the tab activity is built from it. The previous tab activity is destroyed
        // first, so at most one lives at a time.
        Intent intent = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
        if (tab != null) tab.pause().stop().destroy();
        try {
            tab = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public String tabLabel(int n) {
        Activity main = stack.get(stack.size() - 1).get();
        // Three labels are known: 0 and 1 map to their own strings, and any other number maps to
        // the third label.
        return main.getString(n == 0 ? R.string.tab_first : n == 1 ? R.string.tab_second : R.string.tab_third);
    }

    /** Runs the main looper while background work (tasks, OkHttp, Picasso) goes on. */
    public void settle() {
        // Ten steps of 100 ms of looper time, each with 20 ms of real sleep, give worker threads
        // time to post back to the main thread. follow then picks up any activities started or
        // finished meanwhile.
        for (int i = 0; i < 10; i++) step();
        follow();
    }

    public void waitUntil(BooleanSupplier done) {
        // Gives up with an AssertionError after 300 rounds, which is 30 s of looper time and at
        // least 6 s of real time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            step();
            follow();
        }
        if (!done.getAsBoolean()) throw new AssertionError("waited in vain");
    }

    private void step() {
        // idleFor moves the paused main looper's clock forward and runs whatever falls due. The
        // real sleep lets worker threads progress. An interrupt is flagged again rather than lost.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts what the app asked to start and closes what it finished, until it asks for nothing more. */
    public void follow() {
        while (followOnce()) {
            // what the new top starts or finishes is followed in the next round
        }
    }

    private boolean followOnce() {
        // One round drains every activity start the app made, then removes finishing entries from
        // the top down so the indexes below stay valid, then resumes the uncovered top. It returns
        // whether anything changed, so follow repeats until a round is quiet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        boolean started = false;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            start(next);
            started = true;
        }
        boolean removed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            // A tab activity that finishes takes its Main entry with it, because remove destroys
            // both.
            boolean tabDone = a instanceof Main && tab != null && tab.get().isFinishing();
            if (a.isFinishing() || tabDone) {
                remove(i);
                removed = true;
            }
        }
        // The uncovered activity, and its tab, are restarted and resumed only after a removal. A
        // top that is itself finishing is left for the next round.
        if (removed && !stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
            if (!c.get().isFinishing()) {
                c.restart().start().resume();
                if (tab != null) tab.restart().start().resume();
            }
        }
        return started || removed;
    }

    /** One user action; see README for the words. */
    public void act(String action) {
        // The first word picks the action. The rest, which may contain spaces, is its argument.
        String[] words = action.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap": tap(arg); break;
            case "type": {
                // type takes a field name and then the text; with no text the field is cleared. A
                // shown dialog's fields are searched instead of the activity's, and '_' picks the
                // first visible EditText without an id.
                String[] p = arg.split(" ", 2);
                Dialog dialog = dialog();
                View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
                ((EditText) found(root, p[0].equals("_") ? "EditText" : p[0])).setText(p.length > 1 ? p[1] : "");
                break;
            }
            case "back": { // a shown dialog takes back first: it is cancelled if it can be
                Dialog dialog = dialog();
                if (dialog == null) top().onBackPressed();
                else {
                    dialog.onBackPressed();
                    if (dialog.isShowing()) throw new IllegalArgumentException("the dialog can't be cancelled");
                }
                break;
            }
            case "tab": {
                if (!(stack.get(stack.size() - 1).get() instanceof Main)) throw new IllegalArgumentException("no tabs here");
                showTab(Integer.parseInt(arg));
                break;
            }
            // The argument is a menu item's id name, which is turned into the resource id in the
            // app's package.
            case "menu": shadowOf(top()).clickMenuItem(
                    top().getResources().getIdentifier(arg, "id", top().getPackageName())); break;
            case "camera": answerCamera(Activity.RESULT_OK); break;
            // recreate returns the controller of the new instance, which takes the old one's place
            // on the stack.
            case "rotate": stack.set(stack.size() - 1, stack.get(stack.size() - 1).recreate()); break;
            case "open": start(new Intent(Intent.ACTION_VIEW, Uri.parse(arg))); break;
            // Every activity is destroyed, newest first, and launch starts again from the launcher
            // intent. The database and preferences of this run are kept.
            case "restart": {
                while (!stack.isEmpty()) remove(stack.size() - 1);
                launch();
                break;
            }
            case "wait": { // a moment, longer while a progress dialog shows (at most 10 s)
                // The first 30 steps always run; the loop then continues while a ProgressDialog
                // shows, up to 500 steps in all.
                for (int i = 0; i < 30 || i < 500 && dialog() instanceof ProgressDialog; i++) step();
                break;
            }
            case "wheel": { // turns the shown amount wheel to the number
                WheelView wheel = (WheelView) find(top().getWindow().getDecorView(), "numericscroller");
                if (wheel == null) throw new IllegalArgumentException("no wheel here");
                // The wheel is set by the argument's index among its displayed strings, so the
                // number must be written exactly as the wheel shows it.
                int index = Arrays.asList(wheel.getDisplayedValues()).indexOf(arg);
                if (index < 0) throw new IllegalArgumentException("no " + arg + " on the wheel");
                wheel.setValue(index);
                break;
            }
            default: throw new IllegalArgumentException("unknown action: " + action);
        }
        // Every action ends with settle, so the next print or check sees the screen after the
        // app's follow-up work.
        settle();
    }

    /** The camera app: writes a photo to the Uri it was given and returns its result. */
    public void answerCamera(int resultCode) {
        Intent capture = null;
        // If several capture intents are waiting, the newest is used. It is removed from external
        // so that it is answered only once.
        for (Intent i : external) if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())) capture = i;
        if (capture == null) throw new IllegalStateException("no camera was asked for");
        external.remove(capture);
        if (resultCode == Activity.RESULT_OK) {
            Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // A 64x48 PNG of one colour is written through the content resolver to the
            // EXTRA_OUTPUT Uri. ImageCapture then finds a non-empty file and accepts the photo.
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(0xFF2E86C1);
            try (OutputStream out = top().getContentResolver().openOutputStream(output)) {
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Robolectric matches the capture intent to the request code it was started with. Under a
        // non-OK code nothing is written, as with a cancelled camera.
        shadowOf(top()).receiveResult(capture, resultCode, null);
    }

    /** Taps a dialog button, a list row ("row" or "row > button"), or a view by text or id name. */
    public void tap(String what) {
        Dialog dialog = dialog();
        // Dialog buttons are tried first: only the positive and negative buttons, only while
        // visible, and only when their text equals the argument exactly.
        if (dialog instanceof AlertDialog) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button b = ((AlertDialog) dialog).getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE && what.contentEquals(b.getText())) {
                    b.performClick();
                    return;
                }
            }
        }
        // 'row > button' is split once at ' > '. Rows are built fresh from each shown list's
        // adapter, so rows scrolled out of view are found too.
        String[] parts = what.split(" > ", 2);
        View root = top().getWindow().getDecorView();
        for (AdapterView<?> list : lists(root, new ArrayList<>())) {
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                // The row part must equal one of the row's texts exactly.
                if (texts(row).contains(parts[0])) {
                    if (parts.length > 1) {
                        View button = find(row, parts[1]);
                        if (button == null) throw new IllegalArgumentException("nothing to tap: " + what);
                        button.performClick();
                    }
                    else list.performItemClick(row, i, adapter.getItemId(i));
                    return;
                }
            }
        }
        if (parts.length > 1) { // a row outside a list: the button beside that text
            // Walks up through the parents of the view with that text until one of them holds a
            // view matching the button part, so the nearest enclosing group wins.
            for (View row = find(root, parts[0]); row != null; row = (View) row.getParent()) {
                View button = find(row, parts[1]);
                if (button != null) {
                    button.performClick();
                    return;
                }
            }
        }
        // Otherwise the whole argument must be the text, drawable name, content description or id
        // name of a view in the top window.
        found(root, what).performClick();
    }

    private View found(View root, String what) {
        View view = find(root, what);
        if (view == null) throw new IllegalArgumentException("nothing to tap: " + what);
        return view;
    }

    public View find(View view, String what) {
        // Searches depth first with children in order, skipping views that are not VISIBLE along
        // with their subtrees. Lists are not entered, because tap reaches their rows through the
        // adapters.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (matches(view, what)) return view;
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String drawableName(ImageView view) {
        Drawable d = view.getDrawable();
        // Uses Robolectric's record of the resource a drawable was created from. When there is no
        // drawable, or it was not made from a resource, the result is null.
        int res = d == null ? 0 : shadowOf(d).getCreatedFromResId();
        return res > 0 ? view.getResources().getResourceEntryName(res) : null;
    }

    private static boolean matches(View view, String what) {
        // The checks run in order: visible text, an image button's drawable name, the content
        // description, the word EditText for an EditText without an id, and then the id's entry
        // name. contentEquals compares only the characters, so styled text still matches.
        if (view instanceof TextView && what.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ImageButton && what.equals(drawableName((ImageView) view))) return true;
        if (view.getContentDescription() != null && what.contentEquals(view.getContentDescription())) return true;
        if (view instanceof EditText && view.getId() == View.NO_ID && what.equals("EditText")) return true;
        return view.getId() > 0 && what.equals(idName(view));
    }

    private static String idName(View view) {
        try {
            // getResourceEntryName throws for ids that are not in the resources, such as generated
            // ones. The null returned then matches nothing.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private static List<AdapterView<?>> lists(View view, List<AdapterView<?>> found) {
        // isShown also checks every ancestor, so lists inside hidden parents are left out. Lists
        // are collected without descending into them.
        if (view instanceof AdapterView && view.isShown()) found.add((AdapterView<?>) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lists(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** The texts a user sees in a view: labels, fields, buttons, list rows and the wheel. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText e = (EditText) view;
            // An EditText is written as [id: text], with '_' when it has no id and its hint in
            // parentheses while it is empty. A Button is written as (text), an ImageButton as
            // (description drawable), an app image as <image name> or <image WxH>, and each list
            // row as a line starting with '- '.
            out.add("[" + (e.getId() > 0 ? idName(e) : "_") + ": " + (e.getText().length() > 0 || e.getHint() == null ? e.getText() : "(" + e.getHint() + ")") + "]");
        } else if (view instanceof Button) {
            out.add("(" + ((Button) view).getText() + ")");
        } else if (view instanceof TextView) {
            if (((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageButton) {
            String image = drawableName((ImageButton) view);
            out.add("(" + (view.getContentDescription() != null ? view.getContentDescription() + (image != null ? " " : "") : "")
                    + (image != null ? image : "") + ")");
        } else if (view instanceof ImageView && view.getId() >>> 24 == 0x7f && ((ImageView) view).getDrawable() != null) {
            Drawable d = ((ImageView) view).getDrawable();
            int res = shadowOf(d).getCreatedFromResId();
            out.add("<image " + (res > 0 ? view.getResources().getResourceEntryName(res)
                    : d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight()) + ">");
        } else if (view instanceof WebView) {
            out.add("<page> " + page((WebView) view));
        } else if (view instanceof WheelView) {
            out.add("wheel: " + ((WheelView) view).getCurrentItem());
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.add("- " + String.join(" ", texts(adapter.getView(i, null, (ViewGroup) view))));
            }
        }
        // Children are walked in every group except lists, whose rows come from the adapter above,
        // and the wheel, which is printed as its current item index.
        if (view instanceof ViewGroup && !(view instanceof AdapterView) && !(view instanceof WheelView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The text of what a WebView shows: loaded data, or a page from the assets. */
    public static String page(WebView web) {
        ShadowWebView shadow = shadowOf(web);
        // Takes loadData first, then loadDataWithBaseURL, then the last loaded URL; an asset URL
        // is replaced by the file's content.
        String html = shadow.getLastLoadData() != null ? shadow.getLastLoadData().data
                : shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data : shadow.getLastLoadedUrl();
        String assets = "file:///android_asset/";
        if (html != null && html.startsWith(assets)) {
            try (InputStream in = web.getContext().getAssets().open(html.substring(assets.length()))) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // A missing asset is printed with a (missing) mark instead of breaking the print.
                html = "(missing) " + html;
            }
        }
        // The head is dropped, tags become spaces and runs of whitespace collapse to one space.
        // For example, '<p>Hi</p>' followed by a newline and '<b>you</b>' becomes 'Hi you'.
        return html == null ? "" : html.replaceAll("(?s)<head>.*</head>|<[^>]+>", " ").replaceAll("\\s+", " ").trim();
    }

    public Dialog dialog() {
        // Only the latest dialog counts, and only while it is showing, so a dismissed dialog reads
        // as no dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public void print() {
        if (top() == null) {
            System.out.println("=== (the app is closed)");
            return;
        }
        // The newest stack entry, not top(), decides whether the tab line and Main.badge are
        // printed.
        Activity main = stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        StringBuilder s = new StringBuilder("=== ").append(top().getClass().getSimpleName()).append('\n');
        if (main instanceof Main) {
            s.append("tabs:");
            // With tab 1 current the line reads 'tabs: A [B] C', where A, B and C stand for the
            // three labels.
            for (int n = 0; n < 3; n++) s.append(n == currentTab() ? " [" : " ").append(tabLabel(n)).append(n == currentTab() ? "]" : "");
            s.append("   badge on ").append(tabLabel(1)).append(": ")
                    .append(Main.badge.getVisibility() == View.VISIBLE ? Main.badge.getText() : "(none)").append('\n');
        }
        for (String line : texts(top().getWindow().getDecorView())) s.append("  ").append(line).append('\n');
        Dialog d = dialog();
        if (d instanceof ProgressDialog) s.append("  {progress} ").append('\n');
        else if (d != null) s.append("  {dialog} ").append(String.join(" | ", texts(d.getWindow().getDecorView()))).append('\n');
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) s.append("  {toast} ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        lastToast = toast;
        for (Intent i : external) {
            // A chooser carries the shared intent in EXTRA_INTENT, whose EXTRA_TEXT is printed.
            // Other intents print their data Uri, or else their extras.
            Intent shared = i.getParcelableExtra(Intent.EXTRA_INTENT);
            s.append("  {other app} ").append(i.getAction()).append(' ')
                    .append(shared != null ? shared.getStringExtra(Intent.EXTRA_TEXT) : i.getData() != null ? i.getData() : i.getExtras()).append('\n');
        }
        System.out.print(s);
    }
}
