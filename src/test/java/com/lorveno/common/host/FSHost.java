package com.lorveno.common.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSMainActivity;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.views.FSBlertGridViewCell;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

/**
 * The host's part that Robolectric leaves to a run: it binds the billing stand-in where the Play Store
 * would, runs each service the app starts, launches each activity the app starts (and hands a finished
 * one's result back), and idles the main looper, until nothing is pending.
 */
public final class FSHost {

    /**
     * sStack and sRequests are parallel: sRequests[i] is the intent that started sStack[i]. Both
     * are added in launch() and removed in finishTop() together.
     */
    private static final ArrayList<ActivityController<? extends Activity>> sStack = new ArrayList<>();
    private static final ArrayList<Intent> sRequests = new ArrayList<>();
    private static final ArrayList<Intent> sOutside = new ArrayList<>();
    /** The AsyncTask pool: its tasks run on a background thread when settle() drains it. */
    private static PausedExecutorService sBackground;

    private FSHost() {
    }

    /** Starts the app as the launcher does and returns the activity on top once all is quiet. */
    public static Activity start() {
        // The lists are static and outlive a test. start() empties them so each run begins with no
        // activities.
        sStack.clear();
        sRequests.clear();
        sOutside.clear();
        // Tasks left from a previous run are dropped, so they never run against the new app.
        if (sBackground != null) sBackground.shutdownNow();
        sBackground = new PausedExecutorService();
        // From here on, AsyncTasks run only when settle() drains sBackground.
        ShadowPausedAsyncTask.overrideExecutor(sBackground);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a finger on the screen, as on a phone
        Application app = RuntimeEnvironment.getApplication();
        // Binding this intent yields UnpaidBillingService. Without it, the app's billing bind
        // would find no service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", UnpaidBillingService.class.getName()), new UnpaidBillingService());
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, FSMainActivity.class));
        return settle();
    }

    /**
     * A new start of the app's process: its activities go, the Application is created again (files and
     * preferences stay), then the launcher starts it as in start().
     */
    public static Activity restart() {
        // Only the top activity is resumed, so only it needs pausing. All are then destroyed from
        // the top down.
        if (!sStack.isEmpty()) sStack.get(sStack.size() - 1).pause().stop();
        for (int i = sStack.size() - 1; i >= 0; i--) sStack.get(i).destroy();
        // onCreate runs again on the same Application object. Files and preferences are untouched.
        RuntimeEnvironment.getApplication().onCreate();
        return start();
    }

    /** Runs services, activities and the main looper until nothing is pending; returns the top activity. */
    public static Activity settle() {
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        // The 500-round cap ends a loop that keeps scheduling work. settle() then returns the top
        // activity as it is, without failing.
        for (int round = 0; round < 500; round++) {
            // The looper is idled first so that posted messages run before services and new
            // activities are looked at.
            shadowOf(Looper.getMainLooper()).idle();
            // runAll() returns how many tasks ran. If any ran, they may have posted to the looper,
            // so the round starts over.
            if (sBackground != null && sBackground.runAll() > 0) continue;
            Intent service = host.getNextStartedService();
            if (service != null) {
                runService(service);
                continue;
            }
            Intent started = host.getNextStartedActivity();
            if (started != null) {
                launch(started);
                continue;
            }
            // When no activity is finishing, nothing is pending and the loop ends.
            if (!finishTop()) break;
        }
        return top();
    }

    public static Activity top() {
        // This is null when nothing was launched.
        return sStack.isEmpty() ? null : sStack.get(sStack.size() - 1).get();
    }

    /** The texts of the visible views of the top activity, in their order on the screen. */
    public static String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        if (top != null) collect(top.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Views that are not VISIBLE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out. Each text becomes a line "SimpleName: text".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    public static void assertShows(String... texts) {
        String screen = screen();
        for (String text : texts) assertTrue(text + " in\n" + screen, screen.contains(text));
    }

    public static String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** The bodies of the blerts in the grid of a blert list screen. */
    public static String gridBodies() {
        AbsListView grid = (AbsListView) top().findViewById(R.id.gridview);
        StringBuilder bodies = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each body is followed by "|", e.g. "a|b|". An empty grid gives "". A startsWith
            // check therefore matches a whole first body.
            bodies.append(((FSObject_Blert) grid.getAdapter().getItem(i)).getBody()).append('|');
        }
        return bodies.toString();
    }

    /** The blerts the rows of a profile's list show, counted by their visible grid cells. */
    public static int gridCells() {
        ListView list = (ListView) top().findViewById(android.R.id.list);
        int count = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row holds up to three cells. Hidden cells are not counted, and neither are rows
            // that are not laid out as children.
            for (int id : new int[] {R.id.grid_cell_1, R.id.grid_cell_2, R.id.grid_cell_3}) {
                View cell = list.getChildAt(i).findViewById(id);
                if (cell instanceof FSBlertGridViewCell && cell.getVisibility() == View.VISIBLE) count++;
            }
        }
        return count;
    }

    /** Recreates the top activity from its saved state, as a rotation does. */
    public static Activity recreateTop() {
        sStack.get(sStack.size() - 1).recreate();
        return settle();
    }

    /** Clicks the view with this id on the top activity and lets all settle. */
    public static Activity click(int id) {
        top().findViewById(id).performClick();
        return settle();
    }

    public static Activity menu(int id) {
        shadowOf(top()).clickMenuItem(id);
        return settle();
    }

    /** Taps a row of the first list shown on the top activity, as a finger on it would. */
    public static Activity tapRow(int position) {
        ListView list = findList(top().getWindow().getDecorView());
        // getView with a null convertView builds a new row view for the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        return settle();
    }

    public static ListView findList(View view) {
        // isShown() also checks the ancestors, so a list inside a hidden parent is passed over.
        // The first match in depth-first order wins.
        if (view instanceof ListView && view.isShown()) return (ListView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** From the main screen: the "Recent" channel, then the blert's cell; returns the top activity (its detail). */
    public static Activity openBlertFromRecent(int blertId) {
        FSMainActivity main = (FSMainActivity) top();
        main.onNavigationItemSelected(1, 1);
        settle();
        AbsListView grid = (AbsListView) main.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((FSObject_Blert) grid.getAdapter().getItem(i)).getId() == blertId) {
                // No view and id 0 are passed, only the position.
                grid.performItemClick(null, i, 0);
                return settle();
            }
        }
        throw new AssertionError("blert " + blertId + " not in the list");
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) {
        // Intents with no component are only dropped, never run.
        if (intent.getComponent() == null) return; // another app's service, e.g. the billing bind
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // onHandleIntent runs synchronously on this thread, then the service is destroyed.
            Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        // If nothing resolves, or another package does, the intent is recorded here and nothing is
        // launched.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            sOutside.add(intent); // for another app (the browser, the mail app...): the host only receives it
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> below = sStack.isEmpty() ? null : sStack.get(sStack.size() - 1);
        // The order follows a real start: the one below pauses, the new one is created through to
        // resumed, then the one below stops.
        if (below != null) below.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        if (below != null) below.stop();
        sStack.add(controller);
        // The starting intent is kept, to be handed back as the request when this activity
        // finishes.
        sRequests.add(intent);
    }

    /** Pops a finishing activity, hands its result to the one below and brings that one back. */
    private static boolean finishTop() {
        // Any activity in the stack, not only the top, may finish. One is popped per call.
        for (int i = sStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = sStack.get(i);
            if (!controller.get().isFinishing()) continue;
            boolean onTop = i == sStack.size() - 1;
            sStack.remove(i);
            Intent request = sRequests.remove(i);
            if (onTop) controller.pause();
            controller.stop().destroy();
            if (onTop && !sStack.isEmpty()) {
                ActivityController<? extends Activity> below = sStack.get(sStack.size() - 1);
                ShadowActivity finished = shadowOf(controller.get());
                try {
                    // receiveResult throws when the activity was not started for a result. That
                    // case is ignored.
                    shadowOf(below.get()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a result wanted
                }
                // The activity below comes back through restart and resume, as after a return.
                below.restart().resume();
            }
            return true;
        }
        return false;
    }

    /**
     * Waits for the next whole second: the server dates a change in whole seconds and the app its own
     * marks (a view, a cred) to the millisecond, so a change sent in the second of such a mark would
     * look older than it, which no user is quick enough to do.
     */
    public static void nextSecond() throws InterruptedException {
        // For example, at ...12.300 s this sleeps 700 ms. On an exact second it sleeps a full 1000
        // ms, never 0.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
    }

    /** The intents the app sent to other apps (browser, mail, SMS...), which the host received. */
    public static ArrayList<Intent> outsideIntents() {
        // This is the live list, emptied by the next start().
        return sOutside;
    }
}
