package heise;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import de.heise.ct.magazin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutInflationTest {
    @Test
    public void inflatesTheMainLayoutThroughTheAppR() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.app_Theme);
        View root = LayoutInflater.from(activity).inflate(R.layout.activity_main, null);
        assertNotNull(root.findViewById(R.id.main_navigation));
    }
}
