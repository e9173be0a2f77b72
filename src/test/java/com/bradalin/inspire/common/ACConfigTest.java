/*
 * Builds ACConfig from a hand-made meta-data Bundle. It checks how the mode and region select the
 * router address, and that empty meta-data is refused with a NullPointerException whose message
 * points to the manifest.
 */
package com.bradalin.inspire.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ACConfigTest {
    /**
     * Fills the four keys every config needs. Mode and region are added only when they are not
     * null, so the defaults can be tested.
     */
    private static ACConfig config(Integer mode, Integer region) {
        Bundle metaData = new Bundle();
        metaData.putString("major-domain", "example");
        metaData.putInt("developer-id", 42);
        metaData.putString("access-key", "ak");
        metaData.putString("secret-key", "sk");
        if (mode != null) metaData.putInt("mode", mode);
        if (region != null) metaData.putInt("region", region);
        return new ACConfig(metaData);
    }

    @Test
    public void routerAddrFollowsModeAndRegion() {
        // With no mode and no region, the sandbox router is chosen.
        assertEquals(ACConfig.SANDBOX_ROUTER_ADDR, config(null, null).getRouterAddr());
        // In dev mode the region has no effect.
        assertEquals(ACConfig.DEV_ROUTER_ADDR, config(ACConfig.DEV_MODE, ACConfig.REGIONAL_NORTH_AMERICA).getRouterAddr());
        // Production mode with no region falls back to the China address.
        assertEquals(ACConfig.ONLINE_ROUTER_ADDR_CHINA, config(ACConfig.PRODUCTION_MODE, null).getRouterAddr());
        assertEquals(ACConfig.ONLINE_ROUTER_ADDR_SOUTHEAST, config(ACConfig.PRODUCTION_MODE, ACConfig.REGIONAL_SOUTHEAST_ASIA).getRouterAddr());
        assertEquals(ACConfig.ONLINE_ROUTER_ADDR_EAST_CHINA, config(ACConfig.PRODUCTION_MODE, ACConfig.REGIONAL_EAST_CHINA).getRouterAddr());
        assertEquals(ACConfig.ONLINE_ROUTER_ADDR_NORTH_AMERICA, config(ACConfig.PRODUCTION_MODE, ACConfig.REGIONAL_NORTH_AMERICA).getRouterAddr());
        // A mode value of 7 with Central Europe still gives that region's online address.
        assertEquals(ACConfig.ONLINE_ROUTER_ADDR_CENTERAL_EUPOPE, config(7, ACConfig.REGIONAL_CENTRAL_EUROPE).getRouterAddr());
    }

    @Test
    public void missingMetaDataIsReported() {
        // An empty Bundle lacks every required key.
        NullPointerException e = assertThrows(NullPointerException.class, () -> new ACConfig(new Bundle()));
        assertEquals("please config meta-data on AndroidManifest.xml first", e.getMessage());
    }
}
