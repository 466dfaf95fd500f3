/*
 * Installs PayApp at version 20 and has a plain Robolectric activity call YHSiPay.startPay with
 * the order and user info from system properties. It then builds a PayApp activity from the intent
 * that call started for a result, and prints the result code and the payResultCode extra that
 * PayApp set.
 */
package com.pelronor.sipay.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.pelronor.yinhaipay.PayApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Start of YHSiPay.startPay: an activity starts the pay app stand-in's cashier with an order
 * (-DorderInfo=..., -DuserInfo=...) and prints the result it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPayExample {
    @Test
    public void startPay() {
        PayApp.install(RuntimeEnvironment.getApplication(), 20);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YHSiPay.startPay(activity, System.getProperty("orderInfo", "{\"orderNo\":\"A0001\",\"amount\":\"12.50\"}"),
                System.getProperty("userInfo", ""));

        // The intent and request code here are whatever startPay passed to startActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("started " + started.intent + " for request " + started.requestCode);
        ShadowActivity cashier = shadowOf(Robolectric.buildActivity(PayApp.class, started.intent).setup().get());
        // payResultCode falls back to 0 when the extra is absent.
        System.out.println("pay app answered resultCode=" + cashier.getResultCode()
                + " payResultCode=" + cashier.getResultIntent().getIntExtra("payResultCode", 0)
                + " (1 cancelled, 2 paid, 3 failed)");
    }
}
