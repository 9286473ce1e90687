/*
 * Builds the privacy notice screen in code: a white vertical layout holding a fixed notice, the
 * privacy policy and terms texts from DownloadConfig, and Accept and Decline buttons. The user's
 * choice goes to the static callback that setCallback stores. With no callback stored, a tap only
 * closes the screen.
 */
package com.up.ads.wrapper.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.up.ads.UPAdsSdk;
import com.up.ads.config.download.DownloadConfig;

/**
 * 隐私声明页：声明、隐私政策与用户条款链接，以及接受与拒绝按钮。
 */
public class UPAccessPrivacyInfoNotifyActivity extends Activity {
    /**
     * Because this is static, every instance shares it, and it keeps the last callback set until
     * it is replaced.
     */
    private static UPAdsSdk.UPAccessPrivacyInfoStatusCallBack sCallback;

    public static void setCallback(UPAdsSdk.UPAccessPrivacyInfoStatusCallBack callback) {
        sCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The padding is in pixels, so the margin's on-screen size depends on the device's
        // density.
        layout.setPadding(48, 48, 48, 48);
        layout.setBackgroundColor(Color.WHITE);

        addText(layout, "We and our ad partners use device information to show you ads. "
                + "Please read our privacy policy and terms, then accept or decline.");
        // Both texts get web-URL autolinking in addText, so any link inside them can be tapped.
        addText(layout, DownloadConfig.getInstance().getPrivacyPolicy());
        addText(layout, DownloadConfig.getInstance().getPrivacyTerms());

        addButton(layout, "Accept", Color.rgb(0x2E, 0x7D, 0x32), true);
        addButton(layout, "Decline", Color.rgb(0xC6, 0x28, 0x28), false);
        setContentView(layout);
    }

    private void addButton(LinearLayout layout, String text, int color, final boolean accept) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(color);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept reports onAccessPrivacyInfoAccepted and Decline reports
                // onAccessPrivacyInfoDefined; finish runs in both cases.
                if (sCallback != null && accept) {
                    sCallback.onAccessPrivacyInfoAccepted();
                } else if (sCallback != null) {
                    sCallback.onAccessPrivacyInfoDefined();
                }
                finish();
            }
        });
        layout.addView(button);
    }

    private void addText(LinearLayout layout, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setAutoLinkMask(Linkify.WEB_URLS);
        layout.addView(view);
    }
}
