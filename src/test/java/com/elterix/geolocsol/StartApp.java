/*
 * Opens LoginActivity under Robolectric with native graphics, checks that its four inputs are
 * shown and the button reads Connexion, then draws the window into a bitmap and writes it as a
 * PNG.
 */
package com.elterix.geolocsol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.elterix.geolocsol.ui.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the launcher activity against the server stand-in and saves a picture of
 * the login screen to target/screens/login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void showsTheLoginScreen() throws Exception {
        // Starts or resets the local server on port 8089 before the activity is built.
        TestSupport.server();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText login = activity.findViewById(R.id.txtLogin);
        EditText password = activity.findViewById(R.id.txtPassword);
        CheckBox remember = activity.findViewById(R.id.chkRemember);
        Button button = activity.findViewById(R.id.login);
        // isShown is false if the view or any ancestor is hidden.
        for (View view : new View[]{login, password, remember, button}) {
            assertTrue(view.isShown());
        }
        assertEquals("Connexion", button.getText().toString());

        View screen = activity.getWindow().getDecorView();
        // setup() has already laid the window out, so the decor view has a size; createBitmap
        // throws on a width or height of zero.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The screens.dir system property picks the folder, with target/screens as the default.
        File file = new File(System.getProperty("screens.dir", "target/screens"), "login.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }
}
