/*
 * Reports, for each supported ad network, whether its SDK is usable and which SDK version is
 * linked. Each readiness check combines one or more AdUtils.isEnabled results over AdKeys
 * constants. isAdNetworkReady maps an AdNetwork name to the matching check. getAdSdkVersion runs
 * that check before calling the network's own version API or reading a static field by reflection.
 * The result is "ver. " plus the value, or "N/A" when the network is not ready or no version was
 * read.
 */
package com.up.ads.sdkcheck;

import android.content.Context;
import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.amazon.device.ads.AdRegistration;
import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.unity3d.ads.UnityAds;
import com.up.ads.data.model.AdNetwork;
import com.up.ads.strings.AdKeys;
import com.up.ads.base.util.AdUtils;

import java.lang.reflect.Field;

import jp.maio.sdk.android.MaioAds;

public class AdSdkChecker {
	/**
	 * All four keys must be enabled. isAdmobNewReady and the ADMOB_R name reuse this check.
	 */
	public static boolean isAdmobReady() {
		boolean flag1 = AdUtils.isEnabled(AdKeys.ADMOB_FLAG_1);
		boolean flag2 = AdUtils.isEnabled(AdKeys.ADMOB_FLAG_2);
		boolean flag3 = AdUtils.isEnabled(AdKeys.ADMOB_FLAG_3);
		boolean flag4 = AdUtils.isEnabled(AdKeys.ADMOB_FLAG_4);
		return flag1 && flag2 && flag3 && flag4;
	}

	/**
	 * ADMOB_NEW needs its own key on top of all four AdMob keys. Short-circuiting skips those four
	 * when its own key is off.
	 */
	public static boolean isAdmobNewReady() {
		return AdUtils.isEnabled(AdKeys.ADMOB_NEW_FLAG) && isAdmobReady();
	}

	public static boolean areFacebookFlagsSet() {
		boolean flag1 = AdUtils.isEnabled(AdKeys.FACEBOOK_FLAG_1);
		boolean flag2 = AdUtils.isEnabled(AdKeys.FACEBOOK_FLAG_2);
		boolean flag3 = AdUtils.isEnabled(AdKeys.FACEBOOK_FLAG_3);
		boolean flag4 = AdUtils.isEnabled(AdKeys.FACEBOOK_FLAG_4);
		return flag1 && flag2 && flag3 && flag4;
	}

	/**
	 * FACEBOOK and FACEBOOK_R both use this check, which requires FACEBOOK_FLAG plus the four keys
	 * of areFacebookFlagsSet.
	 */
	public static boolean isFacebookReady() {
		return AdUtils.isEnabled(AdKeys.FACEBOOK_FLAG) && areFacebookFlagsSet();
	}

	/**
	 * Vungle readiness also needs the key behind isVungleExtraReady.
	 */
	public static boolean isVungleReady() {
		return AdUtils.isEnabled(AdKeys.VUNGLE_FLAG) && isVungleExtraReady();
	}

	public static boolean isAdcolonyReady() {
		return AdUtils.isEnabled(AdKeys.ADCOLONY_FLAG);
	}

	public static boolean isUnityReady() {
		return AdUtils.isEnabled(AdKeys.UNITY_FLAG);
	}

	public static boolean isAppLovinReady() {
		return AdUtils.isEnabled(AdKeys.APPLOVIN_FLAG);
	}

	/**
	 * Both keys must be enabled. PLAYABLEADS_INNER follows the same pattern with its own pair.
	 */
	public static boolean isPlayableAdsReady() {
		return AdUtils.isEnabled(AdKeys.PLAYABLEADS_FLAG_1) && AdUtils.isEnabled(AdKeys.PLAYABLEADS_FLAG_2);
	}

	public static boolean isPlayableAdsInnerReady() {
		return AdUtils.isEnabled(AdKeys.PLAYABLEADS_INNER_FLAG_1) && AdUtils.isEnabled(AdKeys.PLAYABLEADS_INNER_FLAG_2);
	}

	public static boolean isChartboostReady() {
		return AdUtils.isEnabled(AdKeys.CHARTBOOST_FLAG);
	}

	public static boolean isChartboostNReady() {
		return AdUtils.isEnabled(AdKeys.CHARTBOOST_N_FLAG);
	}

	public static boolean isIronSourceReady() {
		return AdUtils.isEnabled(AdKeys.IRONSOURCE_FLAG);
	}

	public static boolean isVkReady() {
		return AdUtils.isEnabled(AdKeys.VK_FLAG);
	}

	public static boolean isMaioReady() {
		return AdUtils.isEnabled(AdKeys.MAIO_FLAG);
	}

	public static boolean isNendReady() {
		return AdUtils.isEnabled(AdKeys.NEND_FLAG);
	}

	public static boolean isVungleExtraReady() {
		return AdUtils.isEnabled(AdKeys.VUNGLE_EXTRA_FLAG);
	}

	public static boolean isAmazonReady() {
		return AdUtils.isEnabled(AdKeys.AMAZON_FLAG);
	}

	/**
	 * Returns true only when netname equals a listed network name and that network's check passes;
	 * an unknown name, or a known one whose check fails, ends at false. The _R names for AdMob,
	 * Facebook and IronSource share the checks of their base networks. A null netname throws
	 * NullPointerException, since equals is called on it.
	 */
	public static boolean isAdNetworkReady(String netname) {
		if (netname.equals(AdNetwork.ADMOB.getName()) && isAdmobReady()) {
			return true;
		}

		if (netname.equals(AdNetwork.ADMOB_NEW.getName()) && isAdmobNewReady()) {
			return true;
		}

		if (netname.equals(AdNetwork.ADCOLONY.getName()) && isAdcolonyReady()) {
			return true;
		}
		
		if (netname.equals(AdNetwork.VUNGLE.getName()) && isVungleReady()) {
			return true;
		}

		if (netname.equals(AdNetwork.UNITY.getName()) && isUnityReady()) {
			return true;
		}

		if (netname.equals(AdNetwork.APPLOVIN.getName()) && isAppLovinReady()) {
			return true;
		}

		if (netname.equals(AdNetwork.CHARTBOOST.getName()) && isChartboostReady()) {
			return true;
		}
		
		if (netname.equals(AdNetwork.CHARTBOOST_N.getName()) && isChartboostNReady()) {
			return true;
		}

		if (netname.equals(AdNetwork.PLAYABLEADS.getName()) && isPlayableAdsReady()) {
			return true;
		}

		if (netname.equals(AdNetwork.FACEBOOK.getName()) && isFacebookReady()) {
			return true;
		}
		
		if (netname.equals(AdNetwork.IRONSOURCE.getName()) && isIronSourceReady()) {
			return true;
		}

		if (netname.equals(AdNetwork.VK.getName()) && isVkReady()) {
			return true;
		}

		if (netname.equals(AdNetwork.PLAYABLEADS_INNER.getName()) && isPlayableAdsInnerReady()) {
			return true;
		}

		if (netname.equals(AdNetwork.MAIO.getName()) && isMaioReady()) {
			return true;
		}

		if (netname.equals(AdNetwork.NEND.getName()) && isNendReady()) {
			return true;
		}

		if (netname.equals(AdNetwork.ADMOB_R.getName()) && isAdmobReady()) {
			return true;
		}
		
		if (netname.equals(AdNetwork.FACEBOOK_R.getName()) && isFacebookReady()) {
			return true;
		}

		if (netname.equals(AdNetwork.IRONSOURCE_R.getName()) && isIronSourceReady()) {
			return true;
		}

		if (netname.equals(AdNetwork.AMAZON.getName()) && isAmazonReady()) {
			return true;
		}

		return false;
	}

	public static String getAdSdkVersion(Context context, String netname) {
		String version = "N/A";
		// Only the name tests that match netname assign version. Any Throwable from an SDK call or
		// name test blanks it. For example, a ready network whose call returns "1.2" gives "ver.
		// 1.2", while NEND's empty string ends as "N/A".
		if (isAdNetworkReady(netname)) {
			try {
				if (netname.equals(AdNetwork.ADMOB.getName()) 
						||netname.equals(AdNetwork.ADMOB_NEW.getName()) 
						|| netname.equals(AdNetwork.ADMOB_R.getName())
						) {
					// AdMob and its two variant names all report the MobileAds version string.
					version = MobileAds.getVersionString();
				}
									
				if (netname.equals(AdNetwork.ADCOLONY.getName())) {
					version = AdColony.getSDKVersion();
				}

				if (netname.equals(AdNetwork.UNITY.getName())) {
					version = UnityAds.getVersion();
				}

				if (netname.equals(AdNetwork.VUNGLE.getName())) {
					version = readStaticField(AdKeys.VUNGLE_SDK_CLASS, AdKeys.VERSION_FIELD);
				}

				if (netname.equals(AdNetwork.APPLOVIN.getName())) {
					version = readStaticField(AdKeys.APPLOVIN_SDK_CLASS, AdKeys.APPLOVIN_VERSION_FIELD);
				}
				
				if (netname.equals(AdNetwork.CHARTBOOST.getName())) {
					version = Chartboost.getSDKVersion();
				}
				
				if (netname.equals(AdNetwork.CHARTBOOST_N.getName())) {
					version = HeliumSdk.getVersion();
				}

				if (netname.equals(AdNetwork.PLAYABLEADS.getName())) {
					version = readStaticField(AdKeys.PLAYABLEADS_SDK_CLASS, AdKeys.VERSION_FIELD);
				}

				// A "-bid" or "-nobid" suffix is chosen by whether AdUtils.isEnabled accepts the
				// bidding request class name. It is appended to whatever readStaticField returned,
				// including an empty string.
				if (netname.equals(AdNetwork.FACEBOOK.getName()) || netname.equals(AdNetwork.FACEBOOK_R.getName())) {
					String ver = readStaticField(AdKeys.FACEBOOK_SDK_CLASS, AdKeys.VERSION_FIELD);
					if (AdUtils.isEnabled("com.facebook.bidding.FBAdBidRequest")) {
						version = ver + "-bid";
					}else{
						version = ver + "-nobid";
					}
				}
				
				
				if (netname.equals(AdNetwork.IRONSOURCE.getName()) || netname.equals(AdNetwork.IRONSOURCE_R.getName())) {
					version = IronSourceUtils.getSDKVersion();
				}

				if (netname.equals(AdNetwork.VK.getName())) {
					version = readStaticField(AdKeys.VK_SDK_CLASS, "e");
				}

				if (netname.equals(AdNetwork.PLAYABLEADS_INNER.getName())) {
					version = readStaticField(AdKeys.PLAYABLEADS_SDK_CLASS, AdKeys.VERSION_FIELD);
				}

				if (netname.equals(AdNetwork.MAIO.getName())) {
					 version = MaioAds.getSdkVersion();
				}

				if (netname.equals(AdNetwork.NEND.getName())) {
					 version = "";
				}

				if (netname.equals(AdNetwork.APPLOVIN.getName())) {
					version = readStaticField(AdKeys.APPLOVIN_SDK_CLASS, AdKeys.APPLOVIN_VERSION_FIELD);
				}
				
				if (netname.equals(AdNetwork.AMAZON.getName())) {
					version = AdRegistration.getVersion();
				}
				
			} catch (Throwable e) {
				version = "";
			}
			// TextUtils.isEmpty treats null as empty, so a null return from an SDK also becomes
			// "N/A".
			if (TextUtils.isEmpty(version)) {
				version = "N/A";
			} else {
				version = "ver. " + version;
			}
		}

		return version;
	}

	/**
	 * Reads a static field through reflection. field.get ignores its argument for static fields,
	 * and setAccessible allows private fields to be read. A missing class or field, an access
	 * failure, or a null value (toString on null throws NullPointerException) all yield an empty
	 * string, which getAdSdkVersion turns into "N/A".
	 */
	private static String readStaticField(String clazzName, String fieldName) {
		try {
			Class<?> clazz = Class.forName(clazzName);
			Field field = clazz.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(clazz).toString();
		} catch (Throwable e) {
			return "";
		}
	}
}
