/*
 * Turns replies from AbConfigClient into stored preferences and a yes/no callback, and does
 * nothing over the network when Util reports no connection. syncConfig saves the validation and
 * device-info settings from fetchRawConfig's data. When the locally stored status differs from the
 * server's m_status, it re-sends the local one through uploadStatus. checkEuropeanUnionUser
 * answers false on every failure path.
 */
package com.up.ads.abconfig;

import android.content.Context;

import com.up.ads.UPAdsSdk;
import com.up.ads.tool.LogHelper;
import com.up.ads.base.util.EventTracker;
import com.up.ads.base.util.PrefsHelper;
import com.up.ads.core.config.ConfigKeys;
import com.up.ads.strings.AdKeys;
import com.up.ads.abconfig.callback.Callback;
import com.up.channel.Util;

import org.json.JSONObject;

public class ConfigSyncHelper {
    public static void syncConfig(final Context context) {
        if (Util.isNetworkAvailable(context)) {
            // Fetch failures are ignored, so the stored preferences keep their previous values.
            AbConfigClient.fetchRawConfig(new Callback<String>() {
                @Override
                public void onSuccess(String responseBody) {
                    handleResponse(responseBody);
                }
                @Override
                public void onFailed(Exception exception) {
                }
                public void handleResponse(String responseBody) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);

                         // Fields are read with the throwing getters, so a missing field stops
                         // processing at that point while earlier writes stay. For example, a
                         // reply without device_info still stores KEY_AB_VALIDATED.
                         int needValidated = jsonObject.getInt("need_validated");
                         PrefsHelper.putBoolean(context, ConfigKeys.KEY_AB_VALIDATED, needValidated == 1);

                        int deviceInfo = jsonObject.getInt("device_info");
                        boolean isDeviceInfo = deviceInfo == 1;
                        if (!isDeviceInfo) {
                            // When device info is off, EventTracker is reset before the flag is
                            // stored.
                            EventTracker.reset();
                        }
                        PrefsHelper.putBoolean(context, ConfigKeys.KEY_DEVICE_INFO, isDeviceInfo);

                        String deviceInfoString = jsonObject.getString(AdKeys.DEVICE_INFO_KEY);
                        PrefsHelper.putString(context, ConfigKeys.KEY_STRING, deviceInfoString);

                        int status = jsonObject.getInt("m_status");
                        int curStatus = PrefsHelper.getInt(context, ConfigKeys.KEY_STATUS);
                        // A local status of 0 is never re-sent. For example, local 2 with server 1
                        // re-sends 2, while local 0, or local equal to server, sends nothing.
                        if ((curStatus != status) && (curStatus != 0)) {//需要重新上报
                            uploadStatus(context, curStatus);
                        }
                    } catch (Throwable e) {
                    }
                }

            });
        }
    }

    public static void uploadStatus(Context context, int status) {
        // Status 0 is never reported, which matches the check in syncConfig.
        if (Util.isNetworkAvailable(context) && (status != 0)) {
            AbConfigClient.reportStatus(status);
        }
    }

    public static void checkEuropeanUnionUser(final Context context, final UPAdsSdk.UPEuropeanUnionUserCheckCallBack callback) {
        if (Util.isNetworkAvailable(context)) {
            AbConfigClient.checkGdprIp(new Callback<String>() {
                @Override
                public void onSuccess(String responseBody) {
                    handleResponse(responseBody);
                }
                @Override
                public void onFailed(Exception exception) {
                    if (callback != null) {
                        callback.isEuropeanUnionUser(false);
                    }
                }
                public void handleResponse(String responseBody) {
                    try {
                        LogHelper.i("==> xxx, checkIsEuropeanUnionUser:" + responseBody);

                        JSONObject jsonObject = new JSONObject(responseBody);
                        // Only is_eu equal to 1 counts as true. Any other value, a missing field
                        // or an unparsable body gives false.
                        int isEu = jsonObject.getInt("is_eu");
                        if (callback != null) {
                            callback.isEuropeanUnionUser(isEu == 1);
                        }
                    } catch (Throwable e) {
                        if (callback != null) {
                            callback.isEuropeanUnionUser(false);
                        }
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.isEuropeanUnionUser(false);
            }
        }
    }

}
