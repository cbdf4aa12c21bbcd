/*
 * Holds app-wide values: asset page paths, broadcast action names, request and permission codes,
 * JSON keys for issue and product-list responses, voice command vocabularies in Italian and
 * English, and render styles. The key enums print their JSON key through toString, and STREAM_MODE
 * groups the render styles treated as streaming. Several int groups reuse the same numbers, so a
 * value is only meaningful within its own group.
 */
package it.gear.mobilereplica.utils;

import android.graphics.Color;

import java.util.EnumSet;

/**
 * Constants used inside the application.
 */
public class MRConstants {

	public static final String TAG = "MobileReplica";

	/**
	 * The product is computed in int as 52,428,800 bytes and then widened to long; it stays within
	 * int range, so no overflow occurs.
	 */
	public static final long BIG_DOCUMENT_SIZE = 50 * 1024 * 1024;
	public static final String CURRENT_OPEN_DATE_KEY = "current_open_date";
	public static final String LAST_OPEN_DATE_KEY = "last_open_date";
	public static final String COMMAND_FILE = "commands_webApp.txt";

	public static enum DeviceMode {TV_MODE, PHONE_MODE, TABLET_MODE};

	/**
	 * The fields declared without final here and below are not compile-time constants: they are
	 * read at run time and any code can reassign them.
	 */
	public static int CONNECTION_TIME_OUT = 20000;
	public static String ABOUT_US_IT = "file:///android_asset/about/about_it.html";
	public static String ABOUT_US_EN = "file:///android_asset/about/about_en.html";
	public static String CONTACT_US_IT = "file:///android_asset/about/contact_it.html";
	public static String CONTACT_US_EN = "file:///android_asset/about/contact_en.html";
	public static String FAQ_IT = "file:///android_asset/faq/faq_it.html";
	public static String FAQ_EN = "file:///android_asset/faq/faq_en.html";
	public static String PDF_IT = "file:///android_asset/notices/pdf_it.html";
	public static String PDF_EN = "file:///android_asset/notices/pdf_en.html";
	public static String LICENSE_IT = "file:///android_asset/license/license_it.html";
	public static String LICENSE_EN = "file:///android_asset/license/license_en.html";
	public static String ABOUT_US_IT_TV = "file:///android_asset/about/about_it_tv.html";
	public static String ABOUT_US_EN_TV = "file:///android_asset/about/about_en_tv.html";
	public static String LICENSE_IT_TV = "file:///android_asset/license/license_it_tv.html";
	public static String LICENSE_EN_TV = "file:///android_asset/license/license_en_tv.html";

	public static String PRIVACY_IT = "file:///android_asset/privacy/mr_privacy_it.html";
	public static String PRIVACY_ES = "file:///android_asset/privacy/mr_privacy_es.html";
	public static String PRIVACY_EN = "file:///android_asset/privacy/mr_privacy_en.html";
	public static String PRIVACY_PL = "file:///android_asset/privacy/mr_privacy_pl.html";

	public static final String TAG_DB_VALUE = "TAG";
	public static final String STATUS_ACTIVE = "active";
	/**
	 * This equals the platform's connectivity-change broadcast action string.
	 */
	public static final String NETWORK_STATUS_CHANGED_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	public static final String FTS_CONFIRMATION_FILE_NAME = "FTS_OK";
	public static final String ERROR_DIALOG_DISMISSED_ACTION = "ERROR_DIALOG_DISMISSED_EVENT";
	public static final String LOGIN_STATE_ACTION = "LOGIN_STATE_CHANGED_EVENT";
	public static final String CLOSE_SCREEN_ACTION = "CLOSE_ACTIVITY";
	/**
	 * 5,242,880 is 5 × 1024 × 1024, and the email check limit below, 512,000, is 500 × 1024.
	 */
	public static final int BYTE_LIMIT = 5242880;
	public static final int EMAIL_ATTACHMENT_SIZE_CHECK_LIMIT = 512000;
	/**
	 * The request codes in this class are all distinct from one another; a new one needs a fresh
	 * value so results reaching the same callback can still be told apart.
	 */
	public static final int CAMERA_PERMISSIONS_REQUEST_WRITE_SDCARD = 23457;
	public static final int PRINT_PERMISSIONS_REQUEST_WRITE_SDCARD = 34493;
	public static final int EMAIL_PERMISSIONS_REQUEST_WRITE_SDCARD = 12563;
	public static final int SHARE_PERMISSIONS_REQUEST_WRITE_SDCARD = 18433;
	public static final int RECORD_AUDIO_PERMISSIONS_REQUEST_CODE = 669;

	public static final int PURCHASE_PRODUCT_REQUEST_CODE = 12575;

	public static final int SHARE_VIA_FACEBOOK = 1;
	public static final int SHARE_VIA_TWITTER = 2;
	public static final int SHARE_VIA_LINKEDIN = 3;

	public static final int BACK_BUTTON_PRESS_INTERVAL = 4000;
	public static final int MODIFY_FINISH_MENU_ITEM = 210584;

	public static final String DOWNLOADED_CATEGORY_RES = "downloadedCategoryRes";

	/**
	 * Connection results, media kinds and DO_NOTHING overlap in value, for example NO_CONNECTION
	 * and EXTRACTED_MEDIA are both 3 and DO_NOTHING equals ORDER_BY_CATEGORY at 4, so compare only
	 * against constants of the same group.
	 */
	public static final int CONNECTED_SUCCESSFULLY = 1;
	public static final int NOT_AUTHORIZED = 2;
	public static final int NO_CONNECTION = 3;
	public static final int SPLASH_SCREEN_TIME_OUT = 2000;
	public static final int SUBSCRIPTION_REQUEST_CODE = 11111;
	public static final int EXTRACTED_MEDIA = 3;
	public static final int EMBEDDED_MEDIA = 1;
	public static final int ATTACHED_MEDIA = 2;
	public static int NOTE_EDIT_TEXT_MIN_LINES = 3;
	public static final int BITMAP_ERASE_COLOR = Color.WHITE;
	public static final int DO_NOTHING = 4;

	public final static int TABLET_LARGE_FONT_SIZE = 24;
	public final static int TABLET_FONT_SIZE = 18;

	/**
	 * 89 and 90 match Android's KeyEvent codes for the media rewind and fast-forward keys.
	 */
	public static final int KEY_FAST_FORWARD = 90;
	public static final int KEY_REWIND = 89;

	public static int TOC_ACTIVITY_REQUEST_CODE = 15986;

	public static int NOTE_ACTIVITY_REQUEST_CODE = 2105;
	public static int MEDIA_RECORDER_ACTIVITY_REQUEST_CODE = 23425;

	// Different program types supported
	public static final String TYPE_SUBS = "subscription";
	/**
	 * Each program type has a plain and an in-app variant string.
	 */
	public static final String TYPE_INAPP_SUBS = "inapp_subscription";

	public static final String TYPE_NON_CONSUMABLE = "non_consumable";
	public static final String TYPE_INAPP_NON_CONSUMABLE = "inapp_non_consumable";

	/**
	 * Each constant stores its JSON key and toString returns it, so PRODUCT_CODE prints as
	 * "prod_code"; valueOf still expects the constant name, so a key read from JSON does not map
	 * back through valueOf.
	 */
	public static enum IssueApiKeys {

		PRODUCT_CODE("prod_code"), 
		CATEGORY("category"), 
		ISSUES("issues"),
		LAST_ISSUE("last_issue"),
		ISSUE_TITLE("issue_title"),
		DOWNLOAD_URL("download_url"),
		ISSUE_DESCR("issue_description"),
		ISSUE_TIMESTAMP("issue_timestamp"),
		PRODUCT_TITLE("prod_title"),
		DOWNLOAD_FILENAME("download_filename"),
		ISSUE_DATE("issue_date"),
		COVER_URL("cover_url"),
		BACKGROUND_URL("background_url"),
		ISSUE_NUMBER("issue_number"),
		ISSUES_URL("issues_url"),
		SAMPLE_PAGES("sample_pages"),
		ISSUE_HASH("issue_hash"),
		LAST_ISSUE_FILENAME("last_issue_filename"),
		ISSUE_YEAR("issue_year"),
		ISSUE_VERSION("issue_version"),
		ORDER_INDEX("order_indx"),
		ISSUE_URI("issue_uri"),
		/**
		 * Issue responses carry this flag as "issue_vr", while ProductListApiKeys.IS_360 uses
		 * "last_issue_vr".
		 */
		IS_360("issue_vr"),
		ISSUE_RENDER_STYLE("render_style"), 
		ISSUE_COMMANDS("issue_commands"), 
		SKU("sku"),
		PUBLICATION_END_DATE("pub_end"),
		ISSUE_COUNTRY("issue_country"), 
		TYPE("type"), 
		COVER_FILENAME ("cover_filename"),
		ISSUES_COUNT("issues_count"),
		DOWNLOAD_SIZE("download_size"),
		SHARE("share"),
		ISSUE_TITLE_SUFFIX("issue_title_suffix"),
		RESERVED("reserved"),
		SIGNATURE_END("signature_end"),
		HAS_ATTACHMENTS("has_attachments"),
		ISSUE_AREA("issue_area"),
		ISSUE_AREA_ID("issue_areaId"),
		CATEGORY_ID("categoryId"),
		CATEGORY_COLOR("category_color"),
		ISSUE_ORDER("issue_order"),
		CATEGORY_CODE("category_code"),
		TAG("tag"),
		PROD_COVER_URL("cover_prod_url"),
		PROD_COVER_NAME("cover_prod_filename"),
		ISSUE_CRC("issue_crc"),
		SHARE_MESSAGE("share_message");



		private final String name;

		private IssueApiKeys(String s) {name = s;}

		public String toString() {return this.name;}
	};

	/**
	 * Shares several keys with IssueApiKeys, but the two enums are distinct types, so a constant
	 * of one cannot stand in for the other.
	 */
	public static enum ProductListApiKeys {
		SUBSCRIPTIONS("subscriptions"),
		SHARE_STATUS("share_status"),
		PRODUCT_CODE("prod_code"), 
		CATEGORY("category"), 
		LAST_ISSUE_TIMESTAMP("last_issue_timestamp"), 
		PRODUCT_TITLE("prod_title"), 
		STATUS("status"), 
		LAST_ISSUE("last_issue"),
		COVER_URL("cover_url"),
		BACKGROUND_URL("background_url"),
		ISSUES_URL("issues_url"),
		IS_360("last_issue_vr"),
		TYPE("type"),
		COVER_FILENAME("cover_filename"),
		ISSUES_COUNT("issues_count"),
		DOWNLOAD_SIZE("download_size"),
		CATEGORY_COLOR("category_color"),
		CATEGORY_CODE("category_code"),
		PRODUCT_CRC("prod_crc"),
		PRODUCT_HASH("prod_hash"),
		FOLDER_BACKGROUND_URL("folder_background_url"),
		FOLDER_BACKGROUND_COLOR("folder_background_color"),
		DETAIL_URL("detail_url"),
		LAST_ISSUE_HASH("last_issue_hash"),
		LAST_ISSUE_FILENAME("last_issue_filename"),
		LAST_ISSUE_DATE("last_issue_date"),
		LAST_ISSUE_YEAR("last_issue_year"),
		LAST_ISSUE_NUMBER("last_issue_number"),
		LAST_ISSUE_TITLE("last_issue_title");

		private final String name;

		private ProductListApiKeys(String s) {name = s;}

		public String toString() {return this.name;}
	};

	// Enum with the JSON keys for error in the response
	public static enum JsonErrorKeys {

		ERROR_CODE("err_code"), 
		ERROR_DESCRIPTION("err_descr");

		private final String name;

		private JsonErrorKeys(String s) {name = s;}

		public String toString() {return this.name;}
	};


	public static final int ORDER_BY_CATEGORY = 4;
	public static final int ORDER_BY_DATE = 5;
	public static final int ORDER_BY_TITLE = 6;

	/**
	 * The key parameter holds a § character and the string ends with "appname=", so a value
	 * appended directly becomes the appname parameter.
	 */
	public static String ACTIVATION_URL = "https://activation.example/attivazioniApp/?key=§&appname=";
	/** The collector of the uncaught exceptions' traces (ExceptionHandler) */
	public static String TRACE_URL = "https://trace.example/trace/index.php";
	public static final String REMOTE_LOGGER_URL = "https://logger.example/trace/index.php";


	public static final int DOWNLOAD_BOOK = 1;
	public static final int DOWNLOAD_PREVIEW = 2;
	public static final int DOWNLOAD_LEVEL_2 = 3;

	public static final String DOWNLOADED_LOADER_IMAGE = "loaderImage.webp";

	/**
	 * These word lists mix Italian and English forms of each command.
	 */
	public static final String OPEN_COMMANDS[]= {"apri", "aprire", "leggi", "leggo", "leggere", "open", "go to", "goto", "read"};
	public static final String CANCEL_COMMANDS[]= {"cancel", "annulla", "annullare", "esci", "leave", "quit", "exit"};
	public static final String LIST_COMMANDS[]= {"list", "lista", "elenco", "risultati", "results"};
	public static final String NEXT_COMMANDS[]= {"next","following", "prossimo", "seguente", "successivo"};
	public static final String PREV_COMMANDS[]= {"prev","previous","preceding", "precedente"};
	public static final String BACK_COMMANDS[] = {"back", "indietro"};
	/**
	 * Entries follow positions one to five in order, but the groups differ in size: the first has
	 * seven words including "1st", the others six each, so an index cannot be turned into a
	 * position by dividing by a fixed count.
	 */
	public static final String POSITION[]= {"prima","primo", "first", "uno", "one", "1st", "1", "seconda",
		"secondo", "second", "due", "two", "2", "terza", "terzo", "third", "tre", "three", "3",
		"quarta", "quarto", "fourth", "quattro", "four", "4", "quinta", "quinto", "fifth", "cinque", "five", "5"};
	public static final String PDF_POSITION_START[] = {"primo", "prima", "uno", "inizio", "first", "one"};
	public static final String PDF_POSITION_END[] = {"ultima", "ultimo", "fine"};

	public static final String AUDIO_SEARCH_MODE = "AUDIO_SEARCH_MODE";

	/**
	 * This set is not final and references RenderStyle before its declaration, which Java allows
	 * because the nested enum is initialized on first use; it holds YOUTUBE, VIMEO, FACEBOOK_VIDEO
	 * and STREAMING_MODE but not VIDEO.
	 */
	public static EnumSet<RenderStyle> STREAM_MODE = EnumSet.of(RenderStyle.YOUTUBE, RenderStyle.VIMEO, RenderStyle.FACEBOOK_VIDEO, RenderStyle.STREAMING_MODE);


	public final static int DIALOG_STANDARD = 1;
	public final static int DIALOG_WITH_ONE_BUTTON = 2;
	public final static int DIALOG_WITH_TWO_BUTTON = 3;

	/**
	 * The constructor discards its int argument, so the numbers are not stored; they match
	 * ordinal() only because the constants are declared in the order 0 to 8, and reordering them
	 * changes every ordinal.
	 */
	public static enum RenderStyle {

		SINGLE_PAGE(0), 
		DOUBLE_PAGE(1), 
		PRESENTATION(2), 
		WEBAPP(3),
		VIDEO(4),
		YOUTUBE(5),
		VIMEO(6),
		FACEBOOK_VIDEO(7),
		STREAMING_MODE(8);

		private RenderStyle(int value) {}
	};

	public static final String JSON_POPUP = "mr_popup.json";
	/**
	 * These two actions carry the package prefix, unlike the plain strings used for the other
	 * in-app actions.
	 */
	public static final String DOWNLOAD_FINISHED_RECEIVER_ACTION = "it.gear.mobilereplica.DOWNLOAD_FINISHED";
	public static final String SPEECH_RECOGNIZED_RECEIVER_ACTION ="it.gear.mobilereplica.SPEECH_RECOGNIZED";
	/**
	 * PowerConnectionReceiver sends this action after each broadcast it receives.
	 */
	public static final String POWER_STATUS_CHANGED_ACTION = "POWER_STATUS_CHANGED_ACTION";
}
