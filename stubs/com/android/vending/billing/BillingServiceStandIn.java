package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's in-app billing service, which is not rebuilt here. It keeps owned
 * purchases in memory and signs them with its own RSA key pair. Its purchase screen answers
 * unpaid (RESPONSE_CODE 1) unless a test's own call sets paid.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub
{
	/** Cleared by a test to answer 3 (unavailable) for "subs". */
	public boolean subscriptions = true;
	/** Set only by a test's own call: the purchase screen then answers paid. */
	public boolean paid = false;

	private final Context context;
	private final KeyPair keys;
	/** token -> {type, sku, purchase data, signature} */
	private final Map<String, String[]> owned = new LinkedHashMap<>();
	/** {type, sku, developer payload, package} of the purchase screen last opened */
	private String[] open;
	private int orders;

	public BillingServiceStandIn(Context context)
	{
		this.context = context;
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keys = generator.generateKeyPair();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The Base64 X.509 public key, as the Play Console shows it to a developer. */
	public String publicKey()
	{
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return "subs".equals(type) && !subscriptions ? 3 : 0;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle answer = new Bundle();
		for (String[] purchase : owned.values())
		{
			if (purchase[1].equals(sku))
			{
				answer.putInt("RESPONSE_CODE", 7);
				return answer;
			}
		}
		open = new String[] { type, sku, developerPayload, packageName };
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		// continuationToken is ignored and every owned purchase comes in one answer, whereas the
		// Play service may page them and return a continuation token.
		ArrayList<String> skus = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (String[] purchase : owned.values())
		{
			if (purchase[0].equals(type))
			{
				skus.add(purchase[1]);
				data.add(purchase[2]);
				signatures.add(purchase[3]);
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	/** The purchase screen's answer for the purchase last opened; a paid one becomes owned. */
	public Intent purchaseResult()
	{
		Intent result = new Intent();
		if (!paid || open == null)
		{
			return result.putExtra("RESPONSE_CODE", 1);
		}
		orders++;
		String token = "token-" + orders;
		try
		{
			String data = new JSONObject()
				.put("orderId", "order-" + orders)
				.put("packageName", open[3])
				.put("productId", open[1])
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0)
				.put("developerPayload", open[2])
				.put("purchaseToken", token)
				.toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keys.getPrivate());
			signer.update(data.getBytes(StandardCharsets.UTF_8));
			String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
			owned.put(token, new String[] { open[0], open[1], data, signature });
			open = null;
			return result.putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
		}
		catch (JSONException | GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
