/*
 * Builds a launch intent from system properties and can first hand a command to Starter. It then
 * starts App through a Robolectric activity controller and pumps the main looper until native has
 * seen an application state change or about five seconds pass. Last, it dumps NativeCore's
 * recorded calls and a recursive layout of the decor view.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.e1c.mobile.App;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: launches App under Robolectric with the launcher intent (or a deep
 * link, -Dlink=..., which Starter takes from a text VIEW intent; a command line, -Dcmd=..., goes
 * through Starter's command broadcast first), idles the main looper until the first content view
 * shows, then prints the calls that reached native and the view tree.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String link = System.getProperty("link", "");
        // A link replaces the launcher intent outright, so the activity sees only the VIEW action
        // with the link as text data.
        if (!link.isEmpty())
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(link), "text/plain");
        String cmd = System.getProperty("cmd", "");
        // The command goes through Starter before the activity is built, so whatever Starter
        // stores is in place when App starts.
        if (!cmd.isEmpty())
            new com.e1c.mobile.Starter().onReceive(org.robolectric.RuntimeEnvironment.getApplication(),
                    new Intent("com.e1c.mobile.START_CMD").putExtra("cmd", cmd));
        // This is set after both branches, so either intent targets App.
        intent.setClassName("com.e1c.mobile", App.class.getName());

        ActivityController<App> controller = Robolectric.buildActivity(App.class, intent).setup();
        Activity app = controller.get();
        // The loop runs at most 100 rounds of idle plus a 50 ms sleep, about 5 s. It ends early
        // once NativeCore has recorded an App.NativeApplicationStateChanged call. The sleep lets
        // work on other threads post back to the main looper.
        for (int i = 0; i < 100 && NativeCore.last("App.NativeApplicationStateChanged") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle runs tasks posted during the last round, even when the loop ended by
        // timeout.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("--- calls that reached native:");
        for (NativeCore.Call call : NativeCore.calls())
            System.out.println("  " + call);
        System.out.println("--- view tree:");
        print(app.getWindow().getDecorView(), "  ");
    }

    /**
     * Prints each view's class, its left,top offset within its parent and its size, then recurses
     * into ViewGroup children with two more spaces of indent.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getLeft() + "," + view.getTop()
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
