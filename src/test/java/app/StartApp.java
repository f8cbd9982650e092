package app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric, its Android host here: the launcher activity of the manifest
 * opens, the texts of its screen are printed and a screenshot goes to {@code target/screenshot.png}.
 * Run it with {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The launcher entry of the manifest, as the home screen starts it.
        final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // getLaunchIntentForPackage() returns null when the manifest declares no launcher
        // activity, and the test then fails here.
        final Class<? extends Activity> activityClass = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views are attached and laid out before they are read.
        final Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // Runs work that start-up posted to the main looper, so texts it sets are seen in the
        // print and in the screenshot.
        ShadowLooper.idleMainLooper();

        System.out.println("Started: " + activityClass.getName());
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null)
            System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        final View root = activity.getWindow().getDecorView();
        printTexts(root);

        // The size comes from the layout done in setup(); a zero width or height makes
        // createBitmap() throw.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File file = new File("target", "screenshot.png");
        // Returns false when the folder already exists, which is harmless here.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }// start()

    /**
     * Prints the texts of the visible text views under {@code view}, and the items of a toolbar's
     * menu.
     */
    private static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree, toolbar menu included.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("Text: " + ((TextView) view).getText());
        // A Toolbar is also a ViewGroup, so its title views are printed by this recursion before
        // its menu items.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        // The toolbar's overflow menu holds the ways to the other screens.
        if (view instanceof Toolbar)
            for (int i = 0; i < ((Toolbar) view).getMenu().size(); i++)
                System.out.println("Menu: " + ((Toolbar) view).getMenu().getItem(i).getTitle());
    }// printTexts()

}// StartApp
