/*
 * Holds the package-private static constants the app's classes share: preference and environment
 * key strings, API paths relative to a domain, screen tags and titles, permission request codes,
 * timing values and UVC camera tuning values. Only the static page URLs are built, by joining
 * DOMAIN_STATIC_PAGE with a path when the class is initialized. DUPLICATE_DISPLAY_PROHIBITION_LIST
 * names DIALOG_TAG_UVC_CHECK before its declaration. This works because that tag is a compile-time
 * constant string, which is inlined rather than read from a field that is not yet set. None of the
 * fields is public, so only classes in this package can read them.
 */
package jp.co.evvilor.hadacamera;

/**
 * 共通定数を定義するクラス.<br>
 *
 */
public class Constants {
	
	/** 重複表示を禁止するダイアログタグ一覧 */
	static final String[] DUPLICATE_DISPLAY_PROHIBITION_LIST = {Constants.DIALOG_TAG_UVC_CHECK};

    /**
	* 本番環境のAPIのドメイン
	*/
	static final String DEFAULT_DOMAIN = "https://api.example/api/";
	
	/**
	 *home情報の保持用key バージョン
	 */
	static final String KEY_HOME_VERSION = "home_version";
	
	/**
	 *home情報の保持用 遷移先
	 */
	static final String KEY_HOME_DESTINATION = "home_destination";
	
	/**
	 *home情報の保持用 アプリ内遷移先
	 */
	static final String KEY_HOME_APP_DESTINATION = "home_app_destination";
	
	/**
	 *home情報の保持用 内容
	 */
	static final String KEY_HOME_CONTENT = "home_content";
	
	/**
	 *home情報の保持用 タイプ
	 */
	static final String KEY_HOME_TYPE = "home_type";
	
	/**
	 *home情報の保持用 背景色
	 */
	static final String KEY_HOME_COLOR = "home_color";
	
	/**
	 * Held as the string "10" rather than an int, so any match against it is a text comparison,
	 * where "10" and "010" differ.
	 */
	static final String ADHOC_CORRESPONDENCE = "10";
	
	/**
	 *使用を許可するUVCカメラのベンダーID・プロダクトID
	 */
	static final int VALID_V_ID = 1211;
	/**
	 * Paired with VALID_V_ID above, and both are decimal int literals, so they compare directly
	 * with numeric IDs, while IDs given as hex text need parsing first.
	 */
	static final int VALID_P_ID = 1352;

	/**
	 * 明るさ1段分の輝度の変化幅
	 */
	static final int BRIGHTNESS_STEP = 34;
	
	/**
	 * 明るさの上限値
	 */
	static final int BRIGHTNESS_STEP_MAX = 64;
	
	/**
	 * 明るさの下限値
	 */
	static final int BRIGHTNESS_STEP_MIN = -64;

	/**
	 * 未設定を表す代替文字列
	 */
	static final String UVC_PROPERTY_NONE = "none";
	/**
	 * コントラスト(Contrast)
	 */
	static final long CONTRAST_PROPERTY = 32;
	/**
	 * 露出(Exposure Time)
	 */
	static final long SHIMI_EXPOSURE_PROPERTY = 0x240465;
	/**
	 * 露出(Exposure Time)
	 */
	static final long KIME_EXPOSURE_PROPERTY = 0x80465;
	/**
	 * ガンマ(Gamma)
	 */
	static final long GAMMA_PROPERTY = 80;


	/**
	 * シミ Preferenceへの登録用キー文字列(コントラスト)
	 */
	static final String KEY_UVC_SHIMI_CONTRAST = "shimi_contrast_value";
	/**
	 * シミ Preferenceへの登録用キー文字列(明るさ)
	 */
	static final String KEY_UVC_SHIMI_BRIGHTNESS = "shimi_brightness_value";
	/**
	 * シミ Preferenceへの登録用キー文字列(彩度)
	 */
	static final String KEY_UVC_SHIMI_SATURATION = "shimi_saturation_value";
	/**
	 * シミ Preferenceへの登録用キー文字列(ガンマ)
	 */
	static final String KEY_UVC_SHIMI_GAMMA = "shimi_gamma_value";
	/**
	 * シミ Preferenceへの登録用キー文字列(露出)
	 */
	static final String KEY_UVC_SHIMI_EXPOSURE = "shimi_exposure_value";
	/**
	 * シミ Preferenceへの登録用キー文字列(露出時間)
	 */
	static final String KEY_UVC_SHIMI_EXPOSURE_TIME = "shimi_exposure_time_value";
	/**
	 * シミ Preferenceへの登録用キー文字列(シャープネス)
	 */
	static final String KEY_UVC_SHIMI_SHARPNESS = "shimi_sharpness_value";
	/**
	 * シミ Preferenceへの登録用キー文字列(色相)
	 */
	static final String KEY_UVC_SHIMI_HUE = "shimi_hue_value";
	/**
	 * シミ Preferenceへの登録用キー文字列(明るさステップ)
	 */
	static final String KEY_UVC_SHIMI_BRIGHTNESS_STEP = "shimi_brightness_step";
	/**
	 * シミ Preferenceへの登録用キー文字列(露出ゲインステップ)
	 */
	static final String KEY_UVC_SHIMI_EXPOSURE_GAIN_STEP = "shimi_exposure_gain_step";

	/**
	 * キメ Preferenceへの登録用キー文字列(コントラスト)
	 */
	static final String KEY_UVC_KIME_CONTRAST = "kime_contrast_value";
	/**
	 * キメ Preferenceへの登録用キー文字列(明るさ)
	 */
	static final String KEY_UVC_KIME_BRIGHTNESS = "kime_brightness_value";
	/**
	 * キメ Preferenceへの登録用キー文字列(彩度)
	 */
	static final String KEY_UVC_KIME_SATURATION = "kime_saturation_value";
	/**
	 * キメ Preferenceへの登録用キー文字列(ガンマ)
	 */
	static final String KEY_UVC_KIME_GAMMA = "kime_gamma_value";
	/**
	 * キメ Preferenceへの登録用キー文字列(露出)
	 */
	static final String KEY_UVC_KIME_EXPOSURE = "kime_exposure_value";
	/**
	 * キメ Preferenceへの登録用キー文字列(露出時間)
	 */
	static final String KEY_UVC_KIME_EXPOSURE_TIME = "kime_exposure_time_value";
	/**
	 * キメ Preferenceへの登録用キー文字列(シャープネス)
	 */
	static final String KEY_UVC_KIME_SHARPNESS = "kime_sharpness_value";
	/**
	 * キメ Preferenceへの登録用キー文字列(色相)
	 */
	static final String KEY_UVC_KIME_HUE = "kime_hue_value";
	/**
	 * キメ Preferenceへの登録用キー文字列(明るさステップ)
	 */
	static final String KEY_UVC_KIME_BRIGHTNESS_STEP = "kime_brightness_step";
	/**
	 * キメ Preferenceへの登録用キー文字列(露出ゲインステップ)
	 */
	static final String KEY_UVC_KIME_EXPOSURE_GAIN_STEP = "kime_exposure_gain_step";

	/**
	 * At 4500 it is shorter than SKIN_SHOOT_TIMEOUT (8000), so this reset delay ends before the
	 * shoot timeout when both start together.
	 */
	final static int SNAPSHOT_BUSY_RESETTIME = 4500;
	
	/**
	 * An int, unlike TAP_GUARD_TIME and API_TIMEOUT, which are long; Java widens it without a cast
	 * wherever a long is expected.
	 */
	final static int SKIN_SHOOT_TIMEOUT = 8000;

	
	/**
	 * UVC画像のJPEG圧縮品質
	 */
	final static int JPEG_COMPRESS_QUALITY = 100;
	
	/**
	 * 1000 is half of CAMERA_ALIVE_INTERVAL (2000), so two retries fit into one alive interval.
	 */
	final static int RETRY_CONNECT_TIME = 1000;

	/**
	 * タップガードの処理抑止時間（ミリ秒）<br>
	 */
	final static long TAP_GUARD_TIME = 500L;

	/**
	 * The labels and the TITLE_ values below are literal Japanese display text, so editing one
	 * changes exactly what users read on screen.
	 */
	static final String DIALOG_N_BTN_RETRY = "再登録";
	// ダイアログ(その他)のボタン名称 OK
	static final String DIALOG_P_BTN_OK = "OK";
	// ダイアログタグ --- UVCカメラ起動確認用
	static final String DIALOG_TAG_UVC_CHECK = "dialog_check_uvc_device";
	// リクエストコード --- パーミッション要求用
	/** ストレージ権限要求コード */
	final static int REQUEST_PERMISSION_STRAGE = 1000;
	/** QR読取用カメラ権限要求コード */
	final static int REQUEST_PERMISSION_CAMERA_QR = 1001;
	/** 肌測定用カメラ権限要求コード */
	final static int REQUEST_PERMISSION_CAMERA_SKIN = 1002;
	/** 肌カメラ権限要求コード */
	final static int REQUEST_PERMISSION_HADACAMERA = 2001;
	/** 肌測定用カメラデバイス要求コード */
	final static int REQUEST_PERMISSION_HADACAMERA_DEVICE = 2002;
	/**
	 * 99 lies outside the 1000, 1001, 1002, 2001 and 2002 codes above. Every request code here is
	 * distinct, so a result callback can tell which request it answers by its code alone.
	 */
	static final int MY_REQUEST_CODE = 99;

	/**
	 * Starts and ends with a slash, so joining base + SAVE_DIR + file name gives single separators
	 * only if the base has no trailing slash and the file name no leading one.
	 */
	final static String SAVE_DIR = "/hadacamera/";
	
	/**
	 * タイムアウト待機時間
	 */
	final static long API_TIMEOUT = 40000L;

	/**
	 * Five intervals of 2000 fit into CAMERA_ALIVE_TIMEOUT (10000), so the timeout spans five
	 * alive intervals.
	 */
	static final int CAMERA_ALIVE_INTERVAL = 2000;
	/**
	 * Exactly 5 × CAMERA_ALIVE_INTERVAL; changing one of the two values changes that ratio.
	 */
	static final int CAMERA_ALIVE_TIMEOUT = 10000;

	/**
	 * Stored values are matched by this exact string, so a renamed key no longer finds anything
	 * saved under the old name.
	 */
	static final String KEY_FRAGMENT_TYPE = "next_fragment_type";

	/**
	 * The ENV_ keys are distinct lower-case strings, apart from ENV_FORCIBLY_RETURN_URL. Values
	 * stored under any of them become unreachable if the string changes, because lookups match the
	 * key text exactly.
	 */
	static final String ENV_AGREEMENT_CONTENT = "agreement_content";
	static final String ENV_REMARKS_5 = "remarks_5";
	static final String ENV_REMARKS_3 = "remarks_3";
	static final String ENV_UIID = "uiid";
	static final String ENV_CAMERA_ID = "camera_id";
	static final String ENV_AGREEMENT = "agreement";
	static final String ENV_AGREEMENT_VER = "agreement_ver";
	static final String ENV_RECEIVING_API_RESULT = "receiving_api_result";
	static final String ENV_UI_OPERATION = "ui_operation";
	static final String ENV_SCREEN_ROTATION_INFO = "screen_rotation_info";

	static final String ENV_CHECK_UVC_CAMERA = "check_uvc_camera";
	/**
	 * Its value is camelCase, unlike the snake_case values around it, and it must be written
	 * exactly like this wherever it is read.
	 */
	static final String ENV_FORCIBLY_RETURN_URL = "forciblyReturnURL";

	// Android10での撮影可否の保持用キー
	static final String ENV_CAN_BE_SHOOTING_OS10 = "can_be_shooting_android_10";

	/**
	 * The keys in this group are plain strings; changing one leaves anything written under the old
	 * name unread.
	 */
	static final String PREF_APP_ENV = "pref_app_env";
	static final String KEY_TOS_VERSION = "tos_version";
	static final String KEY_TOS_CONTENT = "tos_content";

	/**
	 * The TAG_ values are all different, lower-case and have no separators; two equal tags would
	 * make screens impossible to tell apart by tag.
	 */
	static final String TAG_REGISTER = "register";
	static final String TAG_CAPTURED_IMAGE = "capturedimage";
	static final String TAG_TOS = "tos";
	static final String TAG_SEND_COMPLETED = "sendcompleted";
	static final String TAG_SKIN_JUDGMENT_RESULT = "skinjudgmentresult";
	static final String TAG_WEB_VIEW = "webview";
	static final String TAG_SETTING = "setting";
	static final String TAG_UVC_HADACAMERA = "uvchadacamera";
	static final String TAG_HOME = "home";


	/**
	 * Each TITLE_ value is a ready-to-show string; the WEBVIEW titles are kept separate so each
	 * page can show its own heading.
	 */
	static final String TITLE_ID_REGISTER = "カメラID登録";
	static final String TITLE_TOS = "利用規約";
	static final String TITLE_CAPTURED_IMAGE_CONFIRMATION = "撮影結果";
	static final String TITLE_UVC_CAMERA_CHECK = "肌カメラ接続確認";
	static final String TITLE_QR_READER = "2次元コードリーダー";
	static final String TITLE_SEND_COMPLETED = "判定完了";
	static final String TITLE_SKIN_JUDGMENT_RESULT = "オススメケア";
	static final String TITLE_WEBVIEW_DEFAULT = "";
	static final String TITLE_WEBVIEW_SHOOTING_METHOD = "撮影方法";
	static final String TITLE_WEBVIEW_LIST_OF_CONFIRMED = "動作確認済み機種一覧";
	static final String TITLE_WEBVIEW_HOW_TO_INSTALL = "Android10対策版アプリ";
	static final String TITLE_SETTING = "設定";
	static final String TITLE_UVC_CAMERA = "撮影";
	static final String TITLE_HOME = "ホーム";


	/** 静的ページのドメイン */
	static final String DOMAIN_STATIC_PAGE = "https://doc.example";

	/** 検証環境のAPIのドメイン */
	static final String DEFAULT_DOMAIN_DEBUG = "https://stg.api.example/api/";

	/**
	 *home表示情報URL
	 */
	static final String HOME_INFORMATION_URL = "Hadacamera/COMM_HomeInformation";
	
	/**
	 * DEFAULT_DOMAIN and DEFAULT_DOMAIN_DEBUG end with a slash and these paths do not start with
	 * one, so plain concatenation yields one separator. For example, DEFAULT_DOMAIN +
	 * PICTURE_HANTEI_URL ends in "/api/Hadacamera/COMM_PicHantei".
	 */
	static final String PICTURE_HANTEI_URL = "Hadacamera/COMM_PicHantei";

	/**
	 * Uses the same relative form as the paths above, with no leading slash, so it joins either
	 * domain cleanly.
	 */
	static final String LENS_AUTHENTICATION_URL = "Hadacamera/COMM_LensAuthentication";

	/**
	 * A relative path like its neighbours; adding a leading slash would give a doubled separator
	 * after the domain.
	 */
	static final String LENS_INFORMATION_URL = "Hadacamera/COMM_LensInformation";

	/** 撮影パラメータ取得用URL */
	static final String UVC_PROPERTIES_URL = "Hadacamera/COMM_ShootingParameters";
	
	/** 注意事項モーダル用URL */
	static final String NOTICE_TIME_URL = "Hadacamera/COMM_NoticeTime";
	
	/** 同意書表示用URL */
	static final String NOTICE_AGREEMENT_URL = "Hadacamera/COMM_NoticeAgreement";

	/** 動作確認済み機種一覧 */
	static final String LIST_OF_CONFIRMED_DEVICES_URL = DOMAIN_STATIC_PAGE + "/enabled-device/";

	/** 撮影方法 */
	static final String SHOOTING_METHOD_URL = DOMAIN_STATIC_PAGE + "/how-to-use/";

	/** Android10対策版アプリの導入支援説明ページ */
	static final String INDUCTION_PAGE_URL = DOMAIN_STATIC_PAGE + "/android10-how-to-install/";

	/** 問い合わせ先 */
	static final String CONTACT_ADDRESS = "support@contact.example";

	/** プライバシーポリシー */
	static final String PRIVACY_POLICY_URL = "https://www.example/privacypolicy.html";


}
