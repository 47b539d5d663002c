/*
 * Checks how type strings are matched against the PlantType and DeviceType constants, where null
 * or empty text matches nothing.
 */
package org.linphone.videoentry;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlantAndDeviceTypeTest {

    @Test
    public void plantTypeIgnoresHyphensAndCase() {
        assertTrue(PlantType.PLXX2WIFI.matches("plxx2-wifi"));
        assertTrue(PlantType.PLXX2WIFI.matches("PLXX2WIFI"));
        assertTrue(PlantType.XTSX2WIFI.matches("Xtsx2-Wifi"));
        assertFalse(PlantType.PLXX2WIFI.matches("xtsx2-wifi"));
        // Hyphens are the only characters dropped before comparing, so a space still makes the
        // names differ.
        assertFalse(PlantType.PLXX2WIFI.matches("plxx2 wifi"));
        assertFalse(PlantType.PLXX2WIFI.matches(""));
        assertFalse(PlantType.PLXX2WIFI.matches(null));
    }

    @Test
    public void deviceTypeTakesKitLocalAsKitAndIgnoresCase() {
        assertTrue(DeviceType.KIT.matches("kit-local"));
        assertTrue(DeviceType.KIT.matches("kit"));
        assertTrue(DeviceType.BUS.matches("Bus"));
        // Only the lower-case "kit-local" form counts as KIT, while the bare names match in any
        // case.
        assertFalse(DeviceType.KIT.matches("KIT-LOCAL"));
        assertFalse(DeviceType.BUS.matches("kit-local"));
        // The "-local" suffix is accepted for KIT alone, never for BUS.
        assertFalse(DeviceType.BUS.matches("bus-local"));
        assertFalse(DeviceType.BUS.matches(null));
    }
}
