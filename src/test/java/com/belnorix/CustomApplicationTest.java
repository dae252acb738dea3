package com.belnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomApplicationTest {
    /** A1: the manifest's Application starts (MultiDex, security provider) and resources load. */
    @Test
    public void manifestApplicationStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CustomApplication);
        assertEquals("Belnorix", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        assertEquals(35, Build.VERSION.SDK_INT);
    }
}
