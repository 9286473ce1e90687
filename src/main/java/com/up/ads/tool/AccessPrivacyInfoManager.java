/*
 * Reads the user's stored answer to the privacy notice and readies the base SDK for uploading it.
 * The answer is kept in preferences under PrivacyKeys.STATUS as an enum ordinal, so each check
 * compares that stored int with one constant's ordinal.
 */
package com.up.ads.tool;

import android.content.Context;

import com.up.ads.UpBaseSdk;
import com.up.ads.base.keys.PrivacyKeys;
import com.up.ads.base.util.PrefsHelper;

/**
 * The user's answer to the privacy statement, stored by ordinal.
 */
public class AccessPrivacyInfoManager {

    /**
     * The ordinals 0, 1 and 2 are what gets stored, so reordering these constants changes the
     * meaning of values already saved.
     */
    public enum UPAccessPrivacyInfoStatusEnum {
        UPAccessPrivacyInfoStatusUnkown,
        UPAccessPrivacyInfoStatusAccepted,
        UPAccessPrivacyInfoStatusDefined;

        /**
         * Turns a stored int back into a constant; any int outside 0 to 2, such as -1 or 3, gives
         * UPAccessPrivacyInfoStatusUnkown.
         */
        public static UPAccessPrivacyInfoStatusEnum valueOf(int ordinal) {
            for (UPAccessPrivacyInfoStatusEnum status : values()) {
                if (status.ordinal() == ordinal) {
                    return status;
                }
            }
            return UPAccessPrivacyInfoStatusUnkown;
        }
    }

    /**
     * Fills the request params that a status upload needs before the SDK is initialised.
     */
    public static void init(Context context) {
        UpBaseSdk.init(context.getApplicationContext(), UpBaseSdk.baseFlavorIsForeign());
    }

    public static boolean isPrivacyInfoAccepted(Context context) {
        return PrefsHelper.getInt(context, PrivacyKeys.STATUS) == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted.ordinal();
    }

    public static boolean isPrivacyInfoDefined(Context context) {
        return PrefsHelper.getInt(context, PrivacyKeys.STATUS) == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined.ordinal();
    }
}
