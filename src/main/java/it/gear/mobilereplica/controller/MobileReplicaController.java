/*
 * Acts as the app's single shared coordinator for server work. It resolves and stores the base URL
 * at activation, chooses between a local industrial server and the cloud URL, logs users in and
 * keeps the session key. It then turns the product list and the per-product issue lists from JSON
 * into the shared DataHolder state. Most results are passed through DataHolder static fields (base
 * URL, session key, product vectors, issue array, server product ids) rather than return values,
 * so activateApp and validateServerAddress must run before any call that builds a URL from
 * mBaseUrl. Each database helper opens a new MRDBAdapter, does one operation and closes it.
 * Sorting helpers reorder products and issues by mode codes 5 (date), 6 (title) and 4 (category).
 * The purchase helpers reconcile store purchases with local records and the server.
 */
package it.gear.mobilereplica.controller;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import it.gear.inappmanager.Base64;
import it.gear.inappmanager.Purchase;
import it.gear.inappmanager.SkuDetails;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.model.AbstractProduct;
import it.gear.mobilereplica.model.DeviceStatus;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.ProductCover;
import it.gear.mobilereplica.model.PurchaseInfo;
import it.gear.mobilereplica.model.SocialItem;
import it.gear.mobilereplica.model.StoreInfo;
import it.gear.mobilereplica.model.User;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.tasks.DeviceStatusTask;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel1Task;
import it.gear.mobilereplica.tasks.LoginTask;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Central controller of the MobileReplica framework: activation, login,
 * product and issue loading, ordering, purchases and device sync.
 */
public class MobileReplicaController {

	/* static private fields */
	private static MobileReplicaController newInstance = null;
	/*
	 * Backup variable for edicola products.
	 */
	private static Vector<Product> edicolaProductsBackup;
	public static boolean enableWiFiSync = false;

	/* static private methods and classes */

	/**
	 * Singleton pattern implementation.
	 */
	public static MobileReplicaController getNewInstance() {
		// Created lazily on the first call and reused after that; the private constructor means
		// this method is the only way to get an instance.
		if (newInstance == null) {
			newInstance = new MobileReplicaController();
		}
		return newInstance;
	}

	private MobileReplicaController() {

	}

	/**
	 * Does anything only while DataHolder.mBaseUrl is still empty. It asks the activation service
	 * for the external base URL, reconciles it with the BaseUrl value stored in the local config
	 * table, and leaves the result in DataHolder.sBaseExternalUrl. A failed call, an empty body or
	 * a body of "ko" keeps any stored URL. If no URL is stored either, the method returns without
	 * setting anything. Every exception is printed and swallowed, so callers cannot tell whether
	 * activation succeeded.
	 */
	public void activateApp(Context ctx) {
		try {
			if (StringUtils.isEmpty(DataHolder.mBaseUrl)) {
				// The package name is both the app id kept in DataHolder and the suffix appended
				// to the activation URL below.
				DataHolder.mAppId = ctx.getPackageName();
				String callDetectKey;
				String urlCall;

				// debuggable builds use the test activation token
				if ((ctx.getPackageManager().getPackageInfo(
						ctx.getPackageName(), 0).applicationInfo.flags & 2) != 0) {
					callDetectKey = ctx
							.getString(R.string.activation_token_test);
				} else {
					callDetectKey = ctx.getString(R.string.activation_token);
				}

				InputStream res;

				// The "§" placeholder in ACTIVATION_URL is replaced by the chosen token, and the
				// package name is appended after it.
				urlCall = MRConstants.ACTIVATION_URL
						.replace("§", callDetectKey);
				urlCall += DataHolder.mAppId;

				res = WebserviceController.getNewInstance().returnInStream(
						urlCall);

				String secondURLPart = "";
				if (res != null) {
					BufferedReader reader;
					reader = new BufferedReader(new InputStreamReader(res));
					StringBuilder out = new StringBuilder();
					// Reading stops at end of stream, or as soon as reader.ready() reports that no
					// more input is immediately available. Each kept line gets a trailing newline,
					// which the trim calls below remove again.
					for (;;) {
						String line = reader.readLine();
						if (line == null) {
							break;
						}
						out.append(line + "\n");
						if (reader.ready() == false) {
							break;
						}
					}
					res.close();
					secondURLPart = out.toString();
				}

				// Which of the four branches below runs depends on two things: the stored BaseUrl,
				// and whether the response is usable. A response is usable when it is non-empty
				// and, after trimming and lower-casing, is not "ko".
				MRDBAdapter dbAdapter = new MRDBAdapter();
				dbAdapter.createOrOpenDB(ctx);
				String baseUrl = dbAdapter.getBaseUrl();

				// Neither a stored URL nor a usable response exists, so activation cannot go on.
				// Returning here leaves sBaseExternalUrl untouched.
				if (StringUtils.isEmpty(baseUrl)
						&& (StringUtils.isEmpty(secondURLPart) || secondURLPart
								.trim().toLowerCase(Locale.getDefault())
								.equals("ko")))
					return;
				else if (StringUtils.isEmpty(baseUrl)
						&& StringUtils.isNotEmpty(secondURLPart)
						&& !secondURLPart.trim()
								.toLowerCase(Locale.getDefault()).equals("ko")) {
					DataHolder.sBaseExternalUrl = secondURLPart.trim();
					DataHolder.sBaseExternalUrl = StringUtils.substringAfter(
							DataHolder.sBaseExternalUrl, ">");
					dbAdapter.insertConfigValue("Token", callDetectKey);
					dbAdapter.insertConfigValue("BaseUrl",
							DataHolder.sBaseExternalUrl);
				} else if (StringUtils.isNotEmpty(baseUrl)
						&& StringUtils.isNotEmpty(secondURLPart)
						&& !secondURLPart.trim()
								.toLowerCase(Locale.getDefault()).equals("ko")) {
					// Already activated and the server answered. The response is parsed the same
					// way, and the stored URL is replaced only when the new one differs from it.
					DataHolder.sBaseExternalUrl = secondURLPart.trim();
					DataHolder.sBaseExternalUrl = StringUtils.substringAfter(
							DataHolder.sBaseExternalUrl, ">");
					if (!DataHolder.sBaseExternalUrl.equals(baseUrl)) {
						// aggiorno url
						dbAdapter.deleteBaseUrl(baseUrl);
						dbAdapter.insertConfigValue("BaseUrl",
								DataHolder.sBaseExternalUrl);
					}
				} else if (StringUtils.isNotEmpty(baseUrl)
						&& (StringUtils.isEmpty(secondURLPart) || secondURLPart
								.trim().toLowerCase(Locale.getDefault())
								.equals("ko"))) {
					// l'app è già stata attivata
					DataHolder.sBaseExternalUrl = baseUrl;
				}
				// Closed here on every branch that gets past the early return above.
				dbAdapter.close();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns true only when a local industrial server answers. With server-address config enabled
	 * and an industrial device connected, the saved IP is probed on two API paths through the
	 * validate-session endpoint. The first path whose reply has an error code of zero or more
	 * becomes DataHolder.mBaseUrl. Otherwise, or when both probes fail, mBaseUrl falls back to the
	 * external cloud URL, and the method still returns false.
	 */
	public boolean validateServerAddress(Context ctx) {
		// if industrial device connected, then try the connection on the local
		// ip address, if the connection it's fine use the local server
		// otherwise try to connect with the remote url
		if (ctx.getResources().getBoolean(R.bool.enable_server_address_config)
				&& SettingsController.isIndustrialDeviceConnected(ctx)) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(ctx);
			String ipAddress = preferences.getString(
					ctx.getString(R.string.pref_ip_address), "");

			if (StringUtils.isNotEmpty(ipAddress)) {
				String baseUrl = "";

				// The probes use a shorter 7000 ms timeout so an unreachable local server fails
				// quickly. Every path out of the method sets it back to 20000 ms, including the
				// fall-through when the IP is empty.
				MRConstants.CONNECTION_TIME_OUT = 7000;

				if (ipAddress.equals("0.0.0.0")) {
					ipAddress = "mrw.example";
				}

				// first try on the standard path
				baseUrl = "https://" + ipAddress
						+ "/web/index.php/api/";
				// test validate session url
				String testUrl = baseUrl
						+ ctx.getString(R.string.validate_session, "",
								StringUtils.isEmpty(DataHolder.mSessionKey) ? "null"
										: DataHolder.mSessionKey);
				// Spaces that were encoded as '+' are rewritten to %20 before the call. optInt
				// returns 0 for an absent key, so a JSON reply without an error code also counts
				// as a working server; a null reply or a negative code moves on to the next path.
				JSONObject result = WebserviceController.getNewInstance()
						.callWebService(testUrl.replace("+", "%20"), true);

				if (result != null
						&& result.optInt(MRConstants.JsonErrorKeys.ERROR_CODE
								.toString()) >= 0) {
					DataHolder.sUseServerAddress = true;
					DataHolder.mBaseUrl = "https://" + ipAddress
							+ "/web/index.php/api/";
					MRConstants.CONNECTION_TIME_OUT = 20000;
					return true;
				}

				// then try the yii_light path
				baseUrl = "https://" + ipAddress
						+ "/yii_light/web/index.php/api/";
				// test validate session url
				testUrl = baseUrl
						+ ctx.getString(R.string.validate_session, "",
								StringUtils.isEmpty(DataHolder.mSessionKey) ? "null"
										: DataHolder.mSessionKey);
				result = WebserviceController.getNewInstance().callWebService(
						testUrl.replace("+", "%20"), true);
				if (result != null
						&& result.optInt(MRConstants.JsonErrorKeys.ERROR_CODE
								.toString()) >= 0) {
					DataHolder.sUseServerAddress = true;
					DataHolder.mBaseUrl = "https://" + ipAddress
							+ "/yii_light/web/index.php/api/";
					MRConstants.CONNECTION_TIME_OUT = 20000;
					return true;
				}
			}
		}

		// Reached when no local server was accepted. sUseServerAddress is cleared so that
		// verifyLogin can use its POST form again.
		MRConstants.CONNECTION_TIME_OUT = 20000;
		DataHolder.sUseServerAddress = false;
		DataHolder.mBaseUrl = DataHolder.sBaseExternalUrl;
		// This probe only records in sCloudUrlIsResponding whether the cloud URL answered with a
		// non-negative error code; the result does not change the false return.
		JSONObject result = WebserviceController.getNewInstance()
				.callWebService(DataHolder.mBaseUrl, true);
		DataHolder.sCloudUrlIsResponding = result != null
				&& result
						.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) >= 0;

		return false;
	}

	/**
	 * Returns an empty string on success; otherwise returns a user-facing error text. The session
	 * key and the deleted/wrong-password flags are reset before the call, so a failed attempt
	 * leaves no session behind. Credentials are sent in a POST body when post_request_method is
	 * enabled and no local server is in use. Otherwise they are formatted into a GET URL template.
	 * When sync_user_device is set, a Base64 device description is added.
	 */
	public String verifyLogin(Context ctx, String user, String pass) {
		String error_msg = "";

		try {
			String urlCall;
			DataHolder.mSessionKey = "";
			DataHolder.sUserDeletedDisabled = false;
			DataHolder.mWrongPasswordDetected = false;
			Map<String, String> params = null;

			// Describes this device for the server: action "add", the URL-encoded user id,
			// platform, unique device id, and the Bluetooth adapter name. The name is empty on
			// devices without a Bluetooth adapter.
			JSONObject deviceData = new JSONObject();
			deviceData.put("action", "add");
			deviceData
					.put("userId", StringUtils.isEmpty(user) ? "" : URLEncoder
							.encode(user, "utf-8"));
			deviceData.put("platform", "android");
			deviceData
					.put("uuid", Common.getDeviceUniqueId(ctx));
			deviceData
					.put("deviceName",
							BluetoothAdapter.getDefaultAdapter() == null ? ""
									: BluetoothAdapter.getDefaultAdapter()
											.getName());

			if (ctx.getResources().getBoolean(R.bool.post_request_method)
					&& !DataHolder.sUseServerAddress) {
				// In the POST form the URL is just the base URL plus "login". User, password and
				// the Base64 base URL are sent as parameters, without URL encoding.
				urlCall = DataHolder.mBaseUrl + "login";
				params = new HashMap<String, String>();
				params.put("user", user);
				params.put("pwd", pass);
				params.put("baseurl", Base64.encode(DataHolder.mBaseUrl
						.getBytes()));

				if (ctx.getResources().getBoolean(R.bool.sync_user_device)) {
					params.put("data",
							Base64.encode(deviceData.toString().getBytes()));
				}
			} else {
				if (ctx.getResources().getBoolean(R.bool.sync_user_device)) {
					// In the GET form every value is URL-encoded before formatting. The Base64
					// strings are encoded too, because Base64 output can contain '+', '/' and '=',
					// which have their own meaning in a URL.
					urlCall = DataHolder.mBaseUrl
							+ ctx.getString(
									R.string.verify_login_device,
									StringUtils.isEmpty(user) ? ""
											: URLEncoder.encode(user, "utf-8"),
									StringUtils.isEmpty(pass) ? ""
											: URLEncoder.encode(pass, "utf-8"),
									URLEncoder.encode(
											Base64.encode(DataHolder.mBaseUrl
													.getBytes()), "utf-8"),
									URLEncoder.encode(
											Base64.encode(deviceData.toString()
													.getBytes()), "utf-8"));
				} else {
					urlCall = DataHolder.mBaseUrl
							+ ctx.getString(
									R.string.verify_login,
									StringUtils.isEmpty(user) ? ""
											: URLEncoder.encode(user, "utf-8"),
									StringUtils.isEmpty(pass) ? ""
											: URLEncoder.encode(pass, "utf-8"),
									URLEncoder.encode(
											Base64.encode(DataHolder.mBaseUrl
													.getBytes()), "utf-8"));
				}
			}

			JSONObject jsonData = WebserviceController.getNewInstance()
					.callWebService(urlCall.replace("+", "%20"), true, params);
			// A null reply means the network call itself failed, which is reported as the generic
			// operation error.
			if (jsonData == null) {
				return ctx.getString(R.string.operation_error);
			}

			// A present, non-zero error code is mapped by Common.getErrorDescr to a string
			// resource id. When it returns -1, no local text exists for that code, and the
			// server's own error description is returned instead. The same mapping is repeated in
			// the list and issue loads below.
			if (!jsonData.isNull(MRConstants.JsonErrorKeys.ERROR_CODE
					.toString())
					&& jsonData.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
							.toString()) != 0) {
				int errorCode = Common
						.getErrorDescr(jsonData
								.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
										.toString()));

				if (errorCode == -1)
					return jsonData
							.getString(MRConstants.JsonErrorKeys.ERROR_DESCRIPTION
									.toString());
				else
					return ctx.getString(errorCode);
			}

			// optString gives an empty string when no token is present, so a success reply without
			// a token leaves the session key empty. The previous user name is kept in mOldUser
			// before mUser is replaced.
			DataHolder.mSessionKey = jsonData.optString("token");
			DataHolder.mOldUser = DataHolder.mUser;
			DataHolder.mUser = user;
		} catch (Exception e1) {
			// Encoding, JSON and network exceptions all collapse into the generic error text.
			return ctx.getString(R.string.operation_error);
		}

		return error_msg;
	}

	/**
	 * Downloads the first-level product list. It rebuilds DataHolder.mSearchProducts when keywords
	 * are given and isSearchingWithCall is false, and mEdicolaProducts otherwise. Returns an empty
	 * string on success or an error text. Along the way it refills the server product-id lists
	 * and, when search is enabled, mMetaData. It also saves the share and library-level flags to
	 * preferences, updates local issue records whose CRC changed, and finally lets
	 * BeaconController refresh its pdf ids.
	 */
	public String getEdicolaLevel1Products(Context ctx, String shelfId,
			String keywords) {
		try {
			String category = AreaCategoryController.getSavedCategory(ctx);
			String area = AreaCategoryController.getSavedArea(ctx);

			// beaconId is 0 on an industrial device and 1 otherwise; only the dated new-api
			// template uses it.
			int beaconId = -1;
			if (DeviceStatController.isIndustrialDevice(ctx)) {
				beaconId = 0;
			} else {
				beaconId = 1;
			}

			String urlCall;
			String platform = "android";

			if (Common.isTV(ctx)) {
				platform = "AndroidTV";
			}

			// async_key selects the two templates that also carry the current time in
			// milliseconds. new_api selects the templates with saved language and keywords (the
			// literal "null" when empty) instead of the COUNTRY_FILTER preference, which defaults
			// to "all". The dated new-api template also adds beacon id, area and category.
			if (ctx.getResources().getBoolean(R.bool.async_key)) {
				if (ctx.getResources().getBoolean(R.bool.new_api)) {
					urlCall = DataHolder.mBaseUrl
							+ ctx.getString(
									R.string.product_list_date_new_api,
									DataHolder.mAppId,
									StringUtils.isEmpty(shelfId) ? ""
											: URLEncoder.encode(shelfId,
													"utf-8"),
									StringUtils.isEmpty(DataHolder.mSessionKey) ? ""
											: URLEncoder.encode(
													DataHolder.mSessionKey,
													"utf-8"),
									platform,
									Common.getDeviceUniqueId(ctx),
									System.currentTimeMillis(),
									ctx.getPackageManager().getPackageInfo(
											ctx.getPackageName(), 0).versionName,
									LanguageController.getSavedLanguage(ctx),
									Locale.getDefault(),
									StringUtils.isEmpty(keywords) ? "null"
											: keywords, beaconId, area,
									category);
					// A detected beacon id is appended as an extra /beacon/ path segment, and only
					// in the dated new-api form.
					if (StringUtils.isNotEmpty(DataHolder.sBeaconId))
						urlCall += "/beacon/" + DataHolder.sBeaconId;
				} else {
					urlCall = DataHolder.mBaseUrl
							+ ctx.getString(
									R.string.product_list_date,
									DataHolder.mAppId,
									StringUtils.isEmpty(shelfId) ? ""
											: URLEncoder.encode(shelfId,
													"utf-8"),
									StringUtils.isEmpty(DataHolder.mSessionKey) ? ""
											: URLEncoder.encode(
													DataHolder.mSessionKey,
													"utf-8"),
									platform,
									Common.getDeviceUniqueId(ctx),
									System.currentTimeMillis(),
									ctx.getPackageManager().getPackageInfo(
											ctx.getPackageName(), 0).versionName,
									ctx.getSharedPreferences(
											ctx.getString(R.string.shared_pref_name),
											Context.MODE_PRIVATE)
											.getString(
													"COUNTRY_FILTER",
													"all"), Locale.getDefault());
				}
			} else {

				if (ctx.getResources().getBoolean(R.bool.new_api)) {
					urlCall = DataHolder.mBaseUrl
							+ ctx.getString(R.string.product_list_new_api,
									DataHolder.mAppId,
									StringUtils.isEmpty(shelfId) ? ""
											: URLEncoder.encode(shelfId,
													"utf-8"),
									StringUtils.isEmpty(DataHolder.mSessionKey) ? ""
											: URLEncoder.encode(
													DataHolder.mSessionKey,
													"utf-8"),
									platform,
									Common.getDeviceUniqueId(ctx),
									ctx.getPackageManager().getPackageInfo(
											ctx.getPackageName(), 0).versionName,
									LanguageController.getSavedLanguage(ctx),
									Locale.getDefault(),
									StringUtils.isEmpty(keywords) ? "null"
											: keywords);
				} else {
					urlCall = DataHolder.mBaseUrl
							+ ctx.getString(R.string.product_list,
									DataHolder.mAppId,
									StringUtils.isEmpty(shelfId) ? ""
											: URLEncoder.encode(shelfId,
													"utf-8"),
									StringUtils.isEmpty(DataHolder.mSessionKey) ? ""
											: URLEncoder.encode(
													DataHolder.mSessionKey,
													"utf-8"),
									platform,
									Common.getDeviceUniqueId(ctx),
									ctx.getPackageManager().getPackageInfo(
											ctx.getPackageName(), 0).versionName,
									ctx.getSharedPreferences(
											ctx.getString(R.string.shared_pref_name),
											Context.MODE_PRIVATE)
											.getString(
													"COUNTRY_FILTER",
													"all"), Locale.getDefault());
				}
			}

			// With in-app purchases enabled, the stored subscription dates for the fixed SKU
			// (package name plus ".test.1a") are appended as epoch milliseconds. A missing date is
			// sent as 0, so with no purchase record the URL ends in /purchaseDate/0/expireDate/0.
			if (ctx.getResources().getBoolean(R.bool.enable_inapp_purchase)) {

				String combinedSku = ctx.getPackageName() + ".test.1a";
				Date purchaseDate = getSubscriptionPurchaseDate(ctx,
						combinedSku);
				long purchaseDateValue = 0;

				if (purchaseDate != null)
					purchaseDateValue = purchaseDate.getTime();

				Date expireDate = getSubscriptionExpireDate(ctx, combinedSku);
				long expireDateValue = 0;

				if (expireDate != null)
					expireDateValue = expireDate.getTime();

				urlCall += "/purchaseDate/" + purchaseDateValue + "/expireDate/"
						+ expireDateValue;
			}

			Log.d("--++++--url--++++-- ", urlCall);
			JSONObject jsonData = WebserviceController.getNewInstance()
					.callWebService(urlCall.replace("+", "%20"), true);
			if (jsonData == null) {
				Log.d("MobileReplica", "ATTENZIONE, errore requireBooksData");
				return ctx.getString(R.string.operation_error);
			}

			if (!jsonData.isNull(MRConstants.JsonErrorKeys.ERROR_CODE
					.toString())
					&& jsonData
							.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
									.toString()) != 0) {
				int errorCode = Common
						.getErrorDescr(jsonData
								.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
										.toString()));

				if (errorCode == -1)
					return jsonData
							.getString(MRConstants.JsonErrorKeys.ERROR_DESCRIPTION
									.toString());
				else
					return ctx.getString(errorCode);
			}

			// These flags sit outside the product array and are written only when present.
			// commit() saves them synchronously on the calling thread.
			if (!jsonData
					.isNull(MRConstants.ProductListApiKeys.SHARE_STATUS
							.toString())) {
				PreferenceManager
						.getDefaultSharedPreferences(ctx)
						.edit()
						.putBoolean(
								"ENABLE_PDF_SHARE",
								jsonData.optBoolean(MRConstants.ProductListApiKeys.SHARE_STATUS
										.toString())).commit();
			}

			if (!jsonData.isNull("library_levels")) {
				PreferenceManager
						.getDefaultSharedPreferences(ctx)
						.edit()
						.putInt("LIBRARY_LEVELS",
								jsonData.optInt("library_levels"))
						.commit();
			}

			// getJSONArray throws when the subscriptions key is missing, and the catch below turns
			// that into the generic error.
			JSONArray productArray = jsonData
					.getJSONArray(MRConstants.ProductListApiKeys.SUBSCRIPTIONS
							.toString());
			int count = productArray.length();

			// A new vector replaces the target instead of clearing it, so anyone still holding the
			// old vector keeps the previous list. The same keywords test decides, per product,
			// which vector it is added to.
			if (!TextUtils.isEmpty(keywords)
					&& !DataHolder.isSearchingWithCall) {
				DataHolder.mSearchProducts = new Vector<Product>();
			} else
				DataHolder.mEdicolaProducts = new Vector<Product>();

			// Both id lists are created once and then cleared on every load. They collect only
			// store entries whose status is not "active".
			if (DataHolder.mServerProductIds == null) {
				DataHolder.mServerProductIds = new ArrayList<String>();
			}
			DataHolder.mServerProductIds.clear();

			if (DataHolder.mServerProdIdsDur == null) {
				DataHolder.mServerProdIdsDur = new ArrayList<String>();
			}
			DataHolder.mServerProdIdsDur.clear();

			// Metadata is rebuilt only when search is enabled; otherwise the previous mMetaData
			// stays as it was.
			if (ctx.getResources().getBoolean(R.bool.enable_search)) {
				// this data has to be updated only if search func activated!
				DataHolder.mMetaData = null;
				DataHolder.mMetaData = new Vector<>();
			}

			for (int index = 0; index < count; index++) {
				JSONObject jsonProduct = (JSONObject) productArray.get(index);
				Product product = new Product();

				// Hash, title, status, last-issue timestamp, issue count and category are read for
				// every product. The title is required: getString throws when it is absent, and
				// that ends the whole load.
				product.setHash(jsonProduct
						.optString(MRConstants.ProductListApiKeys.PRODUCT_HASH
								.toString()));
				product.setProductTitle(jsonProduct
						.getString(MRConstants.ProductListApiKeys.PRODUCT_TITLE
								.toString()));
				product.setStatus(jsonProduct
						.optString(MRConstants.ProductListApiKeys.STATUS
								.toString()));
				product.setLastIssueTimestamp(jsonProduct
						.optLong(MRConstants.ProductListApiKeys.LAST_ISSUE_TIMESTAMP
								.toString()));
				product.setIssuesCount(jsonProduct
						.optInt(MRConstants.ProductListApiKeys.ISSUES_COUNT
								.toString()));
				product.setCategory(jsonProduct
						.optString(MRConstants.ProductListApiKeys.CATEGORY
								.toString()));

				// A product that has a detail URL is only a placeholder; getProductDetail fills it
				// in later. The else branch parses the complete product at once. There, the
				// product code, cover URL and cover file name are required and throw when missing.
				if (jsonProduct
						.has(MRConstants.ProductListApiKeys.DETAIL_URL
								.toString())) {
					product.setDetailURL(jsonProduct
							.optString(MRConstants.ProductListApiKeys.DETAIL_URL
									.toString()));
					product.setDetailStatus(AbstractProduct.DetailStatus.PLACEHOLDER);
				} else {
					product.setDetailStatus(AbstractProduct.DetailStatus.COMPLETE);

					product.setProductCode(jsonProduct
							.getString(MRConstants.ProductListApiKeys.PRODUCT_CODE
									.toString()));
					product.setIssuesUrl(jsonProduct
							.optString(MRConstants.ProductListApiKeys.ISSUES_URL
									.toString()));
					product.setImageUrl(jsonProduct
							.getString(MRConstants.ProductListApiKeys.COVER_URL
									.toString()));
					product.setType(jsonProduct
							.optString(MRConstants.ProductListApiKeys.TYPE
									.toString()));
					product.setStoreTitle(jsonProduct.optString("store_title"));
					product.setCategory(jsonProduct
							.optString(MRConstants.ProductListApiKeys.CATEGORY
									.toString()));
					product.setDownloadSize(jsonProduct
							.optInt(MRConstants.ProductListApiKeys.DOWNLOAD_SIZE
									.toString()));
					product.setOnlyShop(jsonProduct.optInt("only_shop"));
					product.setBackgroundUrl(jsonProduct
							.optString(MRConstants.ProductListApiKeys.BACKGROUND_URL
									.toString()));
					product.setCoverFileName(jsonProduct
							.getString(MRConstants.ProductListApiKeys.COVER_FILENAME
									.toString()));
					product.setCoverCrc(jsonProduct.optString("cover_crc"));
					product.setCrc(jsonProduct
							.optString(MRConstants.ProductListApiKeys.PRODUCT_CRC
									.toString()));
					product.setFolderBackgroundUrl(jsonProduct
							.optString(MRConstants.ProductListApiKeys.FOLDER_BACKGROUND_URL
									.toString()));
					product.setFolderBackgroundColor(jsonProduct
							.optString(MRConstants.ProductListApiKeys.FOLDER_BACKGROUND_COLOR
									.toString()));

					// The category color is required only when category_color_from_server is
					// enabled.
					if (ctx.getResources().getBoolean(
							R.bool.category_color_from_server)) {
						product.setCategoryColor(jsonProduct
								.getString(MRConstants.ProductListApiKeys.CATEGORY_COLOR
										.toString()));
					}

					// Spaces in the category code become underscores, e.g. "home decor" becomes
					// "home_decor".
					product.setCategoryCode(jsonProduct
							.optString(
									MRConstants.ProductListApiKeys.CATEGORY_CODE
											.toString()).replace(" ", "_"));

					/* Last Issue */
					if (jsonProduct
							.has(MRConstants.ProductListApiKeys.LAST_ISSUE
									.toString())) {
						// A nested last-issue object is parsed by IssuesController. Without one, a
						// minimal Issue is assembled from the flat last_issue_* fields.
						product.setLastIssue(IssuesController
								.saveFromJsonIntoIssue(ctx, jsonProduct
										.optJSONObject(MRConstants.ProductListApiKeys.LAST_ISSUE
												.toString()),
										product.getProductCode(),
										product.getProductTitle(),
										product.getCrc()));
					} else {
						Issue lastIssue = new Issue();

						lastIssue
								.setLastIssueHash(jsonProduct
										.optString(MRConstants.ProductListApiKeys.LAST_ISSUE_HASH
												.toString()));
						lastIssue
								.setIssueTitle(jsonProduct
										.optString(MRConstants.ProductListApiKeys.LAST_ISSUE_TITLE
												.toString()));
						lastIssue
								.setIssueYear(jsonProduct
										.optString(MRConstants.ProductListApiKeys.LAST_ISSUE_YEAR
												.toString()));
						lastIssue
								.setIssueNumber(jsonProduct
										.optString(MRConstants.ProductListApiKeys.LAST_ISSUE_NUMBER
												.toString()));
						lastIssue
								.setPdfFileName(jsonProduct
										.optString(MRConstants.ProductListApiKeys.LAST_ISSUE_FILENAME
												.toString()));

						// The flat date must be in yyyy-MM-dd form. parse throws on anything else,
						// including an empty string, and that aborts the whole load with the
						// generic error.
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd");
						lastIssue
								.setIssueDate(sdf
										.parse(jsonProduct
												.optString(MRConstants.ProductListApiKeys.LAST_ISSUE_DATE
														.toString())));

						// When the product has a single issue, the product's own cover URL and
						// download size also describe that issue.
						if (product.getIssuesCount() == 1) {
							lastIssue
									.setImageUrl(jsonProduct
											.optString(MRConstants.ProductListApiKeys.COVER_URL
													.toString()));
							lastIssue
									.setPdfSize(jsonProduct
											.optInt(MRConstants.ProductListApiKeys.DOWNLOAD_SIZE
													.toString()));
						}

						product.setLastIssue(lastIssue);
					}

					// Each store entry must have subscription_days, store_price and store_prod_id,
					// or getInt/getString throws. Entries whose status is not "active", including
					// a missing status (optString returns ""), are recorded twice: once as the
					// bare id, and once as id and duration joined by "§", e.g. "sku1§30".
					JSONArray jsonArrayStore = jsonProduct
							.optJSONArray("store_info");

					if (jsonArrayStore != null) {
						List<StoreInfo> storeInfos = new ArrayList<StoreInfo>();

						for (int index_store = 0; index_store < jsonArrayStore
								.length(); index_store++) {
							JSONObject jsonStore = (JSONObject) jsonArrayStore
									.get(index_store);
							StoreInfo storeInfo = new StoreInfo();

							storeInfo.setSubscriptionDays(jsonStore
									.getInt("subscription_days"));
							storeInfo.setStorePrice(jsonStore
									.getString("store_price"));
							storeInfo.setStoreProductId(jsonStore
									.getString("store_prod_id"));

							if (jsonStore.optString("status") != null
									&& !jsonStore.optString("status").equals(
											"active")) {
								DataHolder.mServerProductIds.add(jsonStore
										.getString("store_prod_id"));
								DataHolder.mServerProdIdsDur.add(jsonStore
										.getString("store_prod_id")
										+ "§"
										+ storeInfo.getSubscriptionDays());
							}

							storeInfo.setPurchaseUrl(jsonStore
									.optString("purchase_url"));

							storeInfos.add(storeInfo);
						}

						product.setStoreInfos(storeInfos);
					}

					// search
					if (ctx.getResources()
							.getBoolean(R.bool.enable_search)) {
						JSONArray jsonMetData = jsonProduct
								.optJSONArray("meta_data");
						if (jsonMetData != null) {
							// Each metadata object is flattened into a string map with one entry
							// per JSON key, and appended to the shared mMetaData list.
							for (int countMetData = 0; countMetData < jsonMetData
									.length(); countMetData++) {
								JSONObject jsonObject = (JSONObject) jsonMetData
										.get(countMetData);

								HashMap<String, String> metaData = new HashMap<String, String>();

								Iterator<String> itr = jsonObject.keys();
								while (itr.hasNext()) {
									String iterKey = itr.next();
									String iterValue = jsonObject
											.getString(iterKey);
									metaData.put(iterKey, iterValue);
								}

								DataHolder.mMetaData.add(metaData);
							}
						}
					}

					// Load Issue INFO
					Issue issueInfo = null;
					// For a single-issue product, a locally stored copy of the issue marks the
					// product as downloaded and becomes its details. When the local CRC differs
					// from the server's, the database row and the full-text tags are updated. The
					// tag key is the PDF file name without its extension, e.g. "issue12.pdf" gives
					// "issue12".
					if (product.getIssuesCount() == 1
							&& product.getLastIssue() != null) {
						issueInfo = PDFController.getInstance().getIssueInfo(
								ctx, product.getLastIssue().getId());

						if (issueInfo != null) {
							product.setDownloaded(true);
							issueInfo.setAlreadyDownloaded(true);
							product.setProductDetails(issueInfo);

							Issue lastIssue = product.getLastIssue();
							if (!issueInfo.getIssueCRC().equals(
									lastIssue.getIssueCRC())) {
								// MRDBAdapter aggiornamento modfiche
								MRDBAdapter dbAdapter = new MRDBAdapter();
								if (dbAdapter.createOrOpenDB(ctx) != null)
									dbAdapter.updateIssue(lastIssue, false);

								FTSController.storeDocumentTags(ctx, lastIssue
										.getPdfFileName().substring(0, lastIssue.getPdfFileName().lastIndexOf('.')), lastIssue
										.getIssueCountry(), lastIssue.getTags());
							}
						}
					}

					// With load_issue_first_level, the nested last_issue object is required
					// (getJSONObject throws otherwise), and its parsed issue replaces the details
					// set above. The downloaded state comes from the local lookup, which is null
					// unless the product has exactly one issue.
					if (ctx.getResources().getBoolean(R.bool.load_issue_first_level)) {

						Issue lastIssue2 = IssuesController.saveFromJsonIntoIssue(ctx,
								jsonProduct.getJSONObject("last_issue"),
								jsonProduct
										.optString(MRConstants.ProductListApiKeys.PRODUCT_CODE
												.toString()),
								jsonProduct
										.optString(MRConstants.ProductListApiKeys.PRODUCT_TITLE
												.toString()), product.getCrc());

						if (issueInfo != null) {
							product.setDownloaded(true);
							lastIssue2.setAlreadyDownloaded(true);
						} else {
							product.setDownloaded(false);
							lastIssue2.setAlreadyDownloaded(false);
						}

						product.setProductDetails(lastIssue2);
					}

					/* HANDLING DOWNLOADED PRODUCT INFO */
					validateProductCRC(ctx, product);

					// The product hash is written to the local issue records only when
					// IssuesController reports it as not yet handled for this product code.
					if (!IssuesController.isProductHashHandled(ctx,
							product.getProductCode())) {
						IssuesController.updateIssuesProductHash(ctx,
								product.getHash(), product.getProductCode());
					}
				}

				// Placeholders and complete products alike are added to the vector chosen before
				// the loop.
				if (!TextUtils.isEmpty(keywords)
						&& !DataHolder.isSearchingWithCall)
					DataHolder.mSearchProducts.add(product);
				else
					DataHolder.mEdicolaProducts.add(product);

				// Cover CRC handling runs for every product, placeholders included.
				Common.handleCoverCrc(ctx, product);
			}

			BeaconController.getNewInstance().updateAllPdfId();
		} catch (Exception e) {
			// Any exception, even one in a single product, stops the loop and returns the generic
			// error. The target vector keeps the products parsed up to that point.
			e.printStackTrace();
			return ctx.getString(R.string.operation_error);
		}

		return "";
	}

	/**
	 * Fetches a placeholder product's full data from its detail URL, with the session key appended
	 * (the literal "null" when absent). With in-app purchases, the subscription dates are appended
	 * as in the list load. Returns the product built from the subscriptions array, or null on any
	 * failure, including a non-zero server error code. It also appends to the shared id lists and
	 * mMetaData, replaces entries in mEdicolaProducts that have the same hash, and updates local
	 * issue records whose CRC changed.
	 */
	public Product getProductDetail(Context ctx, Product prod) {
		try {
			String urlCall = DataHolder.mBaseUrl
					+ prod.getDetailURL()
					+ "/sessionKey/"
					+ (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null"
							: DataHolder.mSessionKey);
			if (ctx.getResources().getBoolean(R.bool.enable_inapp_purchase)) {

				String combinedSku = ctx.getPackageName() + ".test.1a";

				Date purchaseDate = getSubscriptionPurchaseDate(ctx,
						combinedSku);
				long purchaseDateValue = 0;
				if (purchaseDate != null)
					purchaseDateValue = purchaseDate.getTime();

				Date expireDate = getSubscriptionExpireDate(ctx, combinedSku);
				long expireDateValue = 0;
				if (expireDate != null)
					expireDateValue = expireDate.getTime();

				urlCall += "/purchaseDate/" + purchaseDateValue + "/expireDate/"
						+ expireDateValue;
			}
			Log.d("--++++--url--++++-- ", urlCall);
			JSONObject jsonData = WebserviceController.getNewInstance()
					.callWebService(urlCall.replace("+", "%20"), true);
			if (jsonData == null) {
				Log.d("MobileReplica", "ATTENZIONE, errore requireBooksData");
				return null;
			}

			if (!jsonData.isNull(MRConstants.JsonErrorKeys.ERROR_CODE
					.toString())
					&& jsonData
							.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
									.toString()) != 0) {
				int errorCode = Common
						.getErrorDescr(jsonData
								.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
										.toString()));

				if (errorCode == -1) {
					return null;
				} else
					return null;
			}

			if (!jsonData
					.isNull(MRConstants.ProductListApiKeys.SHARE_STATUS
							.toString())) {
				PreferenceManager
						.getDefaultSharedPreferences(ctx)
						.edit()
						.putBoolean(
								"ENABLE_PDF_SHARE",
								jsonData.optBoolean(MRConstants.ProductListApiKeys.SHARE_STATUS
										.toString())).commit();
			}

			if (!jsonData.isNull("library_levels")) {
				PreferenceManager
						.getDefaultSharedPreferences(ctx)
						.edit()
						.putInt("LIBRARY_LEVELS",
								jsonData.optInt("library_levels"))
						.commit();
			}

			JSONArray jsonArray = jsonData
					.getJSONArray(MRConstants.ProductListApiKeys.SUBSCRIPTIONS
							.toString());

			// One Product object is reused for every array entry, so with several entries later
			// ones overwrite earlier fields, and this single object is what gets returned.
			Product newProduct = new Product();

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonProduct = (JSONObject) jsonArray.get(i);

				newProduct.setDetailStatus(AbstractProduct.DetailStatus.COMPLETE);
				newProduct.setProductCode(jsonProduct
						.getString(MRConstants.ProductListApiKeys.PRODUCT_CODE
								.toString()));
				newProduct.setProductTitle(jsonProduct
						.getString(MRConstants.ProductListApiKeys.PRODUCT_TITLE
								.toString()));
				newProduct.setIssuesUrl(jsonProduct
						.optString(MRConstants.ProductListApiKeys.ISSUES_URL
								.toString()));
				newProduct.setImageUrl(jsonProduct
						.getString(MRConstants.ProductListApiKeys.COVER_URL
								.toString()));
				newProduct.setType(jsonProduct
						.optString(MRConstants.ProductListApiKeys.TYPE
								.toString()));
				newProduct.setStoreTitle(jsonProduct.optString("store_title"));
				newProduct.setCategory(jsonProduct
						.optString(MRConstants.ProductListApiKeys.CATEGORY
								.toString()));
				newProduct.setIssuesCount(jsonProduct
						.optInt(MRConstants.ProductListApiKeys.ISSUES_COUNT
								.toString()));
				newProduct.setStatus(jsonProduct
						.optString(MRConstants.ProductListApiKeys.STATUS
								.toString()));
				newProduct.setDownloadSize(jsonProduct
						.optInt(MRConstants.ProductListApiKeys.DOWNLOAD_SIZE
								.toString()));
				newProduct.setOnlyShop(jsonProduct.optInt("only_shop"));

				newProduct
						.setBackgroundUrl(jsonProduct
								.optString(MRConstants.ProductListApiKeys.BACKGROUND_URL
										.toString()));
				newProduct.setCoverFileName(jsonProduct
						.getString(MRConstants.ProductListApiKeys.COVER_FILENAME
								.toString()));
				newProduct.setCoverCrc(jsonProduct.optString("cover_crc"));
				newProduct.setCrc(jsonProduct
						.optString(MRConstants.ProductListApiKeys.PRODUCT_CRC
								.toString()));
				newProduct
						.setHash(jsonProduct
								.optString(MRConstants.ProductListApiKeys.PRODUCT_HASH
										.toString()));
				newProduct
						.setFolderBackgroundUrl(jsonProduct
								.optString(MRConstants.ProductListApiKeys.FOLDER_BACKGROUND_URL
										.toString()));
				newProduct
						.setFolderBackgroundColor(jsonProduct
								.optString(MRConstants.ProductListApiKeys.FOLDER_BACKGROUND_COLOR
										.toString()));

				if (ctx.getResources().getBoolean(
						R.bool.category_color_from_server)) {
					newProduct.setCategoryColor(jsonProduct
							.getString(MRConstants.ProductListApiKeys.CATEGORY_COLOR
									.toString()));
				}
				newProduct.setCategoryCode(jsonProduct
						.optString(
								MRConstants.ProductListApiKeys.CATEGORY_CODE
										.toString()).replace(" ", "_"));

				/* Last Issue */
				newProduct.setLastIssue(IssuesController
						.saveFromJsonIntoIssue(ctx,
								jsonProduct
										.optJSONObject(MRConstants.ProductListApiKeys.LAST_ISSUE
												.toString()),
								newProduct.getProductCode(), newProduct
										.getProductTitle(), newProduct
										.getCrc()));

				// Same store-entry rules as in the list load. Here the id lists are not created,
				// so they must already exist from an earlier list load.
				JSONArray jsonArrayStore = jsonProduct
						.optJSONArray("store_info");

				if (jsonArrayStore != null) {
					List<StoreInfo> storeInfos = new ArrayList<StoreInfo>();

					for (int index_store = 0; index_store < jsonArrayStore
							.length(); index_store++) {
						JSONObject jsonStore = (JSONObject) jsonArrayStore
								.get(index_store);
						StoreInfo storeInfo = new StoreInfo();

						storeInfo.setSubscriptionDays(jsonStore
								.getInt("subscription_days"));
						storeInfo.setStorePrice(jsonStore
								.getString("store_price"));
						storeInfo.setStoreProductId(jsonStore
								.getString("store_prod_id"));

						if (jsonStore.optString("status") != null
								&& !jsonStore.optString("status").equals(
										"active")) {
							DataHolder.mServerProductIds.add(jsonStore
									.getString("store_prod_id"));
							DataHolder.mServerProdIdsDur.add(jsonStore
									.getString("store_prod_id")
									+ "§"
									+ storeInfo.getSubscriptionDays());
						}
						storeInfo.setPurchaseUrl(jsonStore
								.optString("purchase_url"));

						storeInfos.add(storeInfo);
					}
					newProduct.setStoreInfos(storeInfos);
				}

				// Search
				if (ctx.getResources().getBoolean(R.bool.enable_search)) {
					JSONArray jsonMetData = jsonProduct
							.optJSONArray("meta_data");
					if (jsonMetData != null) {
						for (int countMetData = 0; countMetData < jsonMetData
								.length(); countMetData++) {
							JSONObject jsonObject = (JSONObject) jsonMetData
									.get(countMetData);

							HashMap<String, String> metaData = new HashMap<String, String>();

							Iterator<String> itr = jsonObject.keys();
							while (itr.hasNext()) {
								String iterKey = itr.next();
								String iterValue = jsonObject.getString(iterKey);
								metaData.put(iterKey, iterValue);
							}

							DataHolder.mMetaData.add(metaData);
						}
					}
				}
				// Load Issue INFO

				Issue issueInfo = null;
				// The local lookup uses the last issue parsed above from the nested last_issue
				// object.
				if (newProduct.getIssuesCount() == 1) {
					issueInfo = PDFController.getInstance().getIssueInfo(ctx,
							newProduct.getLastIssue().getId());

					if (issueInfo != null) {
						newProduct.setDownloaded(true);
						issueInfo.setAlreadyDownloaded(true);
						newProduct.setProductDetails(issueInfo);
					}
				}

				if (ctx.getResources().getBoolean(R.bool.load_issue_first_level)) {

					Issue lastIssue2 = null;

					lastIssue2 = IssuesController.saveFromJsonIntoIssue(ctx,
							jsonProduct.getJSONObject("last_issue"),
							jsonProduct
									.optString(MRConstants.ProductListApiKeys.PRODUCT_CODE
											.toString()),
							jsonProduct
									.optString(MRConstants.ProductListApiKeys.PRODUCT_TITLE
											.toString()), newProduct.getCrc());

					if (issueInfo != null) {
						newProduct.setDownloaded(true);
						lastIssue2.setAlreadyDownloaded(true);

					} else {
						newProduct.setDownloaded(false);
						lastIssue2.setAlreadyDownloaded(false);
					}

					newProduct.setProductDetails(lastIssue2);
				}

				/* HANDLING DOWNLOADED PRODUCT INFO */
				validateProductCRC(ctx, newProduct);

				if (!IssuesController.isProductHashHandled(ctx,
						newProduct.getProductCode())) {
					IssuesController.updateIssuesProductHash(ctx,
							newProduct.getHash(), newProduct.getProductCode());
				}

				// aggiorno la lista dei prodotti per mantere le modifiche
				// (continues with the outer index)
				for (; i < DataHolder.mEdicolaProducts.size(); i++) {
					if (DataHolder.mEdicolaProducts.get(i).getHash().equals(
							newProduct.getHash())) {
						DataHolder.mEdicolaProducts.set(i, newProduct);
					}
				}

				Issue issue = newProduct.getLastIssue();
				// A stored copy of the last issue whose CRC differs from the server's gets its
				// database row and full-text tags updated, keyed by the file name without its
				// extension.
				Issue lastOpenedIssue = PDFController.getInstance()
						.getIssueInfo(ctx, newProduct.getLastIssue().getId());
				if (lastOpenedIssue != null) {

					if (!lastOpenedIssue.getIssueCRC().equals(
							issue.getIssueCRC())) {
						// MRDBAdapter aggiornamento modfiche
						MRDBAdapter dbAdapter = new MRDBAdapter();
						if (dbAdapter.createOrOpenDB(ctx) != null)
							dbAdapter.updateIssue(issue, false);

						FTSController.storeDocumentTags(ctx, issue
								.getPdfFileName().substring(0, issue.getPdfFileName().lastIndexOf('.')), issue
								.getIssueCountry(), issue.getTags());
					}
				}
				Common.handleCoverCrc(ctx, newProduct);
			}

			BeaconController.getNewInstance().updateAllPdfId();
			return newProduct;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reloads one issue from its detail URL and takes the first element of the issues array. The
	 * refreshed issue replaces every entry in DataHolder.issues with the same last-issue hash.
	 * Download state (last page, last date, cover, version) is then copied from installed copies
	 * onto every issue that has an id. Returns the refreshed issue, or null on any exception; a
	 * null server reply also ends up there.
	 */
	public Issue getIssueDetail(Context ctx, Issue lastIssue) {
		try {
			String urlCall = DataHolder.mBaseUrl
					+ lastIssue.getDetailURL()
					+ "/sessionKey/"
					+ (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null"
							: URLEncoder
									.encode(DataHolder.mSessionKey, "utf-8"));
			JSONObject jsonObject = WebserviceController.getNewInstance()
					.callWebService(urlCall, true);
			JSONObject jsonObject2 = jsonObject
					.getJSONArray(MRConstants.IssueApiKeys.ISSUES.toString())
					.getJSONObject(0);
			Issue refreshedIssue = IssuesController
					.saveFromJsonIntoIssue(
							ctx,
							jsonObject2,
							jsonObject2.getString(MRConstants.ProductListApiKeys.PRODUCT_CODE
									.toString()), jsonObject2
									.getString("prod_title"), jsonObject2
									.getString("prod_crc"));

			// refresh
			if (DataHolder.issues != null) {
				for (int j = 0; j < DataHolder.issues.length; j++) {
					if (DataHolder.issues[j].getLastIssueHash().equals(
							refreshedIssue.getLastIssueHash())) {

						DataHolder.issues[j] = refreshedIssue;
					}
				}

				// Installed issues of the refreshed issue's product are fetched once and matched
				// to each issue by id, ignoring case, through compareWithInstalledIssues.
				Issue[] installedIssue = PDFController.getInstance()
						.getProductIssues(ctx, refreshedIssue.getProdCode(),
								"-1", "-1", "-1");

				for (int j = 0; j < DataHolder.issues.length
						&& installedIssue != null; j++) {
					if (DataHolder.issues[j].getId() != null) {
						int index = compareWithInstalledIssues(
								DataHolder.issues[j].getId(), installedIssue);

						// An issue with no installed match is explicitly marked as not downloaded,
						// which clears any earlier flag.
						DataHolder.issues[j].setAlreadyDownloaded(index != -1);

						if (index != -1) {
							DataHolder.issues[j]
									.setLastOpenedPage(installedIssue[index]
											.getLastOpenedPage());
							DataHolder.issues[j]
									.setLastOpenedDate(installedIssue[index]
											.getLastOpenedDate());
							DataHolder.issues[j]
									.setCover(installedIssue[index].getCover());
							DataHolder.issues[j].setIssueVersion(installedIssue[index]
									.getIssueVersion());
						}
					}
				}
			}

			Issue lastOpenedIssue = PDFController.getInstance().getIssueInfo(
					ctx, refreshedIssue.getId());

			// Only complete issues that have a stored copy with a different CRC trigger the
			// database and tag update.
			if (refreshedIssue.getDetailStatus() == AbstractProduct.DetailStatus.COMPLETE
					&& lastOpenedIssue != null
					&& !lastOpenedIssue.getIssueCRC().equals(
							refreshedIssue.getIssueCRC())) {
				// MRDBAdapter aggiornamento modfiche
				MRDBAdapter dbAdapter = new MRDBAdapter();
				if (dbAdapter.createOrOpenDB(ctx) != null)
					dbAdapter.updateIssue(refreshedIssue, false);

				FTSController
						.storeDocumentTags(
								ctx,
								refreshedIssue
										.getPdfFileName()
										.substring(
												0,
												refreshedIssue.getPdfFileName()
														.lastIndexOf('.')),
								refreshedIssue.getIssueCountry(),
								refreshedIssue.getTags());
			}

			return refreshedIssue;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds DataHolder.newEdicolaRecords, a map from product id to the titles of that product's
	 * new issues, from the issues object in the server reply.
	 */
	public void getEdicolaNewIssues(Context ctx) {
		int DAY_INTERVAL = ctx.getResources().getInteger(
				R.integer.edicola_issue_is_new_within_days_timeframe);

		// The last open date is divided by 1000 and the configured day window is subtracted in
		// seconds. For example, 1,700,000,000,000 with 7 days gives 1,700,000,000 − 604,800 =
		// 1,699,395,200.
		String last_refresh_date = String.valueOf(SettingsController
				.getLastOpenDate(ctx) / 1000L - DAY_INTERVAL * 24 * 60 * 60);

		String platform = "android";
		if (Common.isTV(ctx)) {
			platform = "AndroidTV";
		}

		String urlCall = DataHolder.mBaseUrl
				+ ctx.getString(R.string.get_new_records_api,
						DataHolder.mAppId, DataHolder.mUser, platform,
						Common.getDeviceUniqueId(ctx),
						last_refresh_date,
						LanguageController.getSavedLanguage(ctx));

		JSONObject jsonData = WebserviceController.getNewInstance()
				.callWebService(urlCall, false);
		// The map is filled locally and assigned once at the end. If the reply is null or
		// malformed, the exception is printed, and the empty or partly filled map is still
		// published.
		HashMap<String, String[]> newrecords = new HashMap<String, String[]>();
		try {
			JSONObject jsonobject = jsonData.getJSONObject("issues");
			Iterator<String> itr = jsonobject.keys();
			ArrayList<String> keys = new ArrayList<String>();
			while (itr.hasNext()) {
				keys.add(itr.next());
			}
			for (int i = 0; i < keys.size(); i++) {
				String productId = keys.get(i);
				JSONArray jsonarray = jsonobject.getJSONArray(productId);

				String[] titles = new String[jsonarray.length()];
				for (int j = 0; j < jsonarray.length(); j++) {
					titles[j] = jsonarray.getString(j);
				}
				newrecords.put(productId, titles);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		DataHolder.newEdicolaRecords = newrecords;

	}

	/**
	 * Runs only when the server supplied a product CRC. If that CRC differs from the one stored
	 * for the product code (including when none is stored), the local issue records are refreshed.
	 * With category_on_issue_level only the title is updated; otherwise title, CRC and category
	 * data are updated. In that case the file named by the product's cover file name is deleted
	 * from the files directory, but only when it differs from the last issue's cover file name.
	 */
	private void validateProductCRC(Context ctx, Product prod) {
		// compare the server crc of the product with the crc of the local
		// records
		if (StringUtils.isNotEmpty(prod.getCrc())) {
			String productCRC = IssuesController.getProductCRC(ctx,
					prod.getProductCode());

			// if the server crc for this product is different the crc
			// stored locally on the app then update the local record
			if (!prod.getCrc().equals(productCRC)) {
				if (ctx.getResources().getBoolean(
						R.bool.category_on_issue_level)) {
					PDFController.getInstance().updateIssuesProductTitle(ctx,
							prod.getProductTitle(), prod.getProductCode());
				} else {
					// il crc per questo prodotto sul server è differente
					// da quello salvato localmente, quindi bisogna
					// raggiornare l'informazioni dei prodotti scaricati
					IssuesController.updateIssuesProductInfo(ctx,
							prod.getProductTitle(), prod.getProductCode(),
							prod.getCrc(), prod.getCategory(),
							prod.getCategoryCode(), prod.getCategoryColor());
				}

				if (prod.getLastIssue() != null
						&& !prod.getCoverFileName().equals(
								prod.getLastIssue().getCoverFileName())) {
					File oldCover = new File(ctx.getFilesDir()
							.getAbsolutePath()
							+ File.separator
							+ prod.getCoverFileName());
					oldCover.delete();
				}
			}
		}
	}

	// order modes: 5 = by date, 6 = by title, 4 = by category
	public void orderLoadedProducts(Context ctx, boolean ida) {
		// The mode is read from the saved OrderType preference (default 5) when save_last_oder is
		// set, and from the configured default otherwise; on TV it is always 4. ida chooses the
		// search vector, otherwise the newsstand vector. The sorted result is stored back and the
		// mode is recorded in DataHolder.currentOrder.
		try {
			int orderMode;

			if (ctx.getResources().getBoolean(R.bool.save_last_oder)) {
				orderMode = ctx.getSharedPreferences("MyPref",
						Context.MODE_PRIVATE).getInt("OrderType", 5);

			} else {
				orderMode = ctx.getResources().getInteger(
						R.integer.default_order_mode);
			}

			// on TV always order by category
			if (Common.isTV(ctx))
				orderMode = 4;

			DataHolder.currentOrder = orderMode;
			if (ida)
				DataHolder.mSearchProducts = orderProducts(ctx,
						DataHolder.mSearchProducts, orderMode);
			else {
				if (DataHolder.mEdicolaProducts != null) {
					DataHolder.mEdicolaProducts = orderProducts(ctx,
							DataHolder.mEdicolaProducts, orderMode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Case-insensitive title order, done by comparing upper-cased titles, so "abc" and "ABC" tie.
	 */
	private class ProductSortByTitle implements Comparator<Product> {
		@Override
		public int compare(Product arg0, Product arg1) {
			return arg0.getProductTitle().toUpperCase(Locale.getDefault())
					.compareTo(arg1.getProductTitle().toUpperCase());
		}
	}

	/**
	 * Descending order of upper-cased type; multiplying by -1 reverses String.compareTo.
	 */
	private class ProductSortByType implements Comparator<Product> {
		@Override
		public int compare(Product arg0, Product arg1) {
			return arg0.getType().toUpperCase(Locale.getDefault())
					.compareTo(arg1.getType().toUpperCase()) * -1;
		}
	}

	private class ProductSortByCategory implements Comparator<Product> {
		@Override
		public int compare(Product arg0, Product arg1) {
			return arg0.getCategory().toUpperCase(Locale.getDefault())
					.compareTo(arg1.getCategory().toUpperCase());
		}
	}

	private class ProductSortByOnlyShop implements Comparator<Product> {
		@Override
		public int compare(Product arg0, Product arg1) {
			return arg0.getOnlyShop().compareTo(arg1.getOnlyShop());
		}
	}

	/**
	 * Newest first. A complete product uses its last issue's date. A placeholder converts its
	 * last-issue timestamp from seconds to milliseconds, e.g. 1,600,000,000 becomes
	 * 1,600,000,000,000. Any other detail status keeps the current time and sorts ahead of
	 * products with past dates.
	 */
	private class ProductSortByDateDesc implements Comparator<Product> {
		@Override
		public int compare(Product arg0, Product arg1) {
			// Some kind of issues has no date, so they will ends up with today's date...
			Date lastIssueDate0=new Date();
			Date lastIssueDate1=new Date();
			
			// If details for product are loaded, consider issue date
			if (arg0.getDetailStatus() == AbstractProduct.DetailStatus.COMPLETE)
				lastIssueDate0 = arg0.getLastIssue().getIssueDate();
			else if (arg0.getDetailStatus() == AbstractProduct.DetailStatus.PLACEHOLDER)
				lastIssueDate0 = new Date(arg0.getLastIssueTimestamp() * 1000);
			
			if (arg1.getDetailStatus() == AbstractProduct.DetailStatus.COMPLETE)
				lastIssueDate1 = arg1.getLastIssue().getIssueDate();
			else if (arg1.getDetailStatus() == AbstractProduct.DetailStatus.PLACEHOLDER)
				lastIssueDate1 = new Date(arg1.getLastIssueTimestamp() * 1000);
			
			
			return (lastIssueDate0.compareTo(lastIssueDate1) * -1);
		}
	}

	/**
	 * Sorts the given vector in place for mode 5 (date, newest first), 6 (title) or 4 (category),
	 * and skips lists of one or fewer. Any other mode returns the vector unchanged. Mode 4 relies
	 * on Collections.sort being stable, so the earlier title pass survives the category pass; on
	 * TV that title pass is skipped. On TV with tv_order_by_category, a new vector from
	 * orderTvProductByCategory is returned instead.
	 */
	public Vector<Product> orderProducts(Context ctx,
			Vector<Product> mProductsVector, int mode) {
		if (mode == 5) {
			if (mProductsVector.size() > 1)
				Collections.sort(mProductsVector, new ProductSortByDateDesc());
		} else if (mode == 6) {
			if (mProductsVector.size() > 1)
				Collections.sort(mProductsVector, new ProductSortByTitle());
		} else if (mode == 4) {
			if (mProductsVector.size() > 1) {
				if (!Common.isTV(ctx))
					Collections.sort(mProductsVector, new ProductSortByTitle());
				// And then order by category -> the title order will not be
				// broken
				Collections
						.sort(mProductsVector, new ProductSortByCategory());

				if (ctx.getResources()
						.getBoolean(R.bool.tv_order_by_category)
						&& Common.isTV(ctx)) {
					mProductsVector = orderTvProductByCategory(mProductsVector);
				}
			}
		}
		return mProductsVector;
	}

	// utility per ordinare per categoria
	public Vector<Product> orderTvProductByCategory(
			Vector<Product> mProductsVector) {
		// Builds a new vector by walking the category map's values in their iteration order and
		// adding the products of each category. Products whose category is not among those values
		// are left out, and a category value listed twice would add its products twice.
		Vector<Product> tempOrdered = new Vector<Product>();
		for (String category : AreaCategoryController.sCategoriesMap.values()) {
			for (int index = 0; index < mProductsVector.size(); index++) {
				if (mProductsVector.get(index).getCategory().equals(category))
					tempOrdered.add(mProductsVector.get(index));
			}
		}

		return tempOrdered;
	}

	private class IssueSortByDateDesc implements Comparator<Issue> {
		@Override
		public int compare(Issue issue1, Issue issue2) {
			
			// Newest issue first; every issue must have a date, or compareTo throws.
			return (issue1.getIssueDate().compareTo(issue2.getIssueDate()) * -1);
		}
	}

	private class IssueSortByTitle implements Comparator<Issue> {
		@Override
		public int compare(Issue rivista1, Issue rivista2) {
			return rivista1.getIssueTitle().compareTo(rivista2.getIssueTitle());
		}
	}

	public Issue[] orderIssues(Issue[] mIssues, int mode) {
		List<Issue> mIssuesList;
		// Arrays.asList wraps the array without copying, so sorting the list reorders mIssues
		// itself. toArray then copies into that same array, which is returned. Only modes 5 and 6
		// sort; other modes return the array as it was.
		mIssuesList = Arrays.asList(mIssues);

		if (mode == 5)
			Collections.sort(mIssuesList, new IssueSortByDateDesc());
		else if (mode == 6)
			Collections.sort(mIssuesList, new IssueSortByTitle());

		Issue[] mIssuesArray = mIssuesList.toArray(mIssues);

		return mIssuesArray;
	}

	private class RivistaSortByTitle implements Comparator<Issue> {
		@Override
		public int compare(Issue rivista1, Issue rivista2) {
			return rivista1.getIssueTitle().toUpperCase(Locale.getDefault())
					.compareTo(rivista2.getIssueTitle().toUpperCase());
		}
	}

	private class RivistaSortByCategory implements Comparator<Issue> {
		@Override
		public int compare(Issue rivista1, Issue rivista2) {
			return rivista1.getCategory().toUpperCase(Locale.getDefault())
					.compareTo(rivista2.getCategory().toUpperCase());
		}
	}

	private class RivistaSortByDateDesc implements Comparator<Issue> {
		@Override
		public int compare(Issue issue1, Issue issue2) {
			return (issue1.getIssueDate().compareTo(issue2.getIssueDate()) * -1);
		}
	}

	// stesso utility per le issue
	public Issue[] orderRivista(Issue[] mIssues, int mode) {
		// Sorts the backing array in place, like orderIssues, but compares titles
		// case-insensitively. Mode 4 adds a title pass followed by a stable category pass. Lists
		// of one or fewer are not sorted.
		List<Issue> mIssuesList;
		mIssuesList = Arrays.asList(mIssues);

		if (mode == 5) {
			if (mIssuesList.size() > 1)
				Collections.sort(mIssuesList, new RivistaSortByDateDesc());
		} else if (mode == 6) {
			if (mIssuesList.size() > 1)
				Collections.sort(mIssuesList, new RivistaSortByTitle());
		} else if (mode == 4) {
			if (mIssuesList.size() > 1) {
				Collections.sort(mIssuesList, new RivistaSortByTitle());
				// And then order by category -> the title order will not be
				// broken
				Collections.sort(mIssuesList, new RivistaSortByCategory());
			}
		}

		Issue[] mIssuesArray = mIssuesList.toArray(mIssues);

		return mIssuesArray;
	}

	/**
	 * Returns {username, password} of the current user from the local database. It returns the
	 * literal strings "null", "null" when the database cannot be opened, no user exists or an
	 * exception occurs. isUserExpired and searchUserData test for those literals.
	 */
	public String[] getUserData(Context ctx) {

		String[] userData = { "null", "null" };
		try {
			MRDBAdapter dbAdapter = new MRDBAdapter();
			if (dbAdapter.createOrOpenDB(ctx) == null) {
				return userData;
			}

			User user = dbAdapter.getCurrentUser();
			dbAdapter.close();

			if (user != null) {
				String password = user.getPassword();
				userData[0] = user.getUsername();
				userData[1] = password;
			}

		} catch (Exception e) {
			e.getMessage();
		}

		return userData;
	}

	/**
	 * Stores the credentials as a new user or overwrites the current user, then saves
	 * UNBLOCK_END_DATE. That value is now plus login_expiring_hours, or -1 when the setting is
	 * zero or negative; e.g. 24 hours gives now + 24 × 3,600,000 = now + 86,400,000 ms. When
	 * cypher.txt is not found under the app folder path, createFile writes it. Exceptions are
	 * swallowed.
	 */
	public static void saveUserData(Context ctx, String user, String pwd,
			boolean newUser) {

		try {
			MRDBAdapter dbAdapter = new MRDBAdapter();

			long unblock_end_date = -1;

			if (ctx.getResources()
					.getInteger(R.integer.login_expiring_hours) > 0) {
				unblock_end_date = System.currentTimeMillis()
						+ ctx.getResources().getInteger(
								R.integer.login_expiring_hours)
						* 60 * 60 * 1000;
			}

			// If the first open fails, the method waits 100 ms and tries once more before using
			// the adapter. Thread.interrupted() clears the interrupt flag if the sleep was
			// interrupted.
			if (dbAdapter.createOrOpenDB(ctx) == null) {
				// wait and try another time
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.interrupted();
				}
				dbAdapter.createOrOpenDB(ctx);
			}

			if (newUser) {
				dbAdapter.insertIntoUsers(user, pwd, "", true);
			} else {
				dbAdapter.updateCurrentUser(user, pwd);
			}

			dbAdapter.close();

			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(ctx).edit();

			editor.putLong("UNBLOCK_END_DATE", unblock_end_date);
			editor.commit();

			File cyperFile = new File(Common.getAppFolderPath(ctx)
					+ "cypher.txt");
			if (!cyperFile.exists()) {
				createFile(ctx, "cypher.txt");
			}

		} catch (Exception e) {
			e.getMessage();
		}

	}

	/**
	 * Removes the current user with the same single 100 ms retry as saveUserData. It then resets
	 * UNBLOCK_END_DATE to 0, which isUserExpired treats as already passed.
	 */
	void deleteCurrentUser(Context ctx) {

		MRDBAdapter dbAdapter = new MRDBAdapter();

		if (dbAdapter.createOrOpenDB(ctx) == null) {
			// wait and try another time
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.interrupted();
			}
			dbAdapter.createOrOpenDB(ctx);
		}

		dbAdapter.deleteCurrentUser();
		dbAdapter.close();

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(ctx).edit();
		editor.putLong("UNBLOCK_END_DATE", 0);
		editor.commit();

	}

	/**
	 * Starts a session from the stored credentials. When the username in the user preferences
	 * matches the stored user, DataHolder.sUser gets that name and its bypass-QR flag. With no
	 * stored user, it clears mUser, sets LoginMessage to "Show" if it was unset, and starts a
	 * product load without a login. Otherwise it starts a LoginTask with the stored credentials.
	 * These tasks, and the device sync task when sync_user_device is set, run in parallel on the
	 * thread-pool executor, so they can finish in any order.
	 */
	public void searchUserData(Context ctx) {
		try {
			String[] userData = getUserData(ctx);

			SharedPreferences sharedPref = ctx.getSharedPreferences(
					ctx.getString(R.string.user_prefs_file_key),
					Context.MODE_PRIVATE);
			String username = sharedPref.getString(
					ctx.getString(R.string.username_pref_key), "");
			if (username.equals(userData[0])) {
				boolean bypassQr = sharedPref.getBoolean(
						ctx.getString(R.string.bypass_qr_pref_key), false);

				User user = new User();
				user.setUsername(username);
				user.setBypassQr(bypassQr);

				DataHolder.sUser = user;
			}

			if (userData[0].equals("null") && userData[1].equals("null")) {
				sharedPref = ctx.getSharedPreferences(
						ctx.getString(R.string.shared_pref_name),
						Context.MODE_PRIVATE);

				if (sharedPref.getString("LoginMessage", "").equals(
						"")) {
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("LoginMessage", "Show");
					editor.commit();
				}

				DataHolder.mUser = "";

				new LoadEdicolaLevel1Task(ctx, null, userData[1], null)
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new LoginTask(ctx, userData[0], userData[1], null, true)
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
			}

			if (ctx.getResources().getBoolean(R.bool.sync_user_device)) {
				new DeviceStatusTask(ctx, MobileReplicaController
						.getNewInstance().getDeviceSync(ctx))
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
			}

		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Fills DataHolder.issues with the product's issues and returns an empty string, or an error
	 * text. With a positive issues_count, exactly that many entries are read, so the issues array
	 * must be at least that long. With zero, a one-element array holds the parsed last_issue
	 * object. A negative count leaves the previous DataHolder.issues in place. Cached covers are
	 * attached, and changed local records and tags are updated. Download state is then copied from
	 * installed issues as in getIssueDetail.
	 */
	public String getEdicolaLevel2Issues(Context ctx, Product prod) {
		String errorMsg = "";

		try {
			String urlCall = DataHolder.mBaseUrl
					+ prod.getIssuesUrl()
					+ "/sessionKey/"
					+ (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null"
							: URLEncoder
									.encode(DataHolder.mSessionKey, "utf-8"));

			JSONObject jsonResponse = WebserviceController.getNewInstance()
					.callWebService(urlCall, true);

			Log.d("---Second Level---", DataHolder.mBaseUrl
					+ prod.getIssuesUrl());

			if (jsonResponse == null) {
				return ctx.getString(R.string.operation_error);
			}

			if (!jsonResponse.isNull(MRConstants.JsonErrorKeys.ERROR_CODE
					.toString())
					&& jsonResponse.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
							.toString()) != 0) {
				int errorCode = Common
						.getErrorDescr(jsonResponse
								.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
										.toString()));

				if (errorCode == -1)
					return jsonResponse
							.getString(MRConstants.JsonErrorKeys.ERROR_DESCRIPTION
									.toString());
				else
					return ctx.getString(errorCode);
			}

			int count = jsonResponse.optInt("issues_count");
			if (count > 0) {
				DataHolder.issues = new Issue[count];

				JSONArray jsonList = jsonResponse.getJSONArray("issues");

				for (int i = 0; i < count; i++) {

					JSONObject jsonObject = jsonList.getJSONObject(i);
					DataHolder.issues[i] = IssuesController
							.saveFromJsonIntoIssue(
									ctx,
									jsonObject,
									jsonResponse
											.getString(MRConstants.ProductListApiKeys.PRODUCT_CODE
													.toString()), jsonResponse
											.getString("prod_title"), prod
											.getCrc());

					// A valid cached cover file is decoded and stored on the issue as a byte
					// array; for an installed issue, the installed cover set below replaces it.
					if (Common.isBitmapCacheFileValid(ctx,
							DataHolder.issues[i].getCoverFileName())) {
						Bitmap bitmap = Common.loadBitmapFromCache(ctx,
								DataHolder.issues[i].getCoverFileName());
						if (bitmap != null)
							DataHolder.issues[i].setCover(Common
									.convertBitmapToByteArray(ctx, bitmap));
					}

					Issue lastIssue = DataHolder.issues[i];

					Issue lastOpenedIssue = PDFController.getInstance()
							.getIssueInfo(ctx, lastIssue.getId());

					if (lastIssue.getDetailStatus() == AbstractProduct.DetailStatus.COMPLETE
							&& lastOpenedIssue != null
							&& !lastOpenedIssue.getIssueCRC().equals(
									lastIssue.getIssueCRC())) {
						// MRDBAdapter aggiornamento modfiche
						MRDBAdapter dbAdapter = new MRDBAdapter();
						if (dbAdapter.createOrOpenDB(ctx) != null)
							dbAdapter.updateIssue(lastIssue, false);

						FTSController.storeDocumentTags(ctx, lastIssue
								.getPdfFileName().substring(0, lastIssue.getPdfFileName().lastIndexOf('.')), lastIssue
								.getIssueCountry(), lastIssue.getTags());
					}
				}
			} else if (count == 0) {

				DataHolder.issues = new Issue[1];
				DataHolder.issues[0] = IssuesController.saveFromJsonIntoIssue(
						ctx, jsonResponse.optJSONObject("last_issue"),
						prod.getProductCode(), prod.getProductTitle(),
						prod.getCrc());
			}

			// Installed issues are fetched once per call and matched to each listed issue by id,
			// ignoring case.
			Issue[] installedIssue = PDFController
					.getInstance().getProductIssues(ctx, prod.getProductCode(),
							"-1", "-1", "-1");

			for (int j = 0; j < DataHolder.issues.length
					&& installedIssue != null; j++) {
				if (DataHolder.issues[j].getId() != null) {
					int index = compareWithInstalledIssues(
							DataHolder.issues[j].getId(), installedIssue);

					DataHolder.issues[j].setAlreadyDownloaded(index != -1);

					if (index != -1) {
						DataHolder.issues[j]
								.setLastOpenedPage(installedIssue[index]
										.getLastOpenedPage());
						DataHolder.issues[j]
								.setLastOpenedDate(installedIssue[index]
										.getLastOpenedDate());
						DataHolder.issues[j].setCover(installedIssue[index]
								.getCover());
						DataHolder.issues[j]
								.setIssueVersion(installedIssue[index]
										.getIssueVersion());
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return ctx.getString(R.string.operation_error);
		}

		return errorMsg;
	}

	public static String getActualUsername(Context context) {
		// Reads the userName key from the default preferences; null when it was never stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"userName", null);
	}

	/**
	 * An expiry setting of exactly -1 disables expiry. Otherwise the user counts as expired when
	 * no user is stored, or when the stored user differs from the username in the user preferences
	 * file. A matching user is expired when the current time is past UNBLOCK_END_DATE, which reads
	 * as 0 when it is missing.
	 */
	public static boolean isUserExpired(Context context) {

		boolean isExpired = false;

		long actualTime = System.currentTimeMillis();

		// if login expire hours is disabled(-1) then return false
		if (context.getResources().getInteger(R.integer.login_expiring_hours) == -1) {
			isExpired = false;
			return isExpired;
		}

		String[] userData = MobileReplicaController.getNewInstance()
				.getUserData(context);

		String username = context.getSharedPreferences(
				context.getString(R.string.user_prefs_file_key),
				Context.MODE_PRIVATE).getString(
				context.getString(R.string.username_pref_key), "");

		// get expire time
		long expireTime = PreferenceManager.getDefaultSharedPreferences(context)
				.getLong("UNBLOCK_END_DATE", 0);

		// userData[0] = current user
		if (userData[0].equals(username) && !userData[0].equals("null")) {

			if (actualTime > expireTime) {
				isExpired = true;
			}
		} else {
			// current user is null
			isExpired = true;
		}
		return isExpired;
	}

	/*
	 * handling product pictures.
	 */
	public void insertProductCover(Context ctx, String alias, byte[] blob) {

		// Stores the cover bytes under the alias, then closes the database; does nothing when the
		// database cannot be opened.
		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(ctx) == null)
			return;

		dbAdapter.insertProductCover(new ProductCover(alias, blob));
		dbAdapter.close();
	}

	public void deleteProductCover(Context ctx, String alias) {

		// Removes the cover stored under the alias; does nothing when the database cannot be
		// opened.
		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(ctx) == null)
			return;

		dbAdapter.deleteProductCover(alias);
		dbAdapter.close();
	}

	public void insertCover(Context ctx, String filename, String cover_crc) {

		// Records the CRC string for a cover file name; does nothing when the database cannot be
		// opened. downloadIssueCoverTV calls it after saving a cover.
		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(ctx) == null)
			return;

		dbAdapter.insertCover(filename, cover_crc);
		dbAdapter.close();
	}

	public String getCoverCrc(Context ctx, String filename) {

		// Returns the stored cover CRC for a file name, or an empty string when the database
		// cannot be opened.
		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(ctx) == null)
			return "";

		String cover_crc = dbAdapter.getCover(filename);
		dbAdapter.close();
		return cover_crc;
	}

	public void deleteCover(Context ctx, String filename) {

		// Removes the cover CRC record for a file name; does nothing when the database cannot be
		// opened.
		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(ctx) == null)
			return;

		dbAdapter.deleteCover(filename);
		dbAdapter.close();
	}

	/**
	 * Linear search that returns the index of the first installed issue whose id equals id,
	 * ignoring case, or -1 when none matches or the array is null. For example, "A7" matches an
	 * installed id "a7".
	 */
	private int compareWithInstalledIssues(String id, Issue[] installedIssues) {
		if (installedIssues == null)
			return -1;
		int n = installedIssues.length, i = 0;
		while ((i < n) && !(id.equalsIgnoreCase(installedIssues[i].getId())))
			i++;
		return (i < n) ? i : -1;
	}

	public Bitmap downloadIssueCover(Context ctx, String bitmapUrl,
			String coverName) {
		// Delegates with forceDownload set to false, so a valid cached cover is used when one
		// exists.
		return downloadIssueCover(ctx, bitmapUrl, coverName, false);
	}

	/**
	 * Returns null when offline, even if a cached cover exists. Otherwise it returns the cached
	 * bitmap unless forceDownload is set. Then it makes up to three attempts to stream the cover
	 * from bitmapUrl (with the session key path segment) into the cache and decode it. A null
	 * stream or an undecodable file uses up one attempt. Null is returned after the third failure
	 * or on any exception.
	 */
	public Bitmap downloadIssueCover(Context ctx, String bitmapUrl,
			String coverName, boolean forceDownload) {
		try {
			if (!SettingsController.isOnline(ctx)) {
				return null;
			}

			// use the cached cover unless a new download is forced
			if (!forceDownload) {
				if (Common.isBitmapCacheFileValid(ctx, coverName)) {
					Bitmap loadedBitmap = Common.loadBitmapFromCache(ctx,
							coverName);
					if (loadedBitmap != null)
						return loadedBitmap;
				}
			}

			String urlCall = bitmapUrl
					+ "/sessionKey/"
					+ (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null"
							: URLEncoder
									.encode(DataHolder.mSessionKey, "utf-8"));

			Bitmap loadedBitmap = null;
			int retry = 0;
			while (retry < 3) {

				InputStream coverIS = WebserviceController
						.getNewInstance().returnInStream(urlCall);

				if (coverIS != null) {
					Common.saveFileInCache(ctx, coverIS, coverName);
					coverIS.close();

					loadedBitmap = Common.loadBitmapFromCache(ctx, coverName);

					if (loadedBitmap != null)
						return loadedBitmap;
				}

				retry++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Variant that works on a raw connection. Returns null when offline or when no connection is
	 * obtained. No session key is appended to the URL. Up to three attempts are made; an attempt
	 * that does not give HTTP 200 and a decodable file moves on to the next one.
	 */
	public Bitmap downloadIssueCoverTV(Context ctx, String bitmapUrl,
			String coverName) {
		try {
			if (!SettingsController.isOnline(ctx)) {
				return null;
			}

			int retry = 0;
			while (retry < 3) {
				HttpURLConnection urlConnection = WebserviceController
						.getNewInstance().returnInStreamTV(bitmapUrl);

				if (urlConnection == null)
					return null;

				String contentType = urlConnection.getContentType();
				// A non-empty content type other than image/jpeg ends the method at once and
				// returns whatever cover is cached, possibly null. An empty content type goes on
				// to the response code check.
				if (StringUtils.isNotEmpty(contentType)
						&& !contentType.equals("image/jpeg")) {
					// not valid covers: if contentType is not jpeg the old
					// cached cover is returned
					return Common.loadBitmapFromCache(ctx, coverName);
				}

				if (urlConnection.getResponseCode() == 200) {
					InputStream coverIS = new BufferedInputStream(
							urlConnection.getInputStream());
					Common.saveFileInCache(ctx, coverIS, coverName);

					if (ctx.getResources().getBoolean(
							R.bool.handle_cover_with_crc)) {
						// With handle_cover_with_crc, the saved file's checksum is stored as eight
						// lowercase hex digits, zero-padded, e.g. 0x1a2b gives "00001a2b".
						insertCover(
								ctx,
								coverName,
								String.format(
										"%08x",
										Common.checksumBufferedInputStream(ctx.getFilesDir()
												.getAbsolutePath()
												+ File.separator
												+ coverName)));
					}

					Bitmap cover = Common.loadBitmapFromCache(ctx, coverName);
					coverIS.close();

					if (cover != null) {
						return cover;
					}
				}
				retry++;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return null;
	}

	public void insertDeviceSyncIntoAppDB(Context ctx, String key, String type) {
		// Queues a device sync record (key and type) in the local table; skipped when the database
		// cannot be opened.
		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(ctx) == null)
			return;

		dbAdapter.insertIntoSyncDeviceTable(ctx, key, type);
		dbAdapter.close();
	}

	public void deleteDeviceSyncFromKey(Context ctx, String key) {

		// Removes the queued sync record with the given key; skipped when the database cannot be
		// opened.
		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(ctx) == null)
			return;

		dbAdapter.deleteFromSyncDeviceTable(key);
		dbAdapter.close();

	}

	DeviceStatus[] getDeviceSync(Context ctx) {
		// Returns the queued device sync records, which searchUserData passes to DeviceStatusTask,
		// or null when the database cannot be opened.
		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(ctx) == null)
			return null;

		DeviceStatus[] deviceStatus = dbAdapter.getSyncDevice();
		dbAdapter.close();

		return deviceStatus;
	}

	/**
	 * Sends one device status as Base64 JSON appended to the manageDevice/data/ path, and returns
	 * the key from the reply. Null means failure: no reply, a non-zero error code, or an
	 * exception. A reply without an error code counts as success because optInt returns 0, and a
	 * success reply without a key gives an empty string.
	 */
	public String sendDeviceStatusToServer(DeviceStatus deviceStatus) {
		try {
			String urlCall = DataHolder.mBaseUrl + "manageDevice/data/";

			JSONObject deviceData = new JSONObject();

			deviceData.put("action", deviceStatus.getAction());
			deviceData.put("userId", deviceStatus.getUserId());
			deviceData.put("key", deviceStatus.getKey());
			deviceData.put("platform", deviceStatus.getPlatform());
			deviceData.put("uuid", deviceStatus.getUuid());

			urlCall += Base64.encode(deviceData.toString().getBytes());

			JSONObject jsonData = WebserviceController.getNewInstance()
					.callWebService(urlCall.replace("+", "%20"), true);
			if (jsonData == null) {
				return null;
			}

			if (jsonData.optInt(MRConstants.JsonErrorKeys.ERROR_CODE
					.toString()) != 0) {
				return null;
			}

			return jsonData.optString("key");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public void goToScaffale(Context ctx) {
		// The flag is set before the activity starts so that it is already visible when
		// MobileReplicaActivity runs. NEW_TASK allows starting from a non-activity context.
		// CLEAR_TOP removes activities stacked above an existing instance. The CLOSE_ACTIVITY
		// broadcast reaches any receiver registered for that action.
		DataHolder.goToScaffale = true;
		Intent i = new Intent(ctx, MobileReplicaActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(i);
		ctx.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
	}

	/**
	 * Getters and Setters
	 */
	public static Vector<Product> getEdicolaProductsBackup() {
		return edicolaProductsBackup;
	}

	public static void setEdicolaProductsBackup(
			Vector<Product> edicolaProductsBackup) {
		MobileReplicaController.edicolaProductsBackup = edicolaProductsBackup;
	}

	public static String getPasswordEncryptionKay(Context ctx) {

		// Uses the device's ANDROID_ID as the key, or the package name when the system returns
		// none. The key therefore changes whenever ANDROID_ID changes, for example after a factory
		// reset.
		String key = Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (key == null)
			return ctx.getPackageName();
		else
			return key;

	}

	private static void createFile(Context ctx, String fileName) {
		FileOutputStream file;
		try {
			// Writes a fixed short text into a private file in the app's files directory,
			// replacing any existing content; failures are ignored.
			file = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
			OutputStreamWriter outOSW = new OutputStreamWriter(file);
			outOSW.write("Hello Android");
			outOSW.flush();
			outOSW.close();
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Re-runs validateServerAddress first, so mBaseUrl may switch between the local and cloud
	 * servers. It then calls validate-session with the user and the session key (the literal
	 * "null" when empty). Returns false only for a reply whose error code is 0 or absent; no reply
	 * or any exception counts as expired.
	 */
	public boolean isSessionKeyExpired(Context ctx, String user) {
		boolean res = true;

		try {

			// verify again which server to use before validating the session
			validateServerAddress(ctx);

			String urlCall = DataHolder.mBaseUrl
					+ ctx.getString(R.string.validate_session,
							(StringUtils.isEmpty(user) ? "" : user),
							StringUtils.isEmpty(DataHolder.mSessionKey) ? "null"
									: DataHolder.mSessionKey);

			JSONObject jsonData = WebserviceController.getNewInstance()
					.callWebService(urlCall.replace("+", "%20"), true);

			if (jsonData != null
					&& jsonData
							.optInt(MRConstants.JsonErrorKeys.ERROR_CODE
									.toString()) == 0) {
				res = false;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			res = true;
		}
		return res;
	}

	private void deactivatePurchaseInfo(Context ctx) {
		// Called by handleRestoredPurchaseInfo before the restored purchases are written and
		// removeInactivePurchases runs. Database failures are ignored.
		try {
			// Get a writable database
			MRDBAdapter dbAdapter = new MRDBAdapter();
			if (dbAdapter.createOrOpenDB(ctx) != null) {
				// deactivate previous purchase infos
				dbAdapter.disactivatePurchaseInfo();
				dbAdapter.close();
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	private void removeInactivePurchases(Context ctx) {
		// Runs after the restored purchases are written, so it applies to the records left
		// inactive by the earlier deactivation.
		try {
			// Get a writable database
			MRDBAdapter dbAdapter = new MRDBAdapter();
			if (dbAdapter.createOrOpenDB(ctx) != null) {
				// remove inactive purchase infos
				dbAdapter.removeInactivePurchases();
				dbAdapter.close();
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Sends a purchase through a GET URL: the receipt is Base64-encoded and appended after
	 * productUrl, the android platform segment and the raw session key. Returns true only when the
	 * reply has no positive error code and a non-null user field. A null reply, a positive error
	 * code or an exception gives false.
	 */
	public boolean sendPurchaseInfoToServer(String receipt, String productUrl) {
		boolean res = false;

		try {
			// send it to server
			receipt = Base64.encode(receipt.getBytes());
			String urlCall = DataHolder.mBaseUrl + productUrl
					+ "/platform/android"
					+ "/sessionKey/" + DataHolder.mSessionKey
					+ "/purchase_receipt/" + receipt;

			JSONObject jsonData = WebserviceController.getNewInstance()
					.callWebService(urlCall, true);

			Log.d("sendPurchaseInfo2Server", "purchase url -- "
					+ DataHolder.mBaseUrl + productUrl
					+ " -- result = " + jsonData);

			if (jsonData == null) {
				return false;
			}

			if (!jsonData.isNull(MRConstants.JsonErrorKeys.ERROR_CODE
					.toString())
					&& jsonData.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
							.toString()) > 0) {
				return false;
			}

			if (!jsonData.isNull("user")) {
				res = true;
			}

		} catch (Exception e) {
			e.getMessage();
		}

		return res;
	}

	public void updatePurchaseInfo(Context ctx, String productId,
			String purchaseReceipt, long startTime, long endTime, int subDays) {
		try {
			// Inserts or updates the local purchase record, turning start and end from epoch
			// milliseconds into Date; a value of 0 becomes the epoch date itself.
			MRDBAdapter dbAdapter = new MRDBAdapter();
			if (dbAdapter.createOrOpenDB(ctx) != null) {

				dbAdapter.insertUpdatePurchaseInfo(productId, purchaseReceipt,
						new Date(startTime), new Date(endTime), subDays);
				dbAdapter.close();
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	// aggiorno lo stato sincronizzato (sincd) al server per il prodotto
	public void FlagRecordAsSyncronized(Context ctx, String productId) {
		// Called once the server has accepted a purchase in sendNotSyncedPurchases; database
		// failures are ignored.
		try {
			// Get a writable database
			MRDBAdapter dbAdapter = new MRDBAdapter();
			if (dbAdapter.createOrOpenDB(ctx) != null) {
				Log.d("FlagRecordAsSyncronized", "update syncd flag for "
						+ productId);
				dbAdapter.FlagRecordAsSyncronized(productId);
				dbAdapter.close();
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	// mi torna la lista di acquisti assolti dall'utente
	List<PurchaseInfo> queryPurchaseInfo(Context ctx, boolean b) {

		// Returns the purchase records the adapter selects for flag b, or null when the database
		// cannot be opened or the query throws. sendNotSyncedPurchases passes false.
		try {
			MRDBAdapter dbAdapter = new MRDBAdapter();
			if (dbAdapter.createOrOpenDB(ctx) != null) {
				List<PurchaseInfo> subscriptions = dbAdapter
						.queryPurchaseInfo(b);
				dbAdapter.close();
				return subscriptions;
			}
		} catch (Exception e) {
			e.getMessage();
		}

		return null;
	}

	private int getSubscriptionDuration(Context ctx, String subSKU) {
		// Stored duration in days for the SKU; 0 when the database cannot be opened or the query
		// fails. handleRestoredPurchaseInfo treats 0 or less as unknown.
		try {
			MRDBAdapter dbAdapter = new MRDBAdapter();
			if (dbAdapter.createOrOpenDB(ctx) != null) {
				int duration = dbAdapter.getSubscriptionDuration(subSKU);
				dbAdapter.close();

				return duration;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	private Date getSubscriptionPurchaseDate(Context ctx, String subSKU) {
		// Null when the database cannot be opened or the query fails; the URL builders then send
		// 0.
		try {
			MRDBAdapter dbAdapter = new MRDBAdapter();
			if (dbAdapter.createOrOpenDB(ctx) != null) {
				Date purchaseDate = dbAdapter.getSubscriptionPurchaseDate(subSKU);
				dbAdapter.close();

				return purchaseDate;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private Date getSubscriptionExpireDate(Context ctx, String subSKU) {
		// Null when the database cannot be opened or the query fails; the URL builders then send
		// 0.
		try {
			MRDBAdapter dbAdapter = new MRDBAdapter();
			if (dbAdapter.createOrOpenDB(ctx) != null) {
				Date expireDate = dbAdapter.getSubscriptionExpireDate(subSKU);
				dbAdapter.close();

				return expireDate;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// filtra i prodotti in base allo store
	public void filterProductsBasedOnStore(List<SkuDetails> skuDetails,
			List<String> nonConsumableIds) {
		// For each in-app non-consumable or subscription product in mEdicolaProducts, reconciles
		// its store entries with the store's SKU list. An entry listed in nonConsumableIds is
		// kept, and the product's type loses its inapp_ prefix. Other entries are kept only when a
		// SKU with the same id (ignoring case) exists, and take the store's price; otherwise they
		// are removed, as they always are when skuDetails is null or empty. Products with null or
		// empty store entries are left alone.
		try {
			if (DataHolder.mEdicolaProducts != null) {
				Iterator<Product> iterator = DataHolder.mEdicolaProducts
						.iterator();
				while (iterator.hasNext()) {
					Product product = iterator.next();

					if ("inapp_non_consumable".equalsIgnoreCase(product.getType())
							|| "inapp_subscription".equalsIgnoreCase(product.getType())) {

						// The start value is larger than any realistic number of days, so the
						// first matched entry always sets the price. Of entries for 30 and 365
						// days, the 30-day price is shown. If every kept entry came from
						// nonConsumableIds, the price shown is an empty string.
						int minDuration = 1000000000;
						String priceToShow = "";

						if (product.getStoreInfos() != null
								&& product.getStoreInfos().size() > 0) {
							Iterator<StoreInfo> iteratorStore = product
									.getStoreInfos().iterator();
							while (iteratorStore.hasNext()) {
								StoreInfo storeInfo = iteratorStore.next();

								// in this case I use it as test subscription,
								// so it was always shown
								if (nonConsumableIds != null
										&& nonConsumableIds.size() > 0) {

									if (nonConsumableIds
											.contains(storeInfo
													.getStoreProductId())) {

										if (product
												.getType()
												.equalsIgnoreCase(
														"inapp_non_consumable")) {

											product.setType("non_consumable");

										} else if (product.getType()
												.equalsIgnoreCase(
														"inapp_subscription")) {
											product.setType("subscription");
										}
										Log.d("CHANGE_TYPE", "type changes for -- " +
												storeInfo.getStoreProductId() + " -- to " + product.getType());
										continue;
									}
								}

								if (skuDetails != null && skuDetails.size() > 0) {
									boolean found = false;

									for (int i = 0; i < skuDetails.size(); i++) {
										SkuDetails storeProd = skuDetails
												.get(i);

										// i prodotti sono contenuti in base all'id del prodotto
										if (storeProd
												.getSku()
												.equalsIgnoreCase(
														storeInfo
																.getStoreProductId())) {
											found = true;

											System.err.println("store price = " + storeProd.getPrice());

											storeInfo
													.setStorePrice(storeProd
															.getPrice());

											if (storeInfo
													.getSubscriptionDays() < minDuration) {
												minDuration = storeInfo
														.getSubscriptionDays();
												priceToShow = skuDetails.get(i).getPrice();
											}

											break;
										}
									}

									if (!found) {
										iteratorStore.remove();
										System.err
												.println("remove Product Id = "
														+ storeInfo
																.getStoreProductId());

									}
								} else if (skuDetails == null
										|| skuDetails.size() == 0) {
									iteratorStore.remove();
									System.err
											.println("remove Product Id = "
													+ storeInfo
															.getStoreProductId());
								}
							}

							// A product whose store entries were all removed is dropped from the
							// newsstand list.
							if (product.getStoreInfos().size() == 0) {
								iterator.remove();
							} else {
								product.setPriceToShow(priceToShow);

							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Removes every in-app non-consumable or subscription product from mEdicolaProducts. Returns
	 * true when at least one was removed, leaving only products of other types.
	 */
	public boolean filterProductsBasedOnStatus() {
		boolean onlyFreeProducts = false;

		try {
			if (DataHolder.mEdicolaProducts != null) {
				Iterator<Product> iterator = DataHolder.mEdicolaProducts
						.iterator();
				while (iterator.hasNext()) {
					Product product = iterator.next();

					if (("inapp_non_consumable".equalsIgnoreCase(product.getType())
							|| "inapp_subscription".equalsIgnoreCase(product.getType()))) {

						iterator.remove();
						onlyFreeProducts = true;
					}
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}

		return onlyFreeProducts;
	}

	// salva gli acquisti ripristinati nel db locale
	public boolean handleRestoredPurchaseInfo(Context ctx,
			List<Purchase> purchaseList) {
		// Rewrites the local purchase table from the store's restored purchases. All records are
		// deactivated first. Each subscription is stored with an expiry of purchase time plus its
		// duration in days, and each one-time in-app item with zero dates. Inactive records are
		// then removed and unsynced ones are sent to the server. Returns true only when a duration
		// had to be taken from the server list gathered during the product load.
		boolean subscriptionValid = false;

		try {
			deactivatePurchaseInfo(ctx);
			subscriptionValid = false;

			for (int i = 0; purchaseList != null && i < purchaseList.size(); i++) {
				Purchase purchase = purchaseList.get(i);
				Log.d("RESTORE_PURCHASES",
						"purchase -- " + purchase.getOriginalJson());

				if (purchase.getItemType().equalsIgnoreCase("subs")) {
					int duration = getSubscriptionDuration(ctx,
							purchase.getSku());

					long expireTime = 0;
					if (duration > 0) {
						// Example: 30 days after a purchase at 1,000,000,000,000 ms gives
						// 1,000,000,000,000 + 2,592,000,000 = 1,002,592,000,000.
						expireTime = purchase.getPurchaseTime()
								+ TimeUnit.MILLISECONDS
										.convert(duration, TimeUnit.DAYS);
					} else {
						if (DataHolder.mServerProdIdsDur != null) {
							for (int indexDur = 0; indexDur < DataHolder.mServerProdIdsDur
									.size(); indexDur++) {
								String prodDur = DataHolder.mServerProdIdsDur
										.get(indexDur);
								// Each entry is split at its first "§": the text before is the
								// product id, the text after is the number of days, e.g. "sku1§30"
								// gives "sku1" and 30.
								String productIdDur = prodDur.substring(0,
										prodDur.indexOf("§"));
								if (productIdDur.equalsIgnoreCase(purchase
										.getSku())) {
									String strDuration = prodDur
											.substring(prodDur.indexOf("§") + 1);
									duration = Integer.parseInt(strDuration);

									expireTime = purchase.getPurchaseTime()
											+ TimeUnit.MILLISECONDS
													.convert(duration, TimeUnit.DAYS);

									subscriptionValid = true;
									break;
								}
							}
						}
					}

					// A subscription with no known duration is still stored, with expiry 0 and
					// duration 0.
					updatePurchaseInfo(ctx, purchase.getSku(),
							purchase.getOriginalJson(),
							purchase.getPurchaseTime(), expireTime, duration);
				} else if (purchase.getItemType().equalsIgnoreCase("inapp")) {
					updatePurchaseInfo(ctx, purchase.getSku(),
							purchase.getOriginalJson(), 0, 0, 0);
				}
			}

			removeInactivePurchases(ctx);

			sendNotSyncedPurchases(ctx);
		} catch (Exception e) {
			e.getMessage();
		}

		return subscriptionValid;
	}

	/**
	 * Runs only for a logged-in user. Each purchase record returned for flag false is sent again,
	 * with a URL built from the app id, user and product id. It is flagged as synchronized once
	 * the server accepts it; records that fail to send stay unflagged.
	 */
	private void sendNotSyncedPurchases(Context ctx) {
		try {
			// verifico se c'é qualche acquisto non al finalizzato lato server
			if (StringUtils.isNotEmpty(DataHolder.mUser)) {
				List<PurchaseInfo> PurchaseInfoList = queryPurchaseInfo(ctx,
						false);
				for (int i = 0; PurchaseInfoList != null
						&& i < PurchaseInfoList.size(); i++) {
					PurchaseInfo purchaseInfo = PurchaseInfoList.get(i);
					String productUrl = "purchase/app_id/"
							+ DataHolder.mAppId + "/user/"
							+ DataHolder.mUser + "/prod_id/"
							+ purchaseInfo.getProductId();

					if (sendPurchaseInfoToServer(
							purchaseInfo.getPurchaseReceipt(), productUrl)) {
						// all went fine
						FlagRecordAsSyncronized(ctx,
								purchaseInfo.getProductId());
					}
				}
			}

		} catch (Exception e) {
			e.getMessage();
		}
	}

	public void insertSocialIntoAppDB(Context ctx, SocialItem socialItem) {
		// Stores one social item; skipped when the database cannot be opened.
		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(ctx) == null)
			return;

		dbAdapter.insertIntoSocialTable(socialItem, ctx);
		dbAdapter.close();
	}

	public SocialItem[] getSocial(Context ctx) {
		// Returns the stored social items, or null when the database cannot be opened.
		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(ctx) == null)
			return null;

		SocialItem[] social = dbAdapter.getSocial();
		dbAdapter.close();

		return social;
	}

	/**
	 * Loads the command list for android from the requestCommands endpoint into SocialItems. id,
	 * descr, html, target, width, height and icondId are required, and one missing field makes the
	 * whole call return null. url, socialName and backgroundColor default to empty strings. The
	 * result is also null when there is no reply or no commands array.
	 */
	public Vector<SocialItem> getSocialInfo() {
		try {
			String urlCall = DataHolder.mBaseUrl
					+ "requestCommands/platform/android";

			JSONObject jsonData = WebserviceController.getNewInstance()
					.callWebService(urlCall.replace("+", "%20"), true);
			if (jsonData == null) {
				return null;
			}

			JSONArray social = jsonData.getJSONArray("commands");

			int count = social.length();
			Vector<SocialItem> socials = new Vector<SocialItem>();

			for (int i = 0; i < count; i++) {

				JSONObject jsonSocial = (JSONObject) social.get(i);

				SocialItem newSocial = new SocialItem();

				newSocial.setId(jsonSocial.getString("id"));
				newSocial.setDescr(jsonSocial.getString("descr"));
				newSocial.setUrl(jsonSocial.optString("url"));
				newSocial.setHtml(jsonSocial.getString("html"));
				newSocial.setTarget(jsonSocial.getString("target"));
				newSocial.setWidth(jsonSocial.getString("width"));
				newSocial.setHeight(jsonSocial.getString("height"));
				newSocial.setIcondId(jsonSocial.getString("icondId"));
				newSocial.setSocialName(jsonSocial.optString("socialName"));
				newSocial.setBackgroundColor(jsonSocial.optString("backgroundColor"));

				socials.add(newSocial);
			}

			return socials;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns true only when the reply carries an error code equal to 0; unlike most calls here, a
	 * missing error code counts as failure. The user name is appended as given, with only '+'
	 * turned into %20.
	 */
	public boolean registerUser(String user) {
		try {
			String urlCall = DataHolder.mBaseUrl + "registerUser/user/" + user;

			JSONObject jsonData = WebserviceController.getNewInstance()
					.callWebService(urlCall.replace("+", "%20"), true);
			if (jsonData == null) {
				return false;
			}

			if (!jsonData.isNull(MRConstants.JsonErrorKeys.ERROR_CODE
					.toString())
					&& jsonData
							.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
									.toString()) == 0) {
				return true;
			} else
				return false;
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}
	}

	public void checkAvailableVersions(Context ctx,
			HashMap<String, String> productsGearcodeStatus) {
		try {

			// Every entry of the map becomes a key and value of one JSON object, which is sent
			// Base64-encoded as the data parameter.
			JSONObject jsonPostParams = new JSONObject();
			Iterator<Map.Entry<String, String>> it = productsGearcodeStatus
					.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry<String, String> element = it.next();

				jsonPostParams.put(element.getKey(), element.getValue());
			}

			Map<String, String> params = new HashMap<String, String>();
			params.put("data",
					Base64.encode(jsonPostParams.toString().getBytes()));

			String urlCall = DataHolder.mBaseUrl
					+ ctx.getString(R.string.check_available_versions);

			JSONObject jsonData = WebserviceController.getNewInstance()
					.callWebService(urlCall, true, params);

			// Only an error code of exactly 0 (a missing one reads as -1) together with a toUpdate
			// array replaces DataHolder.mUpdatedIssues with that array's strings. Any other reply
			// leaves it as it was.
			if (jsonData != null
					&& jsonData.optInt(MRConstants.JsonErrorKeys.ERROR_CODE
							.toString(), -1) == 0
					&& jsonData.optJSONArray("toUpdate") != null) {

				JSONArray toUpdateProducts = jsonData.optJSONArray("toUpdate");

				DataHolder.mUpdatedIssues = new ArrayList<String>();

				for (int i = 0; i < toUpdateProducts.length(); i++) {
					DataHolder.mUpdatedIssues.add(toUpdateProducts.getString(i));
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Asks the server to start password recovery for username. Returns true as soon as any
	 * response line contains "ok" in any case, e.g. "OK" or "status: ok". Returns false when there
	 * is no stream, no line matches, or an exception occurs.
	 */
	public boolean recoverPassword(Context ctx, String username) {
		try {
			InputStream inputStream = null;
			String urlCall = DataHolder.mBaseUrl
					+ ctx.getString(R.string.recover_password, username);

			inputStream = WebserviceController.getNewInstance()
					.returnInStream(urlCall);

			if (inputStream != null) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));

				String line;

				/* Controllo del risultato della risposta */
				while ((line = reader.readLine()) != null) {
					if (line.toLowerCase().contains("ok")) {

						return true;
					}
				}

				/* Chiusura dell'operazione di lettura */
				reader.close();

				/* Chiusura della connessione */
				inputStream.close();

			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return false;
	}
}
