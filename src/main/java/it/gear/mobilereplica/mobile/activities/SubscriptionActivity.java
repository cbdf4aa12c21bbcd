/*
 * Shows the subscription offers of DataHolder.mProductToPurchase as two-column cards and runs the
 * purchase of the one the user taps. A card's button stores that offer's product id, purchase URL
 * and duration in the activity fields, then starts the store flow with request code 12575.
 * onActivityResult forwards that code to PurchaseManager, and the activity, passed as listener,
 * handles the outcome in onPurchaseFlowFinished. On success the expiry is computed from the stored
 * duration, the controller records the purchase and HandlePurchaseTask runs;
 * onPurchasedDataUpdated then closes the activity with a REFRESH extra.
 */
package it.gear.mobilereplica.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.gear.inappmanager.PurchaseManager;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.StoreInfo;
import it.gear.mobilereplica.tasks.HandlePurchaseTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Attività di gestione delle formule di sottoscrizione disponibili.
 */
public class SubscriptionActivity extends Activity implements PurchaseManager.PurchaseProcedureListener,
																		  Callbacks.PurchasedDataUpdateListener
{
	/**
	 * Duration in days of the last tapped offer, set with mPurchaseUrl and mProductId by the card
	 * click before the flow starts and read again when the purchase completes.
	 */
	private int mDuration;
	private String mPurchaseUrl;
	private String mProductId;
	/**
	 * Offers bound to the grid; while null, getItemCount returns 0 and the grid stays empty.
	 */
	private List<StoreInfo> mProducts;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.subscription_layout);

		initLayout();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Only the request code that launchPurchaseFlow passes is forwarded; any other result
			// is ignored.
			case 12575:
				PurchaseManager.handleActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onPurchaseFlowFinished(boolean success, String error, String orderId, String productId, long purchaseTime, String purchaseToken)
	{
		if(!success)
		{
			// The store error text is appended to the canceled message; tapping OK still returns
			// RESULT_OK, but without the REFRESH extra that the success path sets.
			MobileReplicaDialog canceledDialog = new MobileReplicaDialog(SubscriptionActivity.this, getString(R.string.inapp_purchase_canceled) + ": " + error, getString(R.string.button_ok), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setResult(RESULT_OK);
					finish();
				}
			});
			canceledDialog.show();
		}else
		{
			// Expiry is the purchase time plus the duration in milliseconds: a 30-day offer adds
			// 30 × 86,400,000 = 2,592,000,000 ms.
			long expiryTime = purchaseTime + TimeUnit.MILLISECONDS.convert(mDuration, TimeUnit.DAYS);
			MobileReplicaController.getNewInstance().updatePurchaseInfo(this, productId, orderId, purchaseTime, expiryTime, mDuration);

			// The activity itself is the last argument, the same object that implements
			// onPurchasedDataUpdated.
			new HandlePurchaseTask(this).execute(orderId, mPurchaseUrl, null, productId, SubscriptionActivity.this);
		}
	}

	@Override
	public void onPurchasedDataUpdated(boolean isRestoredPurchase)
	{
		Intent resultIntent = new Intent();
		// REFRESH carries whether the update came from a restored purchase.
		resultIntent.putExtra("REFRESH", isRestoredPurchase);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Inizializza l'interfaccia grafica.
	 */
	private void initLayout()
	{
		try
		{
			// The counter is reset on every creation, even when no product is set.
			DataHolder.mRegistrationAdvance = 0;

			// Without a product the grid gets no adapter and only the bare layout is shown.
			if(DataHolder.mProductToPurchase != null)
			{
				setTitle(DataHolder.mProductToPurchase.getProductTitle());
				mProducts = DataHolder.mProductToPurchase.getStoreInfos();
				GridLayoutManager layoutManager = new GridLayoutManager(SubscriptionActivity.this, 2);
				RecyclerView recyclerView = (RecyclerView) findViewById(R.id.subscription_formulas);
				recyclerView.setLayoutManager(layoutManager);
				RecyclerViewAdapter adapter = new RecyclerViewAdapter();
				recyclerView.setAdapter(adapter);
				recyclerView.setNestedScrollingEnabled(false);
			}
		} catch(Exception e)
		{
			e.getMessage();
		}
	}

	/**
	 * Avvia la procedura di acquisto dell'abbonamento con il gestore delle transazioni.
	 */
	private void launchPurchaseFlow()
	{
		try
		{
			// mProductId must already hold the tapped offer's id; any exception from starting the
			// flow is swallowed.
			PurchaseManager.launchSubscriptionPurchaseFlow(this, mProductId, 12575, this);
		} catch(Exception e)
		{
			e.getMessage();
		}
	}

	/**
	 * Adapter per la view delle diverse offerte di abbonamento.
	 */
	public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder>
	{
		public RecyclerViewAdapter()
		{
		}

		@Override
		public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
		{
			View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.subscription_formula_card_layout, viewGroup, false);
			return new RecyclerViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(RecyclerViewHolder viewHolder, int i)
		{
			StoreInfo product = mProducts.get(i);
			viewHolder.mPrice.setText(product.getStorePrice().replace(",", "."));
			// The price is parsed after keeping only digits and dots, then divided by whole 30-day
			// months using integer division: "29,99 €" gives 29.99, and a 365-day offer gives
			// 365/30 = 12 months, so 29.99/12 ≈ 2.499.
			float monthlyAmount = Float.valueOf(product.getStorePrice().replace(",", ".").replaceAll("[^\\.0123456789]", ""))/(product.getSubscriptionDays()/30);
			DecimalFormat df = new DecimalFormat("##.##");
			// Rounding down with at most two decimals turns 2.499 into 2.49; the comma replace
			// covers locales that format with a decimal comma, and the currency is whatever
			// follows the last no-break space in the store price.
			df.setRoundingMode(RoundingMode.DOWN);
			viewHolder.mMonthPrice.setText(df.format(monthlyAmount).replace(",",".") + " " + StringUtils.substringAfterLast(product.getStorePrice(), "\u00A0") + " " + getString(R.string.per_month_subscription));

			// Any duration other than 365, 180 or 90 days is labelled monthly.
			switch(product.getSubscriptionDays())
			{
				case 365:
					viewHolder.mTitle.setText(getString(R.string.yearly_subscription));
					viewHolder.mRibbon.setImageBitmap(addBitmapEffects(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon), getString(R.string.yearly_subscription)));
					break;
				// Per le durate trimestrali e semestrali titolo e nastro restano quelli del layout
				case 180:
				case 90:
					break;
				default:
					viewHolder.mTitle.setText(getString(R.string.monthly_subscription));
					viewHolder.mRibbon.setImageBitmap(addBitmapEffects(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon), getString(R.string.monthly_subscription)));
					break;
			}

			// The row position goes in the tag so the click code can find the offer of the tapped
			// card.
			viewHolder.mSubscribe.setTag(i);
			viewHolder.mSubscribe.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					StoreInfo product = mProducts.get((int) v.getTag ());
					mProductId = product.getStoreProductId();
					mPurchaseUrl = product.getPurchaseUrl();
					mDuration = product.getSubscriptionDays();
					String[] ivs = MobileReplicaController.getNewInstance().getUserData(SubscriptionActivity.this);

					// Purchase starts only when user data exists and its first entry is not the
					// literal string "null"; otherwise the tap only updates the fields.
					if((ivs != null) && (!ivs[0].equals("null")))
						launchPurchaseFlow();
				}
			});
		}

		@Override
		public int getItemCount()
		{
			return mProducts == null ? 0 : mProducts.size();
		}

		/**
		 * Copia l'immagine del nastro e vi scrive sopra il testo ruotato di 45 gradi.
		 *
		 * @param icon immagine di base del nastro
		 * @param text testo da disegnare, ignorato se vuoto
		 * @return la nuova immagine, oppure null se l'immagine di base è null
		 */
		private Bitmap addBitmapEffects(Bitmap icon, String text)
		{
			Bitmap ribbon = null;
			if(icon != null)
				{
				Paint cardPaint = new Paint();
				cardPaint.setDither(true);
				cardPaint.setFilterBitmap(true);
				// A blank bitmap of the same size and config receives the icon, so the decoded
				// resource itself is not drawn on.
				ribbon = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), icon.getConfig());
				Canvas canvas = new Canvas(ribbon);
				canvas.drawBitmap(icon, 0, 0, cardPaint);
				if(!TextUtils.isEmpty(text))
				{
					Paint textPaint = new Paint();
					textPaint.setAntiAlias(true);
					textPaint.setStyle(Paint.Style.FILL);
					textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.subs_card_ribbon_text_size));
					textPaint.setColor(Color.WHITE);
					textPaint.setStrokeWidth(3);
					final int ribbonX = getResources().getDimensionPixelOffset(R.dimen.subs_card_ribbon_x);
					final int ribbonY = getResources().getDimensionPixelOffset(R.dimen.subs_card_ribbon_y);
					// Rotation is about the anchor read from dimensions; save and restore keep it
					// from affecting anything drawn afterwards on this canvas.
					canvas.save();
					canvas.rotate(45, ribbonX, ribbonY);
					canvas.drawText(text, ribbonX, ribbonY, textPaint);
					canvas.restore();
				}
			}

			return ribbon;
		}
	}

	/**
	 * Holds the card's views, looked up once per inflated card and reused on every bind.
	 */
	public class RecyclerViewHolder extends RecyclerView.ViewHolder
	{
		ImageView mRibbon;
		TextView mPrice;
		TextView mMonthPrice;
		TextView mSubscribe;
		TextView mTitle;

		RecyclerViewHolder(View view)
		{
			super(view);

			mRibbon = (ImageView) view.findViewById(R.id.padge);
			mPrice = (TextView) view.findViewById(R.id.total_price);
			mMonthPrice = (TextView) view.findViewById(R.id.month_price);
			mSubscribe = (TextView) view.findViewById(R.id.purchase_button);
			mTitle = (TextView) view.findViewById(R.id.card_header_inner_simple_title);
		}
	}
}
