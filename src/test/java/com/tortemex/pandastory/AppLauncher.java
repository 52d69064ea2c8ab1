/*
 * Runs a real app start under Robolectric with native rendering on a fixed 360x640dp xhdpi screen.
 * The test moves the host clock forward instead of sleeping, so the splash hands over in simulated
 * time. It then polls the running audio service until its playlist has a current audio. The helper
 * renders the window's decor view into a bitmap and saves it as a PNG.
 */
package com.tortemex.pandastory;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tortemex.pandastory.activity.PlayerActivity;
import com.tortemex.pandastory.mediaplayer.AudioPlayService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: launches the launcher activity, lets the splash open the player, waits
 * until the player holds category 1, and writes a screenshot of each screen to target/screens/.
 * Run with: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void launch() throws Exception {
        Activity splash = host.launch();
        screenshot(splash, "1-welcome");
        // Half a second of clock time lets the splash open the player; the assertion below fails
        // if it has not.
        host.advance(500);
        final PlayerActivity player = host.activity(PlayerActivity.class);
        assertNotNull("the splash opened the player", player);
        host.waitFor("category 1 in the player", () -> {
            AudioPlayService service = host.running(AudioPlayService.class);
            // Both checks are needed: the service can exist before its player, and the player
            // before its playlist has a current audio.
            return service.getPlayer() != null && service.getPlayer().getPlayList().getPlayAudio() != null;
        });
        host.advance(100);
        screenshot(player, "2-player");
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Math.max(1, …) keeps the bitmap at least 1x1, since createBitmap rejects a zero width or
        // height from a view that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens when it is missing; an existing directory is left as is.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
