/*
 * Shows the home screen: a notice text whose message, color and link come from the fragment
 * arguments, a camera button, and an optional link back to a calling service. onCreate clears the
 * fragment back stack. When the shared comm object's scheme flag is set, onCreate also saves
 * remarks values, switches straight to the UVC camera screen and marks the next onResume to skip
 * the update check. Taps go through onClick, which ignores them unless the comm object allows
 * taps, then opens the notice link, routes to the camera or ID registration, or opens the return
 * URL. Dialog results come back through the DialogCallbackListener methods and are matched by
 * message text.
 */
package jp.co.evvilor.hadacamera;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class HomeFragment extends Fragment implements View.OnClickListener, CustomDialogFragment.DialogCallbackListener {
    /**
     * The host activity is held here and, as mListener, through its interface; onAttach sets both
     * from the same context object.
     */
    NavigationActivity baseActivity;
    private NavigationInterface mListener;
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_MESSAGE = "home_message";
    private static final String ARG_TYPE = "home_type";
    private static final String ARG_DESTINATION = "home_destination";
    private static final String ARG_COLOR = "home_color";
    private static final String ARG_VERSION = "home_version";
    private static final String ARG_APP_DESTINATION = "home_app_destination";
    private String message;
    private String type;
    private String destination;
    private String color;
    private String version;
    private String appDestination;

    private TextView homeInformationTextView;
    /**
     * Set in onCreate on a scheme launch; onResume reads it and resets it, so only the first
     * resume after that launch skips updateCheck.
     */
    boolean isUpdateSkip = false;

    public HomeFragment() { }

    /**
     * Packs the six strings into the arguments so they survive recreation of the fragment;
     * onCreate copies them into the fields.
     */
    public static HomeFragment newInstance(String homeMessage, String homeType, String destination, String color, String version, String app_destination) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, homeMessage);
        args.putString(ARG_TYPE, homeType);
        args.putString(ARG_DESTINATION, destination);
        args.putString(ARG_COLOR, color);
        args.putString(ARG_VERSION, version);
        args.putString(ARG_APP_DESTINATION, app_destination);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be both types, or attaching throws, so every later call through mListener
        // and baseActivity has a target.
        if (context instanceof NavigationInterface && context instanceof NavigationActivity) {
            mListener = (NavigationInterface)context;
            baseActivity = (NavigationActivity)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement NavigationInterface and NavigationActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.d("");
        // Argument values are copied into fields here, before onCreateView and onResume read them.
        if (getArguments() != null) {
            message = getArguments().getString(ARG_MESSAGE);
            type = getArguments().getString(ARG_TYPE);
            destination = getArguments().getString(ARG_DESTINATION);
            color = getArguments().getString(ARG_COLOR);
            version = getArguments().getString(ARG_VERSION);
            appDestination = getArguments().getString(ARG_APP_DESTINATION);
        }
        //一旦、Fragmentのバックスタック削除
        if(baseActivity.manager ==null){baseActivity.manager = baseActivity.getSupportFragmentManager();}
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, so home becomes
        // the root. The manager is first taken from the activity if it has not been stored yet.
        baseActivity.manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        //起動方法判定
        if(mListener.getComm()!=null && mListener.getComm().isShemeFlg()){
            //UPDATEFLAG値が0でない場合、remarks5を保存する
            if(!(mListener.getComm().updateFlag.equals("0"))) {
                CLog.d("");
                mListener.getComm().setPermanentRemarks5(mListener.getComm().remarks5);
            }
            mListener.getComm().setPermanentRemarks3(mListener.getComm().remarks3);
            //UVCカメラ撮影画面に遷移
            baseActivity.setCheckUvcCameraFlag(false);
            // The switch is requested from onCreate. The flag set on the next line keeps this
            // fragment's onResume from starting the update check on the same pass.
            mListener.doSwitchFragment(String.valueOf(UvcCameraFragment.class));
            isUpdateSkip = true;//バージョンアップチェックはスキップする
            CLog.d("スキーマ起動なのでホーム画面から撮影画面に遷移させます");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        CLog.d("");
        View view = layoutInflater.inflate(R.layout.fragment_home, viewGroup, false);
        doSettingDisplayParts(view);    //表示項目設定処理
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CLog.d("");
        // isFirstRegister is consumed once. It is cleared before the switch, so a later view
        // creation stays on the home screen.
        if(baseActivity.isFirstRegister) {
            baseActivity.isFirstRegister = false;
            mListener.doSwitchFragment(String.valueOf(UvcCameraFragment.class));
        }
        doSettingState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming allows UI operations, and onSaveInstanceState sets Deny, so the two calls
        // bracket the time the screen can be used.
        mListener.getComm().setUiOperation(CommonUtility.UiOperationType.Allow);    //画面操作許可状態に変更
        // Registers this fragment with the activity as the current one.
        baseActivity.doSetFragment(this);
        // The color is applied again on each resume.
        doSetTextColor(color);  //お知らせテキストの色変更
        //アップデート状況判定
        if(!isUpdateSkip) {
            baseActivity.updateCheck();
        } else {
            CLog.d("スキーマ起動なのでここでは強制アップデートしません");
            isUpdateSkip = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        mListener.getComm().setUiOperation(CommonUtility.UiOperationType.Deny); //画面操作禁止状態に変更
    }

    @Override
    public void onStop() { super.onStop(); }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference held through the interface once the fragment is detached.
        mListener = null;
    }

    private void doSettingDisplayParts(View view) {
        //表示設定
        CLog.d("");
        baseActivity.doSettingActionBar("ホーム");
        homeInformationTextView = view.findViewById(R.id.home_notice_textView);
        Button cameraToCamera = view.findViewById(R.id.home_camera_mode_button);
        TextView from = view.findViewById(R.id.service_back);
        //CS連携戻るUI調整
        if(!mListener.getComm().getServiceName().isEmpty() && !(mListener.getComm().getReturnUrl().isEmpty())) {
            from.setText("◀" + mListener.getComm().getServiceName() + "に戻る");
            from.setVisibility(View.VISIBLE);
            from.bringToFront();
        } else {
            from.setVisibility(View.INVISIBLE);
        }

        // The notice text gets a click listener only when a destination is set; a null listener
        // leaves it with none.
        homeInformationTextView.setOnClickListener((destination.isEmpty() ? null : this));
        cameraToCamera.setOnClickListener(this);
        from.setOnClickListener(this);
    }

    private void doSettingState() {
        CLog.d("");
        homeInformationTextView.setText(message);
        //表示状態設定
    }

    private void doSetTextColor(String hexColor) {
        CLog.d("お知らせTextViewの文字色： " + hexColor);
        // An empty color leaves the text color unchanged.
        if (hexColor.isEmpty()) {
            return;
        }
        String str = hexColor;
        // '#'が含まれていない場合は付加
        if (!str.startsWith("#")) {
            str = "#" + str;
            CLog.d("文字色に#を付加しました： " + str);
        }
        try {
            homeInformationTextView.setTextColor(Color.parseColor(str));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void doCheckDestinationValue() {
        CLog.d("");
        //お知らせ機能のURL設定値
        if (!destination.isEmpty()) {
            // Type "1" opens the link in the app or in a browser, and type "2" asks first; any
            // other type does nothing.
            switch (type) {
                //1：内部WebViewでリンク表示
                case "1":
                    //事前定義されているURLと行頭一致した場合にはアプリ内ブラウザで表示
                    String[] llist = {"https://service.example/api/",
                            "https://stg.service.example/api/", "https://doc.service.example"};
                    Boolean hitflg = false;
                    // The scan stops at the first listed prefix the destination starts with; a
                    // match needs the exact scheme and host of that prefix.
                    for(int i = 0 ; i < llist.length ; i++){
                        String urlPrefix = llist[i];
                        if (this.destination.startsWith(urlPrefix)) {
                            hitflg = true;
                            break;
                        }
                    }
                    if(hitflg == true){
                        // The URL is stored on the activity before WebViewFragment is switched in.
                        baseActivity.webViewUrl = destination;  //設定されているURLを保存
                        CLog.d("webview URL is " + baseActivity.webViewUrl);
                        baseActivity.doSwitchFragment(String.valueOf(WebViewFragment.class));  //ブラウザFragmentを開いて、保存したURLを渡す
                    //上記以外の場合は外部ブラウザで表示される
                    } else {
                        // Destinations that match no prefix go to an external app through
                        // ACTION_VIEW. If no app can handle the intent, the no-browser error
                        // dialog is shown.
                        try {
                            Uri dest = Uri.parse(destination);
                            // 暗黙的インテントで外部ブラウザ起動
                            startActivity(new Intent(Intent.ACTION_VIEW, dest));

                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            //No-boroserエラーダイアログ表示
                            doShowDefaultErrorDialog(this.getResources().getString(R.string.dialog_title_no_browser),
                                    this.getResources().getString(R.string.dialog_detail_no_browser));
                        }
                    }
                    break;
                //2：確認後に外部ブラウザでリンク表示
                case "2":
                    //確認ダイアログ表示
                    CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(CommonUtility.DialogType.ok_and_cancel,
                            this.getResources().getString(R.string.dialog_title_confirmation),
                            this.getResources().getString(R.string.dialog_detail_browser_open),
                            this.getResources().getString(R.string.dialog_positive_hai),
                            this.getResources().getString(R.string.dialog_negative_iie));
                    // This fragment receives the result; onPositiveButtonClicked opens the link.
                    dialogFragment.setCallbackListener(this);   //リスナー設定
                    dialogFragment.show(baseActivity.manager, "");
                    break;
            }
        }
    }
    private void doShowDefaultErrorDialog(String title, String detail) {
        //エラーダイアログを表示
        CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(CommonUtility.DialogType.ok_only, title, detail, "OK", null);
        mListener.doShowDialog(dialogFragment);
    }





    //リスナー
    @Override

    public void onClick(View v) {
        CLog.d("");
        // Every button is ignored while the comm object disallows taps.
        if (!mListener.getComm().isTapAllowed()) {
            CLog.d("パーツの押下禁止中です");
            return;
        }
        //ボタンハンドル

        if (v.getId() == R.id.home_notice_textView) {
            //お知らせ機能
            doCheckDestinationValue();

        } else if(v.getId() == R.id.home_camera_mode_button){
            //カメラモードに遷移
            CLog.d("撮影ボタンクリック");
            baseActivity.setCheckUvcCameraFlag(false);
            String cameraId = "";
            //カメラID設定値の取得
            cameraId = mListener.getComm().getCameraId(true);
            //ディファードURL設定値の判定
            mListener.getComm().doCheckServiceValues();
            //UPDATEFLAG値が0の場合はURL設定値を初期化する
            if(mListener.getComm().updateFlag.equals("0")){
                // doCheckServiceValues runs before and again after the custom URL values are
                // reset, which happens only when updateFlag is "0".
                mListener.getComm().doInitCustomURLValue(false);
            }
            mListener.getComm().doCheckServiceValues();
            // A null or empty camera ID shows a toast and opens ID registration; any other value
            // opens the camera screen.
            if(cameraId == null || cameraId.isEmpty()){
                mListener.doShowToast("カメラIDが未登録です\n先に登録をお願いします",true);
                mListener.doSwitchFragment(String.valueOf(IdRegisterFragment.class));
            }else{
                mListener.doSwitchFragment(String.valueOf(UvcCameraFragment.class));
            }
        } else if (v.getId() == R.id.service_back){
            //CS連携戻るボタン
            Uri dest = Uri.parse(mListener.getComm().getReturnUrl());
            //暗黙的インテントでCS画面に戻る
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, dest));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                doShowDefaultErrorDialog(this.getResources().getString(R.string.dialog_title_no_browser),
                        this.getResources().getString(R.string.dialog_detail_no_browser));
            }
        }
    }

    @Override
    public void onPositiveButtonClicked(CustomDialogFragment customDialogFragment, CommonUtility.DialogType dialogType, CommonUtility.CheckboxType checkboxType, String dialogMessage) {
        CLog.d("ポジティブボタンが押下されました【タイトル："+ dialogMessage + "】");
        // Dialogs are identified by their message string. Only the browser-open confirmation leads
        // to action, and it reads destination at the time of the click.
        if (dialogMessage.equals(this.getResources().getString(R.string.dialog_detail_browser_open))) {
            try {
                Uri dest = Uri.parse(destination);
                // 暗黙的インテントで外部ブラウザ起動
                startActivity(new Intent(Intent.ACTION_VIEW, dest));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                doShowDefaultErrorDialog(this.getResources().getString(R.string.dialog_title_no_browser),
                        this.getResources().getString(R.string.dialog_detail_no_browser));
            }

        }
    }

    @Override
    public void onNegativeButtonClicked(CustomDialogFragment customDialogFragment, CommonUtility.DialogType dialogType, CommonUtility.CheckboxType checkboxType, String dialogMessage) {
        CLog.d("ネガティブボタンが押下されました【タイトル："+ dialogMessage + "】");
        // Declining the browser-open confirmation does nothing.
        if (dialogMessage.equals(this.getResources().getString(R.string.dialog_detail_browser_open))) {
            //無視
        }
    }

    @Override
    public void onDismiss(CustomDialogFragment customDialogFragment, String dialogMessage) {
        // Dismissal only logs.
        CLog.d("onDismissが呼ばれました");
    }
}
