/*
 * Lets the user register a 16-character camera ID, either typed into a filtered text field or read
 * as a QR code through a camera preview on the same screen. A full 16-character entry calls the
 * host's doGetIdInformation, and the register button calls doGetIdAuthentication; the public
 * doSetMemoText and doIdAuthenticationReturn take results back into the screen. doCheckPermission
 * asks the activity for the camera permission, and permissionAllowed opens the reader. The reader
 * is configured on the preview frame's first measure, its camera is detached in onStop and
 * reattached in onStart or on a later open. isQrCompleted and the host's isFirstRegister survive
 * recreation through the saved-state bundle.
 */
package jp.co.evvilor.hadacamera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import jp.co.evvilor.hadacamera.qrcode.OnReadQRCodeListener;
import jp.co.evvilor.hadacamera.qrcode.QRCodeReader;
import jp.co.evvilor.hadacamera.qrcode.QRCodeReaderCameraParameters;
import jp.co.evvilor.hadacamera.qrcode.QRCodeReaderFrame;

/**
 * ID登録画面のFragmentクラス
 */
public class IdRegisterFragment extends Fragment
        implements View.OnClickListener, View.OnKeyListener, CustomDialogFragment.DialogCallbackListener {
    /**
     * mListener and baseActivity are the same host context cast to its two types in onAttach; only
     * mListener is cleared in onDetach.
     */
    private NavigationInterface mListener;
    private NavigationActivity baseActivity;
    private EditText manualEditText;
    private TextView memoEditText;
    private Button qrButton;
    private Button registerButton;
    /**
     * Also used as the lock in onStop and prepareQRCodeRader, so the attach check and the detach
     * never interleave.
     */
    protected QRCodeReaderFrame mQRCodeReaderFrame;
    private QRCodeReader   mQRCodeReader = null;
    /**
     * Set once, in the first onMeasured callback after qrCameraOpen; after that the camera is
     * reopened by direct calls instead of waiting for another measure.
     */
    private boolean mIsInitializedQRCodeReader = false;

    //region SavedInstanceState用
    static final String SAVED_BOOL_FIRST_REGISTER = "isFirstRegister";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onViewCreated.
     */
    static final String SAVED_BOOL_QR_COMPLETED = "isQrCompleted";
    //endregion

    private boolean isQrCompleted = false;

    @Override
    public void onAttach(Context context) {
        //NavigationInterfaceが実装されていないコンテキストの場合は例外を投げる
        super.onAttach(context);
        //region NavigationInterfaceを実装していない場合に例外処理
        if (!(context instanceof NavigationInterface) || !(context instanceof NavigationActivity)) {
            // Both casts below rely on this check, so a host missing either type fails here rather
            // than with a ClassCastException.
            throw new RuntimeException(context.toString() + " must implement NavigationInterface and NavigationActivity");
        }
        //endregion
        mListener = (NavigationInterface) context;
        baseActivity = (NavigationActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs baseActivity, which is set because the fragment lifecycle runs onAttach before
        // onCreate; one reader serves every opening of the QR screen.
        mQRCodeReader = new QRCodeReader(baseActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_id_register, container, false);

        doSettingDisplayParts(view);

        return view;
    }

    @Override
    public void onViewCreated(View onCreatedView, Bundle savedInstanceState) {
        super.onViewCreated(onCreatedView, savedInstanceState);

        CLog.d("");

        // A null bundle means a fresh start, so both flags keep their current values.
        if (savedInstanceState != null) {
            baseActivity.isFirstRegister = savedInstanceState.getBoolean(SAVED_BOOL_FIRST_REGISTER);
            isQrCompleted = savedInstanceState.getBoolean(SAVED_BOOL_QR_COMPLETED);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // QRコードリーダ表示中に停止していた場合、onStopで解放したカメラを再度開く
        if (mIsInitializedQRCodeReader && mQRCodeReaderFrame.getVisibility() == View.VISIBLE) {
            // Runs only when the reader was already set up and the preview was left visible,
            // matching the detach done in onStop.
            prepareQRCodeRader();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //[画面操作]Allow
        mListener.getComm().setUiOperation(CommonUtility.UiOperationType.Allow);

        //Fragmentのポインター渡し
        baseActivity.doSetFragment(this);

        //内部変数のカメラIDが設定されているかのチェック
        if (manualEditText.getText().length() == 0) {

            CLog.d("カメラIDの値が設定されていないので、登録済であればセットします");
            //登録済のカメラIDを取得
            String strCameraId = mListener.getComm().getCameraId(true);
            // A stored ID is copied in only at exactly 16 characters; setText also fires the text
            // watcher, whose 16-character branch then requests ID information.
            if (strCameraId != null && strCameraId.length() == 16) {
                manualEditText.setText(strCameraId);
            }
        } else {
            CLog.d("カメラIDの値が設定済なので、新しく設定はしません。");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved here because this fragment writes baseActivity.isFirstRegister and restores it in
        // onViewCreated.
        outState.putBoolean(SAVED_BOOL_FIRST_REGISTER, baseActivity.isFirstRegister);
        outState.putBoolean(SAVED_BOOL_QR_COMPLETED, isQrCompleted);

        //[画面操作]Deny
        mListener.getComm().setUiOperation(CommonUtility.UiOperationType.Deny);
    }

    @Override
    public void onStop() {
        super.onStop();

        // QRコードリーダのカメラを解放する(次回の起動時に再度開く)
        synchronized (mQRCodeReaderFrame) {
            // Detaching under the same lock as prepareQRCodeRader; pause pairs with the resume
            // done there.
            mQRCodeReaderFrame.deattachCamera();
        }
        mQRCodeReader.pause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * ################### 画面のパーツ関連
     */
    //region ●●●●● 画面のパーツ関連

    /**
     * 画面のパーツの設定をまとめて行います
     *
     * @param view inflateで作成したViewオブジェクト
     */
    private void doSettingDisplayParts(View view) {
        CLog.d("");

        //アクションバーの初期化
        baseActivity.doSettingActionBar("カメラID登録");

        // These fields are assigned here in onCreateView, so onResume, the listeners and the QR
        // methods all depend on this having run.
        ConstraintLayout constraintLayout = view.findViewById(R.id.register_constraintLayout);
        manualEditText = view.findViewById(R.id.register_input_id_editText);
        memoEditText = view.findViewById(R.id.register_show_memo_textView);
        qrButton = view.findViewById(R.id.register_qr_reader_startup_button);
        registerButton = view.findViewById(R.id.register_finish_button);
        mQRCodeReaderFrame = view.findViewById(R.id.qrcamera_preview);
        TextView backTextView = view.findViewById(R.id.service_back);

        // サービス動線の戻りがある場合(サービス動線あり)、表示／非活性化対応
        if (!mListener.getComm().getServiceName().isEmpty() && !mListener.getComm().getReturnUrl().isEmpty()) {
            // The back link appears only when both the service name and the return URL are
            // non-empty; onClick then opens that URL.
            backTextView.setText("◀" + mListener.getComm().getServiceName() + "に戻る");
            backTextView.setVisibility(View.VISIBLE);
            // Raised above sibling views so it stays tappable where it overlaps them.
            backTextView.bringToFront(); //元の画面へ戻るより前面へ
        } else {
            backTextView.setVisibility(View.INVISIBLE);
        }

        // QR表示初期化
        mQRCodeReaderFrame.setVisibility(View.GONE);

        //region カメラIDの入力枠の文字を、英大文字と数字のみ許可する対応
        InputFilter[] inputFilter = new InputFilter[]{
                new InputFilter() {
                    // Filters run in array order, so this check sees the raw input before AllCaps
                    // upper-cases it, and LengthFilter then caps the field at 16 characters.
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {
                        // Returning source keeps the inserted text as is; returning an empty
                        // string drops the whole inserted chunk, not single characters.
                        return CommonUtility.isUpperAlphaAndNumbernumeric(source.toString()) ? source : "";
                    }
                },
                new InputFilter.LengthFilter(16),
                new InputFilter.AllCaps()
        };

        // setFilters also applies to later setText calls, including the stored ID and the QR
        // result.
        manualEditText.setFilters(inputFilter);
        //endregion
        //サービス動線からの戻り用ボタン
        backTextView.setOnClickListener(this);
        qrButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        // Only the Enter key is handled; see onKey.
        manualEditText.setOnKeyListener(this);

        //touchイベントのリスナ設定
        constraintLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Hides the keyboard on a background tap; returning false leaves the touch
                // unconsumed.
                CommonUtility.doHideKeyboard(baseActivity, view);
                return false;
            }
        });

        //region EditTextにの値変更の判定と処理用リスナ
        manualEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //何もしない
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // For example, 10 characters set the memo to say 6 are missing, 16 sends the ID to
            // doGetIdInformation, and an empty field clears the memo.
            @Override
            public void afterTextChanged(Editable s) {
                //カメラID文字数が16桁の場合
                if (s.length() == 16) {
                    // Reads the field itself, which holds the same text as s at this point.
                    final String inCameraID = manualEditText.getText().toString();
                    mListener.doGetIdInformation(inCameraID);
                    //入力された文字数が0の場合は、メモを消去
                } else if (s.length() == 0) {
                    memoEditText.setText("");
                } else {
                    String strEvent = "カメラIDは16桁です。"
                            + String.valueOf(16 - s.length()) + "文字不足しています。";
                    memoEditText.setText(strEvent);
                }
            }
        });
        //endregion
    }

    /**
     * Posts to the UI thread so callers on any thread can use it; a null memo leaves the current
     * text, such as a shortage message, in place.
     */
    public void doSetMemoText(String memo) {

        CLog.d("");

        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // メモがある場合のみ表示
                if (memo != null) {
                    memoEditText.setText(memo);
                }
            }
        });
    }

    /**
     * Turned off while the QR reader covers the form and back on after a successful read.
     */
    private void doActivationSwitch(Boolean isActive) {
        manualEditText.setEnabled(isActive);
        memoEditText.setEnabled(isActive);
        qrButton.setEnabled(isActive);
        registerButton.setEnabled(isActive);
    }

    //endregion

    /**
     * ################### QRCodeReader関連
     */
    //region ●●●●● QRCodeReader関連

    /**
     * QRCodeReaderFrameを準備する
     */
    private void prepareQRCodeRader() {

        // Attaches only if no camera is attached yet and the frame has been measured, so the
        // repeated calls from onStart, onMeasured and qrCameraOpen never attach twice.
        synchronized (mQRCodeReaderFrame) {
            if (!mQRCodeReaderFrame.isAttachedCamera() && mQRCodeReaderFrame.isMeasured()) {
                mQRCodeReader.resume();
                mQRCodeReaderFrame.attachCamera(mQRCodeReader);
            }
        }
    }

    /**
     * QRCODEのカメラを起動します
     */
    protected void qrCameraOpen() {
        // Cleared on every opening so the next 16-character read is accepted.
        isQrCompleted = false;

        //画面パーツを非活性化
        doActivationSwitch(false);

        baseActivity.doSettingActionBar("2次元コードリーダー");

        // 計測完了後にQRコードリーダーを初期化する
        mQRCodeReaderFrame.setOnMeasuredListener(new QRCodeReaderFrame.OnMeasuredListener() {
            @Override
            public void onMeasured(int pWidth, int pHeight) {

                // Later measure callbacks, for example after rotation or reopening, do nothing
                // because the reader is already configured.
                if (!mIsInitializedQRCodeReader) {
                    CLog.d("ID登録画面のonMeasuredがコールされました");
                    CLog.d("width: " + pWidth + ", height: " + pHeight);

                    int detectSideLength;
                    // 読み込み範囲を設定する（正方形）
                    if(baseActivity.getComm().doGetOrientation()) {
                        detectSideLength = (int) (pWidth * 0.666666667f);
                    } else {
                        detectSideLength = (int) (pHeight * 0.666666667f);
                    }

                    CLog.d("detectSideLength: " + detectSideLength);

                    // The same value is passed twice to make the read area square.
                    mQRCodeReader.setParameters(new QRCodeReaderCameraParameters(pWidth, pHeight,
                            detectSideLength, detectSideLength, 20));
                    mQRCodeReader.setOnReadQRCodeListener(new OnReadQRCodeListener() {

                        @Override
                        public void onCaptureComplete(String pResult) {
                            // Reads of any other length are ignored and the reader keeps running;
                            // the isQrCompleted check drops later callbacks once one ID has been
                            // taken, and substring(0, 16) here is the whole string.
                            CLog.d("QR読み取り完了：" + pResult);

                            // 正常にカメラIDが読み込んで、カメラIDが正しい場合
                            if (!isQrCompleted && pResult.length() == 16) {
                                // QR画面を閉じるまで再度読み出しは許可しない
                                isQrCompleted = true;

                                //読み取ったカメラIDを設定
                                manualEditText.setText(pResult.substring(0, 16));

                                // Hiding the preview returns the user to the form; the camera
                                // itself stays attached until onStop.
                                mQRCodeReaderFrame.setVisibility(View.GONE);

                                //アクションバー設定
                                baseActivity.doSettingActionBar("カメラID登録");
                                // Restores the inputs disabled in qrCameraOpen.
                                doActivationSwitch(true);
                            }
                        }
                    });

                    // Set before the prepare call so that every later qrCameraOpen reopens the
                    // camera directly.
                    mIsInitializedQRCodeReader = true;

                    prepareQRCodeRader();
                }
            }
        });

        // A GONE view is never measured, so the frame must become visible before the onMeasured
        // callback above can fire on first use.
        mQRCodeReaderFrame.setVisibility(View.VISIBLE);
        // 2回目以降はonMeasuredで開かないため、onStopで解放したカメラをここで再度開く
        if (mIsInitializedQRCodeReader) {
            prepareQRCodeRader();
        }
    }

    //endregion

    /**
     * ################### ボタンの押下時
     */
    //region ●●●●● ボタンの押下と戻るボタン関連

    @Override
    public void onClick(View view) {
        // All three click targets are ignored while getComm().isTapAllowed() is false.
        CLog.d("");

        // ボタンの押下可否判定
        if (!mListener.getComm().isTapAllowed()) {
            CLog.d("パーツの押下禁止中です");
        } else {
            //押下時はキーボードを隠す
            CommonUtility.doHideKeyboard(baseActivity, view);

            //QRボタンを押下された場合
            if (view.getId() == R.id.register_qr_reader_startup_button) {
                // Only starts the permission request; the reader opens later through
                // permissionAllowed.
                doCheckPermission();
                //region ●登録ボタンを押下された場合
            } else if (view.getId() == R.id.register_finish_button) {
                String strCameraId = manualEditText.getText().toString();
                // Sends whatever the field holds, even if it is shorter than 16 characters.
                mListener.doGetIdAuthentication(strCameraId);
                //endregion

            } else if (view.getId() == R.id.service_back) {//サービス動線の元の画面へ戻る押下時、戻り先URLへ遷移
                // The return URL is opened by whichever app handles ACTION_VIEW for it.
                Uri uri = Uri.parse(mListener.getComm().getReturnUrl());
                startActivity(new Intent(Intent.ACTION_VIEW, uri));

            }


        }
    }

    /**
     * Consumes only Enter key-down, to close the keyboard; other keys, key-up events and any key
     * while taps are denied return false, so the EditText handles them normally.
     */
    @Override
    public boolean onKey(View view, int KeyCode, KeyEvent event) {

        // ボタンの押下可否判定
        if (!mListener.getComm().isTapAllowed()) {
            CLog.d("パーツの押下禁止中です");
        } else {
            //何かキーが押された
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (KeyCode == KeyEvent.KEYCODE_ENTER) {//エンターキーが押下された
                    CLog.d("エンターキーが押下されました");
                    //ソフトキーボードを閉じる
                    CommonUtility.doHideKeyboard(baseActivity, view);
                    return true;
                }
            }
        }

        return false;
    }
    //endregion

    /**
     * ################### ダイアログ関連
     */
    //region ●●●●● ダイアログ関連
    @Override
    public void onPositiveButtonClicked(CustomDialogFragment customDialogFragment,
                                        CommonUtility.DialogType dialogType,
                                        CommonUtility.CheckboxType checkboxType,
                                        String dialogMessage) {
        // Only the registration-success dialog, matched by its message text, is acted on; other
        // messages fall through.
        CLog.d("ポジティブボタンが押下されました【タイトル："+dialogMessage+"】");

        // region 各ダイアログの処理

        //region 【登録完了】
        if(dialogMessage.equals(getResources().getString(R.string.dialog_detail_regist_sucess))){

            // 「設定」画面以外から来た場合
            if(!baseActivity.doGetPreviousBackStackName().endsWith(SettingFragment.class.getName())) {
                CLog.d("ホーム画面の撮影ボタン押下で遷移してきたので、ホームに戻ってから撮影画面に遷移します");

                //初回登録フラグをtrueに
                baseActivity.isFirstRegister = true;
            } else {
                // In both branches the fragment is then popped off the back stack; isFirstRegister
                // is set only when the previous entry is not the settings screen.
                CLog.d("設定画面から遷移してきたので、前画面(設定画面)に戻します");
            }

            // スタックから削除
            baseActivity.manager.popBackStack();
        }
        //endregion
        // endregion

    }

    @Override
    public void onNegativeButtonClicked(CustomDialogFragment customDialogFragment,
                                        CommonUtility.DialogType dialogType,
                                        CommonUtility.CheckboxType checkboxType,
                                        String dialogMessage) {
        // Registration success has only an OK button, so there is nothing to do here.
        CLog.d("ネガティブボタンが押下されました【タイトル："+dialogMessage+"】");

        // region 各ダイアログの処理

        //region 【登録成功】
        if(dialogMessage.equals(getResources().getString(R.string.dialog_detail_regist_sucess))){

            // 何もしない

        }
        //endregion
        // endregion
    }

    @Override
    public void onDismiss(CustomDialogFragment customDialogFragment,  String dialogMessage) {
        CLog.d("onDismissが呼ばれました");
    }

    //endregion

    /**
     * ################### パーミッション
     */
    //region ●●●●● パーミッション
    private void doCheckPermission() {
        CLog.d("カメラ機能パーミッションチェックを行います");
        baseActivity.checkPermission(Manifest.permission.CAMERA, Constants.REQUEST_PERMISSION_CAMERA_QR);
    }

    /**
     * Opens the QR reader; doCheckPermission does not open it itself.
     */
    public void permissionAllowed() {
        qrCameraOpen();
    }
    //endregion

    /**
     * ################### API通信
     */
    //region ●●●●● API通信
    public void doIdAuthenticationReturn(String errorCode, String title, String errorMessage) {

        // The string "0" is success; any other code shows an error dialog.
        switch (errorCode) {
            case "0":

                //カスタムURL用service通知の値を初期化
                mListener.getComm().doInitCustomURLValue(true);
                //サービス情報をセット
                mListener.getComm().doCheckServiceValues();

                // Only this dialog gets this fragment as its callback, so its OK reaches
                // onPositiveButtonClicked; the error dialog below sets no listener.
                CustomDialogFragment customDialogFragment = CustomDialogFragment.newInstance(
                        CommonUtility.DialogType.ok_only,
                        getResources().getString(R.string.dialog_title_regist_sucess),
                        getResources().getString(R.string.dialog_detail_regist_sucess),
                        "OK", null
                );
                customDialogFragment.setCallbackListener(this);
                customDialogFragment.show(baseActivity.manager, "");
                break;

            // それ以外
            default:
                //region ●ダイアログ表示

                //ダイアログに表示する内容テキスト(サーバーからの返却値＋エラーメッセージ＋エラーコード)
                String errorMsg = getString(R.string.dialog_detail_data_error);
                // For example, errorMessage "X" with code "E1" becomes "X", a newline, the
                // data-error text, then " code:E1".
                errorMsg = errorMessage + "\n" + errorMsg + " code:" + errorCode;
                CustomDialogFragment.newInstance(
                        CommonUtility.DialogType.ok_only,
                        title,
                        errorMsg,
                        getResources().getString(R.string.dialog_positive_ok), null
                ).show(baseActivity.manager, "");
                //endregion
                break;
        }

    }
    //endregion

    /**
     * ########################################################
     * 処理終了
     * ########################################################
     */

}
