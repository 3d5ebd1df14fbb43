/*
 * Shows the gold membership subscription offers and runs their purchase through the billing
 * wrapper. On a fresh launch, onStart first asks for items the account already owns and sends each
 * one to the server through subscribeGold. If none are owned, or the query fails, it fetches the
 * product list from the web helper, and dataReceived builds one button per product plus an
 * optional trial button. Tapping a product launches the Play purchase screen. onActivityResult
 * parses the returned purchase and sends it to the server, and the controller's callback consumes
 * the item and closes the activity. The user, the products and the trial flag are saved, so a
 * recreated instance skips the owned-items check.
 */
package com.lorveno.common.activities;

import android.app.ActionBar;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.GoogleBillingApiV3;
import com.android.vending.billing.objects.GoogleBillingApiV3OwnedItem;
import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_PlayStoreProduct;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_PlayStoreProductArray;
import com.lorveno.common.utilities.FSUrlHandler;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FSGoldActivity extends FSBaseActivity implements FSWebAPIServiceHelper.WebServiceHelperCallback, FSAuthController.FSAuthControllerSubscribeGoldInterface {

	private FSObject_User 						mUser = null;
	private ArrayList<FSObject_PlayStoreProduct>  	mPlayProducts;
	/**
	 * True only when the activity is created without saved state; onStart uses it to decide
	 * whether unfinished purchases must be checked before products are shown.
	 */
	private boolean								mIsFirstLoad;
	private static final int GOLD_REQUEST_CODE = 1001;
	/**
	 * Lets the click listener find the product behind the pressed button; it is rebuilt every time
	 * populateItems runs.
	 */
	private HashMap<View, FSObject_PlayStoreProduct> mButtonMap;
	/**
	 * Comes from the status flag in the product response's metadata and decides whether the trial
	 * button heads the list.
	 */
	private boolean mShouldShowGoldTrialButton;

	/**
	 * Stores the user under the same "user" key that onCreate reads back, and returns the same
	 * intent so calls can be chained.
	 */
	public static Intent createGoldUpgradeIntent(Intent i, FSObject_User user) {
		i.putExtra("user", user); 
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gold);

		// The sport comes from a string resource, so each build flavour picks its own artwork and
		// bullet list.
		boolean isHunting = getResources().getString(R.string.sport).equals("hunting"); 

		if (isHunting) {
			ImageView mainImage = (ImageView)findViewById(R.id.img_screen_in_app_purchase);
			mainImage.setImageResource(R.drawable.badge_gold_hunting_big);

			LinearLayout bulletContainer = (LinearLayout)findViewById(R.id.bullets_container);
			// Removing from the highest index down keeps the remaining indices valid: children 4,
			// 3 and 0 of the original list go; removing index 0 first would shift the others one
			// place down.
			bulletContainer.removeViewAt(4);
			bulletContainer.removeViewAt(3);
			bulletContainer.removeViewAt(0);
		}


		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setTitle(getResources().getString(R.string.gold_membership));
		}
		
		
		// No saved state means a fresh launch, so the user is read from the intent and the
		// owned-items check will run in onStart.
		if (savedInstanceState == null) {
			
			if (getIntent().getExtras() != null) {
				mUser = (FSObject_User)getIntent().getExtras().getParcelable("user");
			}
			
			mShouldShowGoldTrialButton = false;
			
			mIsFirstLoad = true;
			
		}else {
			mUser = (FSObject_User)savedInstanceState.getParcelable("user");
			// This key must match the one written in onSaveInstanceState.
			mPlayProducts = savedInstanceState.
					getParcelableArrayList("itunesProducts");
			
			mShouldShowGoldTrialButton = savedInstanceState.getBoolean("shouldShowGoldTrialButton");
			
			mIsFirstLoad = false;
		}

		TextView txtUsername = (TextView)findViewById(R.id.txt_username);
		txtUsername.setText(mUser.getName());

	}


	@Override
	public void onStart() {
		super.onStart();

		// A recreated activity shows its saved products straight away, or fetches them if none
		// were saved.
		if (mIsFirstLoad) {
			queryForPreviouslyPurchasedProducts();
		}else {
			if (mPlayProducts == null) {
				fetchProducts();
			}else {
				populateItems();
			}
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putParcelable("user", mUser);
		savedInstanceState.putParcelableArrayList("itunesProducts", mPlayProducts);
		savedInstanceState.putBoolean("shouldShowGoldTrialButton", mShouldShowGoldTrialButton);
	}

	private void queryForPreviouslyPurchasedProducts() {
		// new Handler() binds to the looper of the calling thread, so the billing results are
		// delivered on that thread and can touch views and toasts.
		ResultReceiver queryPurchasesReceiver = new ResultReceiver(new Handler()) {

			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 0) {

					ArrayList<GoogleBillingApiV3OwnedItem> ownedItems = resultData.getParcelableArrayList("api_response");
					
					if (ownedItems != null) {
						// Each owned item is sent to the server again; the controller callback
						// then consumes it and finishes this activity.
						for (GoogleBillingApiV3OwnedItem ownedItem : ownedItems) {
							FSAuthController.getInstance().subscribeGold(
									ownedItem.getProductId(),
									ownedItem.getPurchaseToken(),
									ownedItem.getPurchaseTime(), 
									getActivityGoldDelegate());

							Toast toast = Toast.makeText(getActivity(), "A previous transaction did not complete.  Completing now...", Toast.LENGTH_SHORT);
							toast.show();
						}
					} 
					
					// The product list is only shown when nothing is owned; otherwise the
					// subscribe callback ends the screen.
					if (ownedItems == null || ownedItems.size() == 0) {
						if (mPlayProducts == null) {
							fetchProducts();
						}else {
							populateItems();
						}		
					}

				}else {
					Toast toast = Toast.makeText(getActivity(), "An unknown IAP error occurred.  Error 4", Toast.LENGTH_SHORT);
					toast.show();
					
					if (mPlayProducts == null) {
						fetchProducts();
					}else {
						populateItems();
					}	
				}
			}
		};

		// Two queries, one with true and one with false, report to the same receiver, so
		// onReceiveResult can run once for each.
		GoogleBillingApiV3.getInstance().queryPurchasedItems(queryPurchasesReceiver, true);
		GoogleBillingApiV3.getInstance().queryPurchasedItems(queryPurchasesReceiver, false);
	}

	private void fetchProducts() {
		// Asks for products of type "sub" with the id list {"gold"}; the answer comes back through
		// dataReceived because this activity is the callback.
		FSWebAPIServiceHelper.getInstance().getPlayStoreProducts(
				FSGoldActivity.this, 
				"sub", 
				new String[]{"gold"}, 
				false, 
				false);
	}

	private void populateItems() {
		if (mPlayProducts != null) {
			mButtonMap = new HashMap<View, FSObject_PlayStoreProduct>();
			LinearLayout productsContainer = (LinearLayout) findViewById(R.id.products_container);
			// Clearing first keeps buttons from piling up when onStart repopulates after the
			// activity is restarted.
			productsContainer.removeAllViews();

			if (mShouldShowGoldTrialButton) {
				Button productButton = createProductButton(getResources().getString(R.string.gold_trial_message), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						userSelectedShareFriends();
					}
				});

				productsContainer.addView(productButton);
			}

			for (FSObject_PlayStoreProduct product : mPlayProducts) {
				Button productButton = createProductButton(product.getName() + " " + product.getDescription(), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The clicked view is the key that was put into mButtonMap below, so each
						// button resolves to its own product.
						userSelectedProduct(mButtonMap.get(v));
					}
				});

				productsContainer.addView(productButton);

				mButtonMap.put(productButton, product);
			}
		}
	}

	private Button createProductButton(String text, View.OnClickListener listener) {
		final float scale = getResources().getDisplayMetrics().density;

		// Converts 5 dp to pixels with rounding; at a density of 2.0 this gives (int)(10 + 0.5) =
		// 10 px.
		int _5dp = (int) (5 * scale + 0.5f);

		Button productButton = new Button(FSGoldActivity.this);
		productButton.setText(text);
		productButton.setBackgroundResource(R.drawable.btn_green);
		productButton.setTextSize(14f);
		productButton.setPadding(_5dp, _5dp, _5dp, _5dp);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(_5dp * 4, _5dp, _5dp * 4, _5dp);

		// This replaces the padding set above: 20 px left and right and 0 top and bottom at
		// density 2.0, with margins of 20 px at the sides and 10 px above and below.
		productButton.setPadding(_5dp * 4, 0, _5dp * 4, 0);
		productButton.setLayoutParams(layoutParams);

		productButton.setOnClickListener(listener);

		return productButton;
	}

	private FSAuthController.FSAuthControllerSubscribeGoldInterface getActivityGoldDelegate() {
		return this;
	}

	protected void userSelectedShareFriends() {
		//show the invite screen
		Uri uri = FSUrlHandler.createUrl("invitefriends", null);
		FSUrlHandler.processUrl(uri, this);	
		
	}

	protected void userSelectedProduct(FSObject_PlayStoreProduct product) {

		// The wrapper returns a PendingIntent for the Play purchase screen, and the user's id is
		// passed as the last argument.
		GoogleBillingApiV3.getInstance().purchaseItem(new ResultReceiver(new Handler()) {

			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 0) {

					PendingIntent pendingIntent = resultData.getParcelable("api_response");
					if (pendingIntent == null) {

						Toast toast = Toast.makeText(getActivity(), "An unknown IAP error occurred.  Error 1", Toast.LENGTH_SHORT);
						toast.show();

					}else {
						try {
							// Using GOLD_REQUEST_CODE routes the purchase outcome back to
							// onActivityResult; no flags are added to the fill-in intent.
							getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), GOLD_REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
						} catch (IntentSender.SendIntentException e) {

							Toast toast = Toast.makeText(getActivity(), "An unknown IAP error occurred.  Error 2", Toast.LENGTH_SHORT);
							toast.show();

							e.printStackTrace();
						}
					}

				}else if (resultCode == 7) {//ITEM_ALREADY_OWNED

					Toast toast = Toast.makeText(getActivity(), "IAP Error: The user already owns this item.", Toast.LENGTH_SHORT);
					toast.show();

				}else {

					Toast toast = Toast.makeText(getActivity(), "An unknown IAP error occurred.  Error 3", Toast.LENGTH_SHORT);
					toast.show();

				}
			}

		}, product.getPlayStoreId(), product.getSubscription(), String.valueOf(FSAuthController.getInstance().getUserId()));

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Check which request we're responding to
		if (requestCode == GOLD_REQUEST_CODE) {
			// A missing RESPONSE_CODE extra reads as 0, the success value; any other code is not
			// handled here.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

			if (responseCode == 0) {
				// Successfully purchased the item.
				try {
					// purchaseTime holds milliseconds as a decimal string, which Long.decode turns
					// into a Date; a missing field throws JSONException and ends in the error
					// toast.
					JSONObject jo = new JSONObject(purchaseData);
					String productId = jo.getString("productId");

					String token = jo.getString("purchaseToken");
					String purchaseDate = jo.getString("purchaseTime");

					Toast toast = Toast.makeText(this, "Validating the transaction with the server...", Toast.LENGTH_SHORT);
					toast.show();

					FSAuthController.getInstance().subscribeGold(	
							productId,
							token,
							new Date(Long.decode(purchaseDate)),
							getActivityGoldDelegate());

				} catch (JSONException e) {

					Toast toast = Toast.makeText(getActivity(), "An unknown IAP error occured.  Error 4", Toast.LENGTH_SHORT);
					toast.show();

					e.printStackTrace();
				}
			}

		}
	}

	@Override
	public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
		// Only status 200 is handled, and the response is then expected to be a product array.
		if (resultCode == 200) {
			FSResponse_PlayStoreProductArray products = (FSResponse_PlayStoreProductArray)response;
			mPlayProducts = products.getPlayStoreProducts();
			
			mShouldShowGoldTrialButton = products.getMetadata().getStatusFlag();

			populateItems();
		}
	}
	
	
	//FSAuthControllerSubscribeGold implementation
		@Override
		public void FSAuthController_goldSubscribeSuccessful(final String productId, boolean success, boolean apiError,
				String message) {
			// The branch depends on apiError alone. On success the server's message is shown, and
			// the activity finishes once the consume request answers, whatever its result code.
			if (!apiError) {
				
				Toast toast = Toast.makeText(FSGoldActivity.this, message, Toast.LENGTH_SHORT);
				toast.show();

				GoogleBillingApiV3.getInstance().consumeItem(new ResultReceiver(new Handler()) {

					@Override
					public void onReceiveResult(int resultCode, Bundle resultData) {
						getActivity().finish();
					}

				}, productId);

			}else {
				Toast toast = Toast.makeText(FSGoldActivity.this, "There was an error contacting the server.", Toast.LENGTH_SHORT);
				toast.show();
			}
			
		}

}
