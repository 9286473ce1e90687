/*
 * Tests the EU check, the privacy sync that init performs from the raw_config answer, the privacy
 * statement screen, and the status upload. The EU check and the screen report through callbacks;
 * isEu turns the first into a blocking value, and openScreen records the second in calls. Privacy
 * status is read and written through UPAdsSdk and kept in preferences, so each step of the screen
 * test depends on the status the step before stored.
 */
package com.up.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.up.ads.base.keys.DeviceKeys;
import com.up.ads.base.keys.PrivacyKeys;
import com.up.ads.base.util.EventTracker;
import com.up.ads.base.util.PrefsHelper;
import com.up.ads.core.config.ConfigKeys;
import com.up.ads.tool.AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum;
import com.up.ads.wrapper.activity.UPAccessPrivacyInfoNotifyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The EU check, the privacy sync and the privacy statement screen.
 */
public class PrivacyTest extends SdkTestBase {
    /**
     * Callback names in the order they fire; each test method gets a new instance, so it starts
     * empty.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * A one-element array carries the result out of the lambda; null means no answer yet, so a
     * real false can be told apart from waiting.
     */
    private Boolean isEu() throws Exception {
        Boolean[] result = new Boolean[1];
        UPAdsSdk.isEuropeanUnionUser(app, isEu -> result[0] = isEu);
        await(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void euCheckReadsIsEuAndIsFalseOnEveryFailure() throws Exception {
        answer("gdpr", "{\"code\":200,\"data\":{\"is_eu\":1}}");
        // Only is_eu 1 gives true; a 0, a missing field, a non-JSON body, a 500 and being offline
        // are each expected to give false.
        assertTrue(isEu());
        answer("gdpr", "{\"code\":200,\"data\":{\"is_eu\":0}}");
        assertEquals(false, isEu());
        answer("gdpr", "{\"code\":200,\"data\":{}}");
        assertEquals(false, isEu());
        answer("gdpr", "not json");
        assertEquals(false, isEu());
        // Deleting the answer file makes the server reply 500.
        new java.io.File(answers, "gdpr.json").delete();
        assertEquals(false, isEu());
        setOnline(false);
        answer("gdpr", "{\"code\":200,\"data\":{\"is_eu\":1}}");
        // The answer file says is_eu 1 here, yet offline the result is still expected to be false.
        assertEquals(false, isEu());
    }

    @Test
    public void syncAppliesRawConfigAndUploadsAStatusThatDiffers() throws Exception {
        // Expected effects: need_validated 1 sets KEY_AB_VALIDATED, device_info 0 stores false
        // under KEY_DEVICE_INFO, device_info_key is stored under KEY_STRING, and the advertising
        // id leaves the common parameters.
        answer("raw_config", "{\"code\":200,\"data\":{\"need_validated\":1,\"device_info\":0,"
                + "\"device_info_key\":\"model,os\",\"m_status\":1}}");
        // Seeded so that its removal can be observed at the end.
        EventTracker.commonParams.put(DeviceKeys.ADVERTISING_ID, "ad-id");
        // The status is stored as the enum's ordinal, here that of Defined.
        PrefsHelper.putInt(app, PrivacyKeys.STATUS, UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined.ordinal());
        UPAdsSdk.init(app, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        // The sync runs after init; the test expects a report_status request whose query carries
        // status=2.
        UPAdsSdk.initAccessPrivacyInfoStatus(app);
        await(() -> !requests("/report_status/").isEmpty());
        assertTrue(requests("/report_status/").get(0).contains("?status=2"));
        assertTrue(PrefsHelper.getBoolean(app, ConfigKeys.KEY_AB_VALIDATED));
        // The default of true makes this pass only if false was stored.
        assertEquals(false, PrefsHelper.getBoolean(app, ConfigKeys.KEY_DEVICE_INFO, true));
        assertEquals("model,os", PrefsHelper.getString(app, ConfigKeys.KEY_STRING));
        assertNull(EventTracker.commonParams.get(DeviceKeys.ADVERTISING_ID));
    }

    /**
     * Robolectric records started activities instead of launching them, so the intent is taken
     * from the shadow and driven through setup by hand; null means no screen was started.
     */
    private ActivityController<UPAccessPrivacyInfoNotifyActivity> openScreen() {
        UPAdsSdk.notifyAccessPrivacyInfoStatus(app, new UPAdsSdk.UPAccessPrivacyInfoStatusCallBack() {
            public void onAccessPrivacyInfoAccepted() {
                calls.add("accepted");
            }

            public void onAccessPrivacyInfoDefined() {
                calls.add("declined");
            }
        });
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(UPAccessPrivacyInfoNotifyActivity.class, intent).setup();
    }

    /**
     * Searches the direct children of the content view's first child and clicks those whose text
     * matches; every child there is cast to TextView.
     */
    private void click(ActivityController<UPAccessPrivacyInfoNotifyActivity> screen, String text) {
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (text.equals(((TextView) child).getText().toString())) {
                child.performClick();
            }
        }
    }

    @Test
    public void statementScreenStoresTheChoiceAndCallsBack() throws Exception {
        ActivityController<UPAccessPrivacyInfoNotifyActivity> screen = openScreen();
        click(screen, "Accept");
        assertTrue(screen.get().isFinishing());
        assertEquals(UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted, UPAdsSdk.getAccessPrivacyInfoStatus(app));
        // The status is already Accepted, so no screen is expected, yet the expected calls list
        // shows the callback firing again with accepted.
        assertNull(openScreen());

        // Resetting to Unknown makes the screen appear again.
        UPAdsSdk.updateAccessPrivacyInfoStatus(app, UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown);
        screen = openScreen();
        // An event queued before the decline; after waiting, the test expects it never reached the
        // server.
        EventTracker.getInstance().event("_QUEUED").send();
        click(screen, "Decline");
        assertEquals(UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined, UPAdsSdk.getAccessPrivacyInfoStatus(app));
        assertNull(openScreen());
        // Each click gives one callback and each later openScreen on a decided status gives
        // another, hence each name twice.
        assertEquals(List.of("accepted", "accepted", "declined", "declined"), calls);
        Thread.sleep(1500);
        assertTrue(requests("_QUEUED").isEmpty());
    }

    @Test
    public void changedStatusIsUploadedBeforeInit() throws Exception {
        // No init has run, yet the changed status is expected to be uploaded with status=1.
        UPAdsSdk.updateAccessPrivacyInfoStatus(app, UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
        await(() -> !requests("/report_status/").isEmpty());
        assertTrue(requests("/report_status/").get(0).contains("?status=1"));
    }
}
