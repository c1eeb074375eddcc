/*
 * Shows terms-of-service text passed in through the fragment arguments and records the user's
 * agreement in the shared CommonUtility. newInstance packs version, content and a display-mode
 * string into the arguments, onCreate unpacks them, onCreateView binds the widgets, and
 * onViewCreated builds the screen state; doSettingState needs both the widgets and the unpacked
 * fields, so that order matters. Mode "0" hides the checkbox and enables the agree button at once;
 * any other mode keeps the button disabled until the checkbox is ticked. Agreeing saves version,
 * content and status "1", then asks the host activity to fetch home information.
 */
package jp.co.evvilor.hadacamera;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class TOSFragment extends Fragment
    implements View.OnClickListener,
               CompoundButton.OnCheckedChangeListener {
    /**
     * Argument keys used by newInstance and read back in onCreate; the last key stores the
     * activity's isTherePartsDisplay across recreation.
     */
    private static final String ARG_VERSION = "tos_version";
    private static final String ARG_CONTENT = "tos_content";
    private static final String ARG_PARTS_DISPLAY = "tos_parts_display";
    private static final String SAVED_STRING_THERE_PARTS_DISPLAY = "isTherePartsDisplay";

    /**
     * Same object as mListener, cast to NavigationActivity to reach its manager, its
     * isTherePartsDisplay field and its screen helpers.
     */
    NavigationActivity baseActivity;

    private String version;
    private String content;
    /**
     * "0" hides the checkbox, and an empty string makes onResume run the UVC camera check; null
     * would throw at the isEmpty and equals calls.
     */
    private String isPartsDisplay;

    private TextView tosTextView;
    private CheckBox readedCheckBox;
    private ImageButton agreeButton;
    private TextView serviceBack;

    private NavigationInterface mListener;

    public TOSFragment() {
        // Required empty public constructor
    }

    /**
     * Values go through the arguments Bundle rather than fields, so they are still there when the
     * system recreates the fragment with the empty constructor.
     */
    public static TOSFragment newInstance(String version, String content, String partsDisplay) {
        TOSFragment fragment = new TOSFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VERSION, version);
        args.putString(ARG_CONTENT, content);
        args.putString(ARG_PARTS_DISPLAY, partsDisplay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both checks apply to the one context, so a host must implement NavigationInterface and
        // also be a NavigationActivity, or attaching fails.
        if ((context instanceof NavigationInterface) &&  (context instanceof NavigationActivity)) {
            mListener = (NavigationInterface) context;
            baseActivity = (NavigationActivity) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement NavigationInterface and NavigationActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            version = getArguments().getString(ARG_VERSION);
            content = getArguments().getString(ARG_CONTENT);
            isPartsDisplay = getArguments().getString(ARG_PARTS_DISPLAY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_term_of_service, container, false);
        doSettingDisplayParts(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CLog.d("");

        // Puts back the activity's parts-display value that onSaveInstanceState stored, before
        // doSettingState runs.
        if (savedInstanceState != null) {
            //控えておいた表示パーツ情報を復元する
            baseActivity.isTherePartsDisplay = savedInstanceState.getString(SAVED_STRING_THERE_PARTS_DISPLAY);
        }
        //表示状態の作成
        doSettingState();
    }

    @Override
    public void onResume() {
        super.onResume();
        //UI操作許可
        mListener.getComm().setUiOperation(CommonUtility.UiOperationType.Allow);
        //Fragmentの再設定
        baseActivity.doSetFragment(this);

        // The camera check runs only in the empty-string mode.
        if (isPartsDisplay.isEmpty()) {
            CommonUtility comm = mListener.getComm();

            // The condition amounts to "the flag is not "true"", so a null flag or any other value
            // starts the check.
            if ((comm.getCheckUvcCamera() == null) ||
                    ((comm.getCheckUvcCamera() != null) &&
                         !comm.getCheckUvcCamera().equals("true"))) {
                //UVCカメラの確認を実施
                baseActivity.doCheckUvcCamera(true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //表示パーツ情報を控えておく
        outState.putString(SAVED_STRING_THERE_PARTS_DISPLAY, baseActivity.isTherePartsDisplay);

        // UI operation is denied once state is saved; onResume sets it back to Allow.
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
    }

    /**
     * パーツの初期化処理
     *
     * @param view フラグメント表示View
     */
    private void doSettingDisplayParts(View view) {
        CLog.d("");

        //レイアウトの初期化処理
        tosTextView = view.findViewById(R.id.tos_textView);
        readedCheckBox = view.findViewById(R.id.tos_checkBox);
        agreeButton = view.findViewById(R.id.tos_agree_button);
        serviceBack = view.findViewById(R.id.service_back);

        // Registering this fragment makes every checkbox change call onCheckedChanged, which
        // enables or disables the agree button.
        readedCheckBox.setOnCheckedChangeListener(this);

        agreeButton.setOnClickListener(this);
        serviceBack.setOnClickListener(this);
    }

    /**
     * 表示する状態の作成
     *
     */

    private void doSettingState() {
        CLog.d("");
        baseActivity.doSettingActionBar("利用規約");

        // The back-to-service link is shown only when both the service name and the return URL are
        // non-empty; otherwise it stays invisible but keeps its layout space.
        if (mListener.getComm().getServiceName().isEmpty() ||
                mListener.getComm().getReturnUrl().isEmpty()){
            //サービス戻るボタンをinvisible
            serviceBack.setVisibility(View.INVISIBLE);
        } else {
            // For a service name "Foo" the label becomes "◀Fooに戻る".
            String serviceBackString = "◀" + mListener.getComm().getServiceName() + "に戻る";
            serviceBack.setText(serviceBackString);
            serviceBack.setVisibility(View.VISIBLE);
            serviceBack.bringToFront();
        }
        //利用規約の内容を表示する
        tosTextView.setText(content);

        // Mode "0" skips the checkbox step entirely.
        if (isPartsDisplay.equals("0")) {
            //同意ボタン利用可、チェックボックス非表示化
            readedCheckBox.setVisibility(View.GONE);
            doEnableManageOfAgreeBtn(true);
        } else {
            //チェックボックスはチェックなしの状態
            readedCheckBox.setChecked(false);
            //同意ボタンは非有効状態に
            doEnableManageOfAgreeBtn(false);

            // A non-null stored agreement version causes an OK-only dialog with the update title
            // and text, shown through the activity's fragment manager.
            if (mListener.getComm().getAgreementVer() != null) {
                CustomDialogFragment.newInstance(
                        CommonUtility.DialogType.ok_only,
                        getResources().getString(R.string.dialog_title_tos_update),
                        getResources().getString(R.string.dialog_detail_tos_update),
                        getResources().getString(R.string.dialog_positive_ok),
                        null
                ).show(baseActivity.manager, "");
            }
        }
    }

    /**
     * 「同意」ボタンの有効化管理
     *
     * @param isEnabled true:有効 / false:無効
     */
    private void doEnableManageOfAgreeBtn(boolean isEnabled) {
        CLog.d("");
        //同意ボタン利用可
        agreeButton.setEnabled(isEnabled);
        // The background drawable is swapped along with the enabled flag, so the disabled state
        // looks different.
        agreeButton.setBackground(getResources().getDrawable(isEnabled ? R.drawable.style_agree : R.drawable.tos_doui_disable, null));
    }

    @Override
    public void onClick(View view) {
        CLog.d("");

        // Every tap is ignored while CommonUtility disallows taps.
        if (!mListener.getComm().isTapAllowed()) {
            CLog.d("パーツの押下禁止中です");
            return;
        }

        if (view.getId() == R.id.tos_agree_button) {
            // In mode "0", when the previous back-stack entry's name ends with SettingFragment's
            // class name, agreeing just pops back and saves nothing again.
            if (isPartsDisplay.equals("0") &&
                    mListener.doGetPreviousBackStackName().endsWith(SettingFragment.class.getName())){
                //既に同意している場合
                // ⇒設定画面から呼び出されているので、戻るボタン操作と同様にして、
                //   利用規約ボタン起動前の画面に戻る
                baseActivity.manager.popBackStack();
            } else {
                //OKを選択した場合
                CLog.d("利用規約を永続保存しました");

                // Version, content and status are saved before doGetHomeInformation is called.
                CommonUtility comm = mListener.getComm();

                //利用規約のバージョンを保存
                comm.setAgreementVer(version);
                //利用規約の内容を保存
                comm.setAgreementContent(content);
                //同意ステータスの保存
                comm.setAgreement("1");

                //ホーム処理へ遷移
                mListener.doGetHomeInformation();
            }
        } else if (view.getId() == R.id.service_back) {
            // Opens the return URL in whatever app handles ACTION_VIEW; if none exists, a toast is
            // shown instead of crashing.
            Uri uri = Uri.parse(mListener.getComm().getReturnUrl());
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                mListener.doShowToast(getString(R.string.dialog_detail_no_browser), true);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        CLog.d("");
        // The agree button's enabled state always follows the checkbox.
        if (isChecked) {
            //同意ボタン利用可
            doEnableManageOfAgreeBtn(true);
        } else {
            //同意ボタン非利用
            doEnableManageOfAgreeBtn(false);
        }
    }
}
