/*
 * Checks the COPPA setters and reads: setBirthday, setIsChild, isChild and getAge, and the COPPA
 * report event they trigger. It also covers calls refused before init, with COPPA off, or with an
 * invalid birthday.
 */
package com.up.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.up.ads.base.util.PrefsHelper;
import com.up.ads.config.core.AdConfigManager;
import com.up.ads.strings.AdKeys;

import org.junit.Test;

import java.util.Calendar;

/**
 * The COPPA birthday, child flag and age.
 */
public class CoppaTest extends SdkTestBase {

    /** Init against the given ad config, until a config is parsed. */
    private void init(String config) throws Exception {
        adConfig(config);
        UPAdsSdk.init(app, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        await(() -> AdConfigManager.getInstance().configParsed);
    }

    @Test
    public void birthdayStoresAgeAndChildAndReportsOnce() throws Exception {
        // The open_coppa value of 1 turns COPPA mode on.
        init("{\"open_coppa\":1}");
        // The birth year is eight years before the current year with month 1, which the assertions
        // below expect to read as a child aged 8.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 8;
        UPAdsSdk.setBirthday(year, 1);
        assertTrue(UPAdsSdk.isChild());
        assertEquals(8, UPAdsSdk.getAge());
        // Waits until the report is marked synced and a _COPPA event request has been sent.
        await(() -> PrefsHelper.getBoolean(app, AdKeys.COPPA_SYNCED) && !requests("__event=_COPPA").isEmpty());
        assertTrue(requests("__event=_COPPA").get(0).contains("year=" + year));
        assertTrue(requests("__event=_COPPA").get(0).contains("child=1"));

        UPAdsSdk.setIsChild(true);
        // Setting child again when it is already true sends no second event within 3.5 s.
        Thread.sleep(3500);
        assertEquals(1, requests("__event=_COPPA").size());

        // Changing the birthday to an adult one clears the child flag and sends a second event.
        UPAdsSdk.setBirthday(1984, 3);
        assertFalse(UPAdsSdk.isChild());
        assertTrue(UPAdsSdk.getAge() >= 40);
        await(() -> requests("__event=_COPPA").size() == 2);
    }

    @Test
    public void childRulesAndRefusals() throws Exception {
        // Before init, isChild reads true, and setBirthday stores nothing.
        assertTrue(UPAdsSdk.isChild());
        UPAdsSdk.setBirthday(2020, 1);
        assertFalse(PrefsHelper.hasKey(app, AdKeys.BIRTH_YEAR));

        // a config without the COPPA switch leaves COPPA mode off
        init("{}");
        UPAdsSdk.setIsChild(true);
        assertFalse(UPAdsSdk.isChild());

        // the next start fetches a config that turns it on
        resetAndStart();
        // A last config time of 0 forces a full fetch on the next start, which picks up the new
        // config.
        PrefsHelper.putLong(app, AdKeys.PREF_LAST_CONFIG_TIME, 0L);
        init("{\"open_coppa\":1}");
        await(UPAdsSdk::isChild);
        assertEquals(12, UPAdsSdk.getAge());

        // Year 1900, month 13 and next year are all refused, so no birth year is stored and the
        // child state stays as it was.
        UPAdsSdk.setBirthday(1900, 1);
        UPAdsSdk.setBirthday(2000, 13);
        UPAdsSdk.setBirthday(Calendar.getInstance().get(Calendar.YEAR) + 1, 1);
        assertFalse(PrefsHelper.hasKey(app, AdKeys.BIRTH_YEAR));
        assertTrue(UPAdsSdk.isChild());
    }
}
