/*
 * Round-trips new damages through a Bundle written to and read from a Parcel, the path saved
 * instance state takes. It checks that ids, the photo, the uuid and isLike matching survive.
 */
package be.valrania.mymove.sdk.service.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyzeeDamageTest {

    /** The damage check keeps its new damages, photo included, in the saved instance state. */
    @Test
    public void newDamagesSurviveTheSavedState() {
        // The first damage has a 4×3 bitmap and no uuid; the second has the uuid "u-1" and no
        // image.
        ArrayList<KeyzeeDamage> damages = new ArrayList<KeyzeeDamage>();
        damages.add(new KeyzeeDamage(2L, 3L, 4L, 1L, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        damages.add(new KeyzeeDamage("u-1", 1L, 1L, 44L, 2L, null));
        Bundle state = new Bundle();
        state.putParcelableArrayList("newDamages", damages);

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The parcel is rewound before readBundle. KeyzeeDamage's class loader lets the bundle
        // rebuild the damage parcelables.
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(KeyzeeDamage.class.getClassLoader());
        ArrayList<KeyzeeDamage> back = restored.getParcelableArrayList("newDamages");
        parcel.recycle();

        assertEquals(Long.valueOf(4), back.get(0).getPartId());
        assertEquals(3, back.get(0).getImage().getHeight());
        assertNull(back.get(0).getUuid());
        assertEquals("u-1", back.get(1).getUuid());
        assertNull(back.get(1).getVersion());
        // Only the damage whose last four values are 1, 1, 44 and 2 is like a new damage built
        // from those four; the one built from 2, 3, 4 and 1 is not.
        assertTrue(back.get(1).isLike(new KeyzeeDamage(1L, 1L, 44L, 2L)));
        assertFalse(back.get(0).isLike(new KeyzeeDamage(1L, 1L, 44L, 2L)));
    }
}
