/*
 * Plays a two-second bounce-in on an icon, then opens DrugsList and closes this screen, while a
 * billing client reads owned in-app purchases in the background. Purchase results are stored as
 * the "done" boolean in the private "settings" preferences, and purchased items not yet
 * acknowledged are acknowledged. The owned-purchases query is posted 300 ms after onCreate, well
 * before the 2000 ms animation ends. The billing client field is shared by every billing method.
 */
package com.dramerex.InfusionsPro;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import android.support.v7.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.List;

public class Unlocked_celebration extends AppCompatActivity {

  private BillingClient billingClient;

  ImageView celebIcon;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_unlocked_celebration);
    celebIcon = findViewById(R.id.celeb_icon);

    YoYo
      .with(Techniques.BounceInUp)
      .duration(2000)
      .onEnd(
        animator -> {
          // Navigation depends only on the animation ending, not on any billing result.
          openDrugsList(animator);
        }
      )
      .playOn(celebIcon);

    billingClient =
      BillingClient
        .newBuilder(getApplicationContext())
        .setListener((billingResult, purchases) -> {
          // Purchase updates only set the flag to true and do not acknowledge anything.
          handlePurchaseUpdate(billingResult, purchases);
        })
        .enablePendingPurchases()
        .build();
    // The connection completes asynchronously, and the delayed query below does not wait for the
    // setup callback.
    startBillingConnection();
    // Give the billing connection a moment before querying owned purchases
    new Handler()
      .postDelayed(
        () -> {
          queryInAppPurchases();
        },
        300
      );
  }

  private void openDrugsList(Animator animator) {
    // Finishing removes this screen from the back stack, so Back from DrugsList does not replay
    // the celebration.
    startActivity(new Intent(Unlocked_celebration.this, DrugsList.class));
    finish();
  }

  private void handlePurchaseUpdate(
    BillingResult billingResult,
    List<Purchase> purchases
  ) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      if (purchases != null) {
        for (Purchase purchase : purchases) {
          if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Mode 0 is the same value as Context.MODE_PRIVATE, so this writes the same
            // preferences file as handleInAppPurchases.
            SharedPreferences preferences = getSharedPreferences("settings", 0);
            preferences.edit().putBoolean("done", true).apply();
          }
        }
      }
    }
  }

  private void queryInAppPurchases() {
    billingClient.queryPurchasesAsync(
      BillingClient.SkuType.INAPP,
      (billingResult, purchases) -> {
        handleInAppPurchases(billingResult, purchases);
      }
    );
  }

  private void handleInAppPurchases(
    BillingResult billingResult,
    List<Purchase> purchases
  ) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      // Each purchase overwrites "done", so the last purchase decides it, e.g. [PURCHASED,
      // PENDING] ends as false. An empty list writes nothing and keeps the earlier value.
      for (Purchase purchase : purchases) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
          SharedPreferences preferences =
            getSharedPreferences("settings", Context.MODE_PRIVATE);
          preferences.edit().putBoolean("done", true).apply();
          acknowledgePurchase(purchase);
        } else {
          SharedPreferences preferences =
            getSharedPreferences("settings", Context.MODE_PRIVATE);
          preferences.edit().putBoolean("done", false).apply();
        }
      }
    } else {
      // A non-OK query result starts a new connection and clears the flag.
      startBillingConnection();
      SharedPreferences preferences =
        getSharedPreferences("settings", Context.MODE_PRIVATE);
      preferences.edit().putBoolean("done", false).apply();
    }
  }

  void acknowledgePurchase(Purchase purchase) {
    // Purchases that are already acknowledged are skipped.
    if (!purchase.isAcknowledged()) {
      AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
        .newBuilder()
        .setPurchaseToken(purchase.getPurchaseToken())
        .build();

      billingClient.acknowledgePurchase(
        acknowledgePurchaseParams,
        result -> onAcknowledgeResult(result)
      );
    }
  }

  /**
   * The acknowledgement result is ignored, and nothing retries on failure.
   */
  private static void onAcknowledgeResult(
    @SuppressLint("UnknownNullness") BillingResult billingResult
  ) {}

  void startBillingConnection() {
    billingClient.startConnection(
      new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(
          @SuppressLint("UnknownNullness") BillingResult billingResult
        ) {}

        // Reconnect whenever the billing service drops
        @Override
        public void onBillingServiceDisconnected() {
          // Each drop registers a fresh listener through this same method.
          startBillingConnection();
        }
      }
    );
  }
}
