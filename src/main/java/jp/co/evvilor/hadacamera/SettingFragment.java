/*
 * Builds the settings screen. On creation it binds buttons and fills their labels from the shared
 * comm object and from build info. Taps go through one guarded onClick. Most actions open a
 * CustomDialogFragment with this fragment as its callback; the positive, negative and dismiss
 * callbacks then act on the choice. The rotation dialog works in two steps: a button callback
 * stores a code in baseActivity.dialogButtonInfo, and onDismiss applies that code and resets it to
 * 0. The camera-ID popup shows a QR code with save and copy actions. Whether it was open is saved,
 * so it can be reopened after the fragment is recreated.
 */
package jp.co.evvilor.hadacamera;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.io.IOException;

public class SettingFragment extends Fragment implements View.OnClickListener, CustomDialogFragment.DialogCallbackListener{
    /**
     * Holds the same attached context as baseActivity, typed as the interface. It is set in
     * onAttach and nulled in onDetach, so it can only be used while the fragment is attached.
     */
    private NavigationInterface mListener;

	/**
	 * Counts ACTION_UP events on the app-version button and is reset to 0 in onPause. Only the
	 * exact value 10 appends the build number: the 10th release shows it, and the 11th and later
	 * add nothing until the counter is reset.
	 */
	private int isDevFlag = 0; // 開発チーム用振り分けフラグ（10回でビルド番号を表示）
    /**
     * Stays null until doCreatePopup first runs, and each call replaces it with a new window.
     * onSaveInstanceState, onDetach and doSaveQrCode all read it, and doSaveQrCode needs it to
     * exist.
     */
    private PopupWindow popup;
    NavigationActivity baseActivity;

	private ConstraintLayout base;
	private ScrollView scrollView;
	private Button rotationButton, showIdButton, showAppVerButton, showModelAndOsButton;

    /**
     * Used as fragment tags when the dialogs are shown, so the positive and negative callbacks can
     * tell them apart with getTag().
     */
    private final String DIALOG_TAG_MOVE_DEVICE_SETTING = "dialog_tag_move_device_setting";
    private final String DIALOG_TAG_MOVE_PRIVACY_POLICY = "dialog_tag_move_privacy_policy";
    private final String DIALOG_TAG_MOVE_DEVICES_LIST = "dialog_tag_move_device_list";

	@Override
	public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host is kept under both types. A host that is not both fails here at attach time,
        // not later on first use.
        if (context instanceof NavigationInterface && context instanceof NavigationActivity){
            mListener = (NavigationInterface) context;
            baseActivity = (NavigationActivity) context;
        } else throw new RuntimeException(context.toString() + " must implement NavigationInterface & NavigationDrawerBaseActivity");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        // Binds the view fields before the view is returned, because onViewCreated and
        // doSettingState read them next.
        doSettingDisplayParts(view);
        return view;
    }

    @Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CLog.d("");
        // Fills the button labels. It must run after doSettingDisplayParts has assigned the
        // buttons.
        doSettingState();
        if (savedInstanceState != null){
			// 保存された状態を確認してイベント復元
			if (savedInstanceState.getBoolean("test_key")){
                // Posting waits until layout has run, so getHeight and getY return measured values
                // instead of 0.
                showIdButton.post(new Runnable() {
                    @Override
                    public void run() {
						// 画面のサイズを取得
						int screenheight = baseActivity.findViewById(R.id.navigationConstraintLayout).getHeight();
						float showIdButtonY = showIdButton.getY();
						int showIdButtonHeight = showIdButton.getHeight();
						// アクションバーの高さを取得
						TypedValue tv = new TypedValue();
						int actionBarHeight = 0;
						if (baseActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
							actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
						}
						int scrollViewBottomMargin = ((ViewGroup.MarginLayoutParams) scrollView.getLayoutParams()).bottomMargin;
						// Visible bottom minus the ID button's bottom edge in screen terms; a
						// negative value means the button is cut off. For example, screen 1800 +
						// bar 168 = 1968, minus (0 + 1900 + 150 + 40) = 2090, gives -122.
						float difference = screenheight + actionBarHeight - (scrollView.getY() + showIdButtonY + showIdButtonHeight + scrollViewBottomMargin);

						// スクロールさせる
						if (difference < 0){
							CLog.d("スクロールさせます：" + Math.abs((int)difference));
							// With the example above this scrolls to the absolute position 122 +
							// 168 = 290. The extra action bar height leaves room for the popup
							// that drops down below the button.
							scrollView.scrollTo(0,Math.abs((int)difference) + actionBarHeight);
						}
						// ポップアップ表示
						doCreatePopup(showIdButton);
					}
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Allows UI operations again; onSaveInstanceState sets them to Deny. Taps are therefore
        // only accepted while the fragment is resumed.
        mListener.getComm().setUiOperation(CommonUtility.UiOperationType.Allow);
        // Registers this fragment with the activity as the one now on screen.
        baseActivity.doSetFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The ten taps must all fall within one resumed period. Leaving the screen starts the
        // count again.
        isDevFlag = 0;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The popup's showing state is read here, before UI operations are denied, and
        // onViewCreated uses it on recreation.
        if (popup != null){
            outState.putBoolean("test_key", popup.isShowing());
        }
        mListener.getComm().setUiOperation(CommonUtility.UiOperationType.Deny);
    }

	@Override
	public void onStop() {
		super.onStop();
	}

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
		// Closes the popup when the fragment leaves its activity, so the window does not stay on
		// screen.
		if (popup != null) {
			popup.dismiss();
		}
    }

    private void doSettingDisplayParts(View view){
        CLog.d("");
		// アクションバー設定
		baseActivity.doSettingActionBar("設定");

        base = view.findViewById(R.id.settingConstraintLayout);

		TextView serviceBackView = view.findViewById(R.id.service_back);
		scrollView = view.findViewById(R.id.setting_scrollview);
        Button idRegister = view.findViewById(R.id.setting_id_register_button);
        Button checkUvcDevice = view.findViewById(R.id.setting_show_checkUvcDevice_button);
        rotationButton = view.findViewById(R.id.setting_show_ScreenRotation_button);
        Button tos = view.findViewById(R.id.setting_tos_button);
		Button btnPrivacy = view.findViewById(R.id.setting_privacy_button);
        Button btnConfirmed = view.findViewById(R.id.setting_btn_confirmed_button);
		Button moveDeviceSetting = view.findViewById(R.id.setting_move_device_setting);
		Button btnContact = view.findViewById(R.id.setting_contact_button);
        showIdButton = view.findViewById(R.id.setting_show_id_button);
        showAppVerButton = view.findViewById(R.id.setting_show_appVer_button);
        showModelAndOsButton = view.findViewById(R.id.setting_show_model_button);
        Button showOssList = view.findViewById(R.id.setting_show_ossList_button);

		// The back link appears only when both the service name and the return URL are non-empty.
		// INVISIBLE keeps its space in the layout.
		if (mListener.getComm().getServiceName().isEmpty() || mListener.getComm().getReturnUrl().isEmpty()){
			serviceBackView.setVisibility(View.INVISIBLE);
		} else {
			serviceBackView.setText("◀" + mListener.getComm().getServiceName() + "に戻る");
			serviceBackView.setVisibility(View.VISIBLE);
			// Raises the link above any siblings that overlap it in the same parent.
			serviceBackView.bringToFront();
		}
		serviceBackView.setOnClickListener(this);
        idRegister.setOnClickListener(this);
        checkUvcDevice.setOnClickListener(this);
		rotationButton.setOnClickListener(this);
        tos.setOnClickListener(this);
        btnPrivacy.setOnClickListener(this);
        btnConfirmed.setOnClickListener(this);
        moveDeviceSetting.setOnClickListener(this);
		btnContact.setOnClickListener(this);
		showIdButton.setEnabled(mListener.getComm().getCameraId(true) != null);
        showOssList.setOnClickListener(this);

        // With no camera ID, the button is disabled and has no listener. The popup, which encodes
        // the ID as a QR code, cannot then be opened from here.
        if (mListener.getComm().getCameraId(true) != null){
            // ID登録済
            showIdButton.setEnabled(true);
            showIdButton.setOnClickListener(this);
        } else {
            // ID未登録
            showIdButton.setEnabled(false);
            showIdButton.setOnClickListener(null);
        }

        showAppVerButton.setEnabled(true);
        // The touch listener returns true, so it consumes every event, and this button never gets
        // a click listener. Only ACTION_UP counts, which gives one increment per tap.
        showAppVerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    doTouchEvent();
                }
                return true;
            }
        });

        showModelAndOsButton.setEnabled(true);
        // Consumes every touch, so tapping this label button has no effect.
        showModelAndOsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void doTouchEvent(){
        // 開発チーム用振り分け処理
        CLog.d(String.valueOf(++isDevFlag));
        // The counter is pre-incremented before this check, so the first tap logs 1 and the tenth
        // tap matches.
        if (isDevFlag == 10){
            // 10回呼ばれたらビルド番号もテキスト表示
            doShowBuildNum();
        }
    }

    private void doSettingState(){
        CLog.d("パーツ設定開始");
        // 画面回転のチェックボタン状態を設定
        doSettingScreenRotationInfo();

        // ID登録状況表示
        String deviceId;
        if (mListener.getComm().getCameraId(true) != null){
            deviceId = mListener.getComm().getCameraId(true);
        } else deviceId = "未登録";

        // 端末ID文字列整形
        String idText = getResources().getString(R.string.setting_btn_show_id) + deviceId;
        showIdButton.setText(idText);
        // アプリバージョン表示
        doSettingAppVersion();
        // 端末のモデル名・Android OS 文字列整形
        String modelName = Build.MODEL;
        // With model ABC-1 on release 14, the label becomes the resource text followed by "ABC-1
        // (Android 14)".
        String osInfo = " (Android " + Build.VERSION.RELEASE + ")";
        String modelAndOsText = getResources().getString(R.string.setting_btn_show_model_and_os) + modelName + osInfo;
        showModelAndOsButton.setText(modelAndOsText);
        CLog.d("パーツ設定完了");
    }

    private void doSettingScreenRotationInfo(){
        String screenRotationText = getResources().getText(R.string.setting_btn_show_screen_rotation).toString();
        // Only the exact PORTRAIT value shows the fixed-portrait text. Any other stored value,
        // including UNSPECIFIED, shows the rotation-allowed text.
        if (baseActivity.getComm().getScreenRotationInfo() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            // 縦画面固定設定の場合、縦画面固定を表示
            screenRotationText = screenRotationText + "縦画面固定";
        } else {
            // それ以外の場合、回転を許可を表示
            screenRotationText = screenRotationText + "回転を許可";
        }
        rotationButton.setText(screenRotationText);
    }

    private void doSettingAppVersion(){
        // Rebuilds the label from scratch each time. doShowBuildNum relies on this so the build
        // number is appended only once.
        String appInfo = mListener.getComm().doGetAppVersionName(baseActivity);
        String appVerText = getResources().getString(R.string.setting_btn_show_app_ver) + appInfo;
        showAppVerButton.setText(appVerText);
    }

    private void doShowBuildNum(){
        // デバッグ用メソッド
        doSettingAppVersion();
        // With version name 1.2.0 and code 45, the label ends in "1.2.0(45)".
        String buildNumText = showAppVerButton.getText() + "(" + mListener.getComm().doGetAppVersionCode(baseActivity) + ")";
        showAppVerButton.setText(buildNumText);
    }

	private void doOpenMailer() {
		CLog.d("");
		Intent intent = new Intent();
		String[] address = {getAddress()};

		// On Intent, setData clears a type set earlier, so the intent ends up with only the
		// mailto: data. Only apps that handle mailto are offered, with the recipient, subject and
		// body passed as extras.
		intent.setAction(Intent.ACTION_SENDTO)
				.setType("text/plain")
				.setData(Uri.parse("mailto:"))
				.putExtra(Intent.EXTRA_EMAIL, address)
				.putExtra(Intent.EXTRA_SUBJECT, getSubject())
				.putExtra(Intent.EXTRA_TEXT, getText())
		;

		// Wraps the intent in a chooser so the user picks the mail app each time, instead of a
		// saved default being used.
		Intent mailerPicker = Intent.createChooser(intent,  "使用するメールアプリを選択してください");
		startActivity(mailerPicker);
	}

	private String getSubject(){
		// Builds the mail subject by appending fixed text to the application name.
		String appName = CommonUtility.getApplicationName(baseActivity.getApplicationContext()) + " for android" + "に関するお問い合わせ";
		return appName;
	}

	/**
	 * Builds the mail body: a notice, a blank space for the user's message, then a
	 * system-information block with the ID, app version, domain and Build fields. Lines end in
	 * CRLF.
	 */
	private String getText(){
		String result;

		String deviceId;
		if (mListener.getComm().getCameraId(true) != null){
			deviceId = mListener.getComm().getCameraId(true);
		} else deviceId = "未登録";

		// 使用中のドメインを決定
		String usingDomein;
		// Picks the domain in this order: remarks3, then remarks5, then a default chosen by
		// isDebugMode. Both remarks fields must be non-null, because isEmpty is called on them.
		if (!mListener.getComm().remarks3.isEmpty()){
			CLog.d("備考3使用");
			usingDomein = mListener.getComm().remarks3;
		} else if (!mListener.getComm().remarks5.isEmpty()){
			CLog.d("備考5使用");
			usingDomein = mListener.getComm().remarks5;
		} else {
			CLog.d("デフォルトドメイン使用");
			// Debug mode reports the staging base; otherwise the production base is reported.
			if (mListener.getComm().isDebugMode){
				usingDomein = "https://stg.api.example/LoungeApi/";
			} else {
				usingDomein = "https://api.example/LoungeApi/";
			}
		}
		CLog.d("★★★★★★★★usingdomain：" + usingDomein);

		result = "docomo、au、Softbankなどのキャリアのメールアドレスから送信いただく場合には、\r\n" +
				"support@contact.exampleからメールを受信できるようにメールフィルタを設定してください。\r\n" +
				"エラーになり、お返事できない場合が多く発生しております。\r\n" +
				"\r\n" +
				"[こちらにお問い合わせ内容を記入して下さい]\r\n" +
				"\r\n" +
				"\r\n" +
				"\r\n" +
				"\r\n" +
				"+ -------------------------------------------------- +\r\n" +
				"+ 以下は変更せず送ってください\r\n" +
				"+ -------------------------------------------------- +\r\n" +
				"\r\n" +
				"[システム情報]\r\n" +
				"LensID: " + deviceId + "\r\n" +
				"AppVerName: " + mListener.getComm().doGetAppVersionName(baseActivity.getApplicationContext()) + "\r\n" +
				"AppVerCode: " + mListener.getComm().doGetAppVersionCode(baseActivity.getApplicationContext()) + "\r\n" +
				"OSVer: " + Build.VERSION.RELEASE + "\r\n" +
				"SecurityPatch: " + Build.VERSION.SECURITY_PATCH + "\r\n" +
				"SDKVer: " + Build.VERSION.SDK_INT + "\r\n" +
				"Model: " + Build.MODEL + "\r\n" +
				"Brand: " + Build.BRAND + "\r\n" +
				"Domain: " + usingDomein + "\r\n" +
				"Board: " + Build.BOARD + "\r\n" +
				"BootLoader: " + Build.BOOTLOADER + "\r\n" +
				"CPU_ABI: " + Build.CPU_ABI + "\r\n" +
				"CPU_ABI2: " + Build.CPU_ABI2 + "\r\n" +
				"Device: " + Build.DEVICE + "\r\n" +
				"Display: " + Build.DISPLAY + "\r\n" +
				"FingerPrint: " + Build.FINGERPRINT + "\r\n" +
				"Hardware: " + Build.HARDWARE + "\r\n" +
				"Host: " + Build.HOST + "\r\n" +
				"Manufacture: " + Build.MANUFACTURER + "\r\n" +
				"Product: " + Build.PRODUCT + "\r\n" +
				"Time: " + Build.TIME;
		return result;
	}

    private void doCreatePopup(View view){
        // A new window is made on each call, and the field is overwritten with it.
        popup = new PopupWindow();
		// アクションバーの高さを取得
		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		if (baseActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		// Takes the height available around the anchor with a -30 offset, then subtracts the
		// action bar height, so the popup fits below the bar.
		int height = popup.getMaxAvailableHeight(view, -30) - actionBarHeight;
        int width = showIdButton.getWidth();

        CLog.d("Popup View: Width is " + width + ", Height is " + height);
        popup.setWidth(width);
        popup.setHeight(height);

        View v = getLayoutInflater().inflate(R.layout.view_popup_qrcode, null);

		popup.setContentView(v);
        ImageView qrImage = v.findViewById(R.id.popup_qr_imageView);
        Button qrButton = v.findViewById(R.id.popup_save_image_button);
        Button copyButton = v.findViewById(R.id.popup_save_code_button);

        String cameraId = mListener.getComm().getCameraId(true);
		// Renders the ID as a square bitmap, width by width, matching the popup width. The ID
		// button can only be tapped when an ID exists.
		Bitmap qrBitmap = CommonUtility.doCreateQrCode(cameraId, width,width);
		qrImage.setImageBitmap(qrBitmap);

		qrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPopupQrClickEvent();
			}
		});

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CLog.d("コードをコピーボタン押下");
				// ポップ表示中は他ボタンの抑制
				if (! mListener.getComm().isTapAllowed()){
					CLog.d("パーツの押下禁止中です");
					return;
				}

				// テキストをクリップボードに保存
				boolean copyResult = CommonUtility.doSaveToClipBoard(baseActivity, cameraId);
				String result;
				String result_detail;
                String title;
                String contents;

				// The copy result picks the dialog's title and detail text: completed or not
				// saved.
				if (copyResult){
					result = getResources().getString(R.string.dialog_title_completed);
					result_detail = getResources().getString(R.string.dialog_detail_copy_completed);
				} else{
					result = getResources().getString(R.string.dialog_title_not_saved);
					result_detail = getResources().getString(R.string.dialog_detail_copy_failure);
				}

                title = result;
                // The ID button's label, set in doSettingState, already holds the ID, so the
                // dialog shows the copied value.
                contents = result_detail + "\n\n" + showIdButton.getText();

				CustomDialogFragment.newInstance(
                        CommonUtility.DialogType.ok_only,
                        title,
                        contents,
                        getResources().getString(R.string.dialog_positive_ok),
                        null
                ).show(baseActivity.manager, "");
            }
        });

        // Focusable so the popup takes input focus while it is shown.
        popup.setFocusable(true);
		popup.showAsDropDown(view,0,0);
    }

	/**
	 * Reads the bitmap back from the popup's ImageView instead of generating it again, so the
	 * popup must already have been created. Success and IOException each show an OK-only result
	 * dialog, and the file is named after the camera ID.
	 */
	public void doSaveQrCode(){
		View contentView = popup.getContentView();
		ImageView qrImage = contentView.findViewById(R.id.popup_qr_imageView);
		BitmapDrawable bdr = (BitmapDrawable) qrImage.getDrawable();
		Bitmap qrBitmap = bdr.getBitmap();

		try{
			String fileName = "CameraID_" + mListener.getComm().getCameraId(true) + ".jpg";
			baseActivity.saveBitmap(qrBitmap, fileName);
			CustomDialogFragment.newInstance(
					CommonUtility.DialogType.ok_only,
					getResources().getString(R.string.dialog_title_completed),
					getResources().getString(R.string.dialog_detail_saved_qr_image),
					getResources().getString(R.string.dialog_positive_ok),
					null
			).show(baseActivity.manager, "");
		} catch (IOException e){
			e.printStackTrace();
			CustomDialogFragment.newInstance(
					CommonUtility.DialogType.ok_only,
					getResources().getString(R.string.dialog_title_not_saved),
					getResources().getString(R.string.dialog_detail_not_saved_qr_image),
					getResources().getString(R.string.dialog_positive_ok),
					null
			).show(baseActivity.manager, "");
		}
	}

    @Override
    public void onClick(View v) {
		// ポップ中は他ボタンの抑制
		if (! mListener.getComm().isTapAllowed()){
			CLog.d("パーツの押下禁止中です");
			return;
		}
        int id = v.getId();
		if (id == R.id.service_back) {
			Uri uri = Uri.parse(mListener.getComm().getReturnUrl());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				// If no app can open the return URL, a toast is shown instead of crashing.
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				mListener.doShowToast(getString(R.string.dialog_detail_no_browser), true);
			}
		} else if (id == R.id.setting_id_register_button) {
			// String.valueOf on a Class gives "class " plus the fully qualified name, and this
			// string is passed as the fragment key.
			baseActivity.doSwitchFragment(String.valueOf(IdRegisterFragment.class));
		} else if (id == R.id.setting_show_checkUvcDevice_button) {
			baseActivity.doCheckUvcCamera(false);
		} else if (id == R.id.setting_show_ScreenRotation_button) {
			// The rotation dialog is shown with an empty tag; the callbacks recognise it by its
			// detail text.
			CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(
					CommonUtility.DialogType.ok_and_cancel,
					getResources().getString(R.string.dialog_title_screen_rotation_settings),
					getResources().getString(R.string.dialog_detail_screen_rotation_settings),
					getResources().getString(R.string.dialog_positive_allow_rotation),
					getResources().getString(R.string.dialog_negative_fixed_portrait)
			);
			dialogFragment.setCallbackListener(this);
			dialogFragment.show(baseActivity.manager, "");
		} else if (id == R.id.setting_tos_button) {
			mListener.doGetTermOfService();
		} else if (id == R.id.setting_privacy_button) {
			CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(
					CommonUtility.DialogType.ok_and_cancel,
					getResources().getString(R.string.dialog_title_confirmation),
					getResources().getString(R.string.dialog_detail_browser_open),
					getResources().getString(R.string.dialog_positive_hai),
					getResources().getString(R.string.dialog_negative_iie)
			);
			dialogFragment.setCallbackListener(this);
			dialogFragment.show(baseActivity.manager, DIALOG_TAG_MOVE_PRIVACY_POLICY);
		} else if (id == R.id.setting_btn_confirmed_button) {
			CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(
					CommonUtility.DialogType.ok_and_cancel,
					getResources().getString(R.string.dialog_title_confirmation),
					getResources().getString(R.string.dialog_detail_browser_open),
					getResources().getString(R.string.dialog_positive_hai),
					getResources().getString(R.string.dialog_negative_iie)
			);
			dialogFragment.setCallbackListener(this);
			// The device-list dialog uses the same texts as the privacy dialog, so only its tag
			// sets the two apart.
			dialogFragment.show(baseActivity.manager, DIALOG_TAG_MOVE_DEVICES_LIST);
		} else if (id == R.id.setting_move_device_setting) {
			CLog.d("スマホ端末設定へボタンが押下されました");
			CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(
					CommonUtility.DialogType.ok_and_cancel,
					getResources().getString(R.string.dialog_title_move_device_setting),
					getResources().getString(R.string.dialog_detail_move_device_setting),
					getResources().getString(R.string.dialog_positive_move_device_setting),
					getResources().getString(R.string.dialog_negative_close)
			);
			dialogFragment.setCallbackListener(this);
			dialogFragment.show(baseActivity.manager, DIALOG_TAG_MOVE_DEVICE_SETTING);
		} else if (id == R.id.setting_contact_button) {
			CLog.d("お問い合わせが選択されました");
			CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(
					CommonUtility.DialogType.ok_and_cancel,
					getResources().getString(R.string.dialog_title_confirmation),
					getResources().getString(R.string.dialog_detail_mail_open),
					getResources().getString(R.string.dialog_positive_hai),
					getResources().getString(R.string.dialog_negative_iie)
			);
			dialogFragment.setCallbackListener(this);
			dialogFragment.show(baseActivity.manager, "");
		} else if (id == R.id.setting_show_id_button) {
			CLog.d("カメラID表示ボタン押下");
			// v is the ID button here, so the popup drops down from that button.
			doCreatePopup(v);
		} else if (id == R.id.setting_show_appVer_button) {
			// 処理なし
		} else if (id == R.id.setting_show_model_button) {
			// 処理なし
		} else if (id == R.id.setting_show_ossList_button) {
			mListener.doShowOssList();
		}
    }

    /**
     * Asks for confirmation first. Saving continues only from the positive callback, which checks
     * the storage or media permission.
     */
    private void doPopupQrClickEvent(){
        CLog.d("画像を保存ボタン押下");
		if (! mListener.getComm().isTapAllowed()){
			CLog.d("パーツの押下禁止中です");
			return;
		}

        CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(
                CommonUtility.DialogType.ok_and_cancel,
                getResources().getString(R.string.dialog_title_confirmation),
                getResources().getString(R.string.dialog_detail_qr_save),
                getResources().getString(R.string.dialog_positive_hai),
                getResources().getString(R.string.dialog_negative_iie)
        );
        dialogFragment.setCallbackListener(this);
        dialogFragment.show(baseActivity.manager, "");
	}

    @Override
    public void onPositiveButtonClicked(CustomDialogFragment customDialogFragment, CommonUtility.DialogType type, CommonUtility.CheckboxType checkboxType, String dialogMessage) {
        CLog.d("ポジティブボタンが押下されました【タイトル：" + dialogMessage + "】");

        // The rotation, mail and QR-save dialogs are shown with an empty fragment tag, so they are
        // matched by the dialogMessage argument against their detail text. The other dialogs are
        // matched by fragment tag. Keep that pairing when adding a dialog.
        if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_screen_rotation_settings))){
            CLog.d("画面回転を許可します");
            baseActivity.dialogButtonInfo = 2;

        } else if (customDialogFragment.getTag().equals(DIALOG_TAG_MOVE_PRIVACY_POLICY)) {
            String policyUrl = "https://policy.example/privacypolicy.html";
            Uri uri = Uri.parse(policyUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                mListener.doShowToast("プライバシーポリシーに移行できませんでした", true);
            }

        } else if (customDialogFragment.getTag().equals(DIALOG_TAG_MOVE_DEVICES_LIST)) {
            String devicesListUrl = "https://docs.example/enabled-devices/";
            Uri uri = Uri.parse(devicesListUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                mListener.doShowToast("動作確認済み機種一覧サイトに移行できませんでした", true);
            }

		} else if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_mail_open))){
			doOpenMailer();

		} else if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_qr_save))){
			// API 33 over
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
				baseActivity.checkPermission(android.Manifest.permission.READ_MEDIA_IMAGES, Constants.REQUEST_PERMISSION_STRAGE);
			} else {
				// ストレージ権限の確認
				baseActivity.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.REQUEST_PERMISSION_STRAGE);
			}

        } else if (customDialogFragment.getTag().equals(DIALOG_TAG_MOVE_DEVICE_SETTING)) {
			// Opens the system settings screen. Unlike the URL branches, this start is not wrapped
			// in a try.
			Intent intent = new Intent(Settings.ACTION_SETTINGS);
			startActivity(intent);
		}
    }

    @Override
    public void onNegativeButtonClicked(CustomDialogFragment customDialogFragment, CommonUtility.DialogType type, CommonUtility.CheckboxType checkboxType, String dialogMessage) {
        CLog.d("ネガティブボタンが押下されました【タイトル：" + dialogMessage + "】");

        if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_screen_rotation_settings))){
            CLog.d("縦画面固定にします");
            baseActivity.dialogButtonInfo = 1;

        } else if (customDialogFragment.getTag().equals(DIALOG_TAG_MOVE_PRIVACY_POLICY)) {
            // 処理なし

        } else if (customDialogFragment.getTag().equals(DIALOG_TAG_MOVE_DEVICE_SETTING)) {
			// 処理なし

        } else if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_mail_open))){
			// 処理なし

		} else if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_qr_save))){
			// 処理なし
        }
    }

    @Override
    public void onDismiss(CustomDialogFragment dialog, String dialogMessage) {
        CLog.d("onDismissが呼ばれました");
        try {
            // Fragment.getResources throws IllegalStateException once the fragment is detached,
            // and the catch below handles that case. A code of 0 means the dialog closed without a
            // button, so the orientation stays unchanged.
            if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_screen_rotation_settings))){
                if(baseActivity.dialogButtonInfo == 1){
                    // 画面縦固定
                    CLog.d("縦画面固定にします");
                    baseActivity.getComm().setScreenRotationInfo(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    // Stores the setting in comm and also applies it to the activity, so it takes
                    // effect at once. The label is then refreshed to match.
                    baseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if(baseActivity.dialogButtonInfo == 2){
                    // 画面回転許可
                    CLog.d("画面回転を許可します");
                    baseActivity.getComm().setScreenRotationInfo(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    baseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
                doSettingScreenRotationInfo();
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
            CLog.e("IllegalStateException発生");
        }
        // Reset after every dismiss, even for other dialogs, so an old code never carries over to
        // a later rotation dialog.
        baseActivity.dialogButtonInfo = 0;
    }

    /**
     * Returns the fixed support address that doOpenMailer puts in EXTRA_EMAIL.
     */
    private String getAddress(){
    	return "support@contact.example";
	}

}
