/*
 * The app's start in its host: Robolectric creates Handy from its manifest and launches
 * LoginActivity (create, start, resume) against the API stand-in, types -Dlogin and -Dpassword
 * into the screen's own fields and taps its submit button when they are given, then prints the
 * screen's visible texts and saves its picture to target/screen.png. Plain `mvn test` leaves it
 * out; the README's start command runs it.
 */
package widgetapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldetra.handy.LoginActivity;
import com.jaldetra.handy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandyStart {

    @Test
    public void start() throws Exception {
        ApiStandIn.start();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        String login = System.getProperty("login", "");
        if (!login.isEmpty()) {
            ((TextView) activity.findViewById(R.id.login)).setText(login);
            ((TextView) activity.findViewById(R.id.password)).setText(System.getProperty("password", ""));
            activity.findViewById(R.id.submit).performClick();
            settle();
        }
        View screen = activity.getWindow().getDecorView();
        print(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets the screen's background work land: its replies come back through the main looper. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Every visible text, as the screen shows it (a password as its dots). */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getTransformationMethod() == null ? text.getText()
                    : text.getTransformationMethod().getTransformation(text.getText(), text);
            if (shown.length() > 0) System.out.println(shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
