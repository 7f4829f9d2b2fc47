/*
 * Checks the ToastDialog singleton. Each toast type shows its own background and icon, and a new
 * toast replaces the one on screen. Empty or null text shows nothing new. A toast closes after its
 * own number of seconds, and the newest toast's timer replaces the older one.
 */
package com.dormevan.crystal.server;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToastDialogTest {

    private final ToastDialog toast = ToastDialog.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Returns the only window view holding a toast root, or null when none is shown. Finding two
     * fails the test.
     */
    private View shown() {
        View found = null;
        for (View view : Device.windowViews()) {
            if (view.findViewById(R.id.root_view) != null) {
                assertNull("one toast at a time", found);
                found = view;
            }
        }
        return found;
    }

    private void assertShown(String hint, int background, int icon) {
        assertEquals(hint, Device.toastText());
        // The drawable resource the toast's background was created from is what tells one type
        // from another.
        assertEquals(background, shadowOf(shown().findViewById(R.id.root_view).getBackground()).getCreatedFromResId());
        ImageView image = shown().findViewById(R.id.imageview_icon);
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachTypeShowsItsLookAndReplacesTheToastShown() {
        toast.normal("n");
        assertShown("n", R.drawable.bg_toast_normal, R.drawable.ic_info);
        toast.success("s");
        assertShown("s", R.drawable.bg_toast_success, R.drawable.ic_success);
        toast.info("i");
        assertShown("i", R.drawable.bg_toast_info, R.drawable.ic_info);
        toast.error("e");
        assertShown("e", R.drawable.bg_toast_error, R.drawable.ic_error);
        // Neither the empty text nor the null text replaces the error toast already shown.
        toast.normal("");
        toast.error(null, 1);
        assertEquals("e", Device.toastText());
    }

    @Test
    public void toastClosesAfterItsSecondsAndANewToastTakesOverTheTimer() {
        // The first toast's 1 s timer would close it at 1000 ms. Because the second toast is still
        // shown at 1500 ms, the 2 s timer started with it took over, and by 2500 ms that toast is
        // gone.
        toast.info("first", 1);
        toast.success("second", 2);
        Device.run(Duration.ofMillis(1500));
        assertEquals("second", Device.toastText());
        Device.run(Duration.ofMillis(1000));
        assertNull(Device.toastText());
    }
}
