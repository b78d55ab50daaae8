package com.solbenix.savingstrackermobile_v1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.solbenix.drivestub.DriveServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Drives the app as a user does: start from the launcher, tap, type and read what is shown. */
public class Ui {

    /** The controller of the activity that launch started, to recreate it as a rotation does. */
    public static ActivityController<? extends Activity> controller;

    /** Starts the Drive replacement server, then the manifest's launcher activity; waits past the splash. */
    public static MainActivity launch() throws Exception {
        // FileProvider keeps the folders it read in a static cache, but each test has folders of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        int port = DriveServer.start(0, Files.createTempDirectory("drive").toFile());
        System.setProperty("drive.rootUrl", "http://127.0.0.1:" + port + "/");
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        settle(Duration.ofMillis(600));
        return (MainActivity) controller.get();
    }

    /** Lets the main looper's delayed work and the app's worker threads run. */
    public static void settle(Duration delay) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(delay);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void settle() throws InterruptedException {
        settle(Duration.ofMillis(300));
    }

    /** Lets background work run until the condition holds (or about 20 s pass). */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) settle();
        return condition.getAsBoolean();
    }

    /** The activity's window and every dialog window that is showing, newest last. */
    public static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    public static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** All texts shown, in every window. */
    public static String shown(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View root : roots(activity)) texts(root, out);
        return out.toString();
    }

    /** The view with this id in the newest window that holds one. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity activity, int id) {
        List<View> roots = roots(activity);
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null) return (T) v;
        }
        throw new AssertionError("no view " + activity.getResources().getResourceName(id) + " shown");
    }

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the shown view whose text is this, in the newest window that has one. */
    public static void tap(Activity activity, String text) throws InterruptedException {
        List<View> roots = roots(activity);
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = withText(roots.get(i), text);
            if (v != null) {
                tap(v);
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" shown in:\n" + shown(activity));
    }

    /** Taps the row (nearest clickable view) holding the shown text, in the newest window that has one. */
    public static void tapRow(Activity activity, String text) throws InterruptedException {
        List<View> roots = roots(activity);
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = withText(roots.get(i), text);
            if (v != null) {
                while (!v.isClickable()) v = (View) v.getParent();
                tap(v);
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" shown in:\n" + shown(activity));
    }

    public static void tap(Activity activity, int id) throws InterruptedException {
        tap(view(activity, id));
    }

    public static void tap(View view) throws InterruptedException {
        // A check box or radio button toggles on a tap even when no click listener answers.
        if (!view.performClick() && !(view instanceof Checkable)) throw new AssertionError("nothing happens on tapping " + view);
        settle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    public static void back(Activity activity) throws InterruptedException {
        activity.onBackPressed();
        settle();
    }
}
