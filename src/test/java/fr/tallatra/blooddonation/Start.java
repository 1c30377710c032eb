/*
 * Shows the first screen without asserting anything. launch(true) opens MainActivity, then the
 * toolbar title and the text of every shown TextView go to standard output. The decor view is
 * drawn into a bitmap and written out as a PNG. Native graphics mode makes that drawing produce
 * real pixels.
 */
package fr.tallatra.blooddonation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in Robolectric, its host here (not a test): opens MainActivity as a user does,
 * prints what the screen shows and saves it to target/start.png.
 * Run: mvn -B -q test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        launch(true);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Toolbar: " + title());
        print(screen);
        // Sized from the decor view after launch; Bitmap.createBitmap throws if layout left either
        // size at 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
    }

    /**
     * Walks the tree depth first. isShown is false when the view or any ancestor is hidden, so
     * hidden subtrees print nothing.
     */
    private static void print(View v) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
