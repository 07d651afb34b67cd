package com.solvelin.resources;

import static org.junit.Assert.assertEquals;

import com.solvelin.wpcasa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdResTest {

    /** The login library finds its views by these literal ids; aapt must give the same ones. */
    @Test
    public void pinnedIdsMatchTheResourceTable() {
        assertEquals(R.id.LoginBtn, IdRes.LoginBtn);
        assertEquals(R.id.LoginWebview, IdRes.LoginWebview);
        assertEquals(R.color.black, ColorRes.black);
        // The entry-name check ties the pinned number to the LoginBtn entry itself, not only to an
        // equal integer.
        assertEquals("LoginBtn", RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(IdRes.LoginBtn));
    }
}
