/*
 * Shows the screen after a judgment is sent, with buttons to go back to shooting or on to the care
 * result, plus an optional link back to the calling service. It shares state with the host
 * activity: `judgeAndSendBundle` and the kime and shimi image byte arrays. `onSaveInstanceState`
 * writes the arrays to the files kimeImage.bin and shimiImage.bin and saves their lengths.
 * `onViewCreated` reads them back with those lengths when the fragment is recreated. `onResume`
 * sets the UI operation to Allow and `onSaveInstanceState` sets it to Deny, and `onClick` ignores
 * taps while `isTapAllowed` is false.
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
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SendCompletedFragment extends Fragment implements View.OnClickListener {
    /**
     * `mListener` and `baseActivity` point to the same host object, cast to its two types in
     * `onAttach`.
     */
    private NavigationInterface mListener;
    private NavigationActivity baseActivity;
    static private final String SAVED_ARRAY_HANTEI_RESULT = "hantei_result";

    public SendCompletedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails at once unless the host is both types, so every later use of the two
        // fields can cast safely.
        if (!(context instanceof NavigationInterface) || !(context instanceof NavigationActivity)) {
            throw new RuntimeException(context.toString()
                    + " must implement NavigationInterface and NavigationActivity");
        } else {
            mListener = (NavigationInterface) context;
            baseActivity = (NavigationActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // `attachToRoot` is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_send_completed, container, false);
        // This runs before `onViewCreated`, so it relies only on the fields that `onAttach` set
        // and not on restored image data.
        doSettingDisplayParts(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // The bundle is non-null only when the fragment is recreated; on a first display the image
        // arrays are already held by the activity.
        if (savedInstanceState != null) {
            int kimeByteArrayLength;
            int shimiByteArrayLength;
            baseActivity.judgeAndSendBundle = savedInstanceState.getBundle("bundle");
            // `getInt` gives 0 when a key is absent, and these lengths tell `doReadFile` how many
            // bytes to read from each file.
            kimeByteArrayLength = savedInstanceState.getInt("kime_image_data_length");
            shimiByteArrayLength = savedInstanceState.getInt("shimi_image_data_length");
            byte[] kimeByteArray = CommonUtility.doReadFile(baseActivity
                    , "kimeImage.bin", kimeByteArrayLength);
            byte[] shimiByteArray = CommonUtility.doReadFile(baseActivity
                    , "shimiImage.bin", shimiByteArrayLength);
            // Both reads must succeed; if kime reads fine but shimi returns null, both arrays
            // become zero-length.
            if(kimeByteArray != null && shimiByteArray != null) {
                baseActivity.setKimeByteArray(kimeByteArray);
                baseActivity.setShimiByteArray(shimiByteArray);
            } else {
                // 退避ファイルオープンに失敗したとき
                baseActivity.setKimeByteArray(new byte[0]);
                baseActivity.setShimiByteArray(new byte[0]);
            }
            // The log reports each read on its own, even when the fallback above replaced both
            // arrays.
            String resultString = "キメ画像の復帰に" +
                    (kimeByteArray != null ? "成功しました" : "失敗しました");
            CLog.d(resultString);
            resultString= "シミ画像の復帰に" +
                    (shimiByteArray != null ? "成功しました" : "失敗しました");
            CLog.d(resultString);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Allow pairs with the Deny set in `onSaveInstanceState`, so taps become possible again
        // once the screen is back in the foreground.
        mListener.getComm().setUiOperation(CommonUtility.UiOperationType.Allow);
        //すべてのフラグメントのonResumeで呼び出され、これにより現在表示しているフラグメントを
        //baseActivityが覚えている。
        baseActivity.doSetFragment(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        //バンドルの保存をする
        savedInstanceState.putBundle("bundle", baseActivity.judgeAndSendBundle);
        //画像データの退避(RuntimeChanges対応)
        boolean isSuccessedKimeFileDeletion = CommonUtility.doDeleteFile(baseActivity
                , "kimeImage.bin");
        // Both files are deleted before writing; a failed deletion is only logged and does not
        // stop the writes below.
        boolean isSuccessedShimiFileDeletion = CommonUtility.doDeleteFile(baseActivity
                , "shimiImage.bin");
        String showMessage = "ファイル削除結果：キメ(" + (isSuccessedKimeFileDeletion? "成功" : "失敗")
                + "), シミ(" + (isSuccessedShimiFileDeletion ? "成功" : "失敗");
        CLog.d(showMessage);
        // Write failures are only logged, and the lengths below are saved either way, so a restore
        // relies on the null check in `onViewCreated`.
        boolean isSaveSuccessfully = CommonUtility.doWriteFile(baseActivity
                , "kimeImage.bin", baseActivity.getKimeByteArray());
        String resultString = "キメ画像を退避" + (isSaveSuccessfully ? "しました。" : "出来ませんでした。");
        CLog.d(resultString);
        isSaveSuccessfully = CommonUtility.doWriteFile(baseActivity
                , "shimiImage.bin", baseActivity.getShimiByteArray());
        resultString = "シミ画像を退避" + (isSaveSuccessfully ? "しました。" : "出来ませんでした。");
        CLog.d(resultString);
        // `.length` needs both getters to return non-null arrays here; after a failed restore they
        // are zero-length, which saves 0.
        savedInstanceState.putInt("kime_image_data_length", baseActivity.getKimeByteArray().length);
        savedInstanceState.putInt("shimi_image_data_length", baseActivity.getShimiByteArray().length);
        // Deny stays in force until the next `onResume` sets Allow again.
        mListener.getComm().setUiOperation(CommonUtility.UiOperationType.Deny);
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * 画面表示パーツの設定
     *
     * @param view フラグメントのビュー
     */
    private void doSettingDisplayParts(View view) {
        CLog.d("");
        // アクションバー表示設定
        baseActivity.doSettingActionBar("判定完了");
        Button returnShootingButton     = view.findViewById(R.id.send_completed_return_shooting);
        Button moveCareButton           = view.findViewById(R.id.send_completed_move_care);
        TextView serviceBackView        = view.findViewById(R.id.service_back);

        //連携元サービス名と戻り先URLがある場合
        if (!mListener.getComm().getServiceName().isEmpty() && !mListener.getComm().getReturnUrl().isEmpty()) {
            // A service name "Foo" gives the text "◀Fooに戻る".
            serviceBackView.setText("◀"+mListener.getComm().getServiceName()+"に戻る");
            serviceBackView.setVisibility(View.VISIBLE);
            // `bringToFront` moves the view to the top of its parent's drawing order, so sibling
            // views do not cover it.
            serviceBackView.bringToFront();
        }else{
            //そのほかの場合
            serviceBackView.setVisibility(View.INVISIBLE);
        }
        returnShootingButton.setOnClickListener(this);
        moveCareButton.setOnClickListener(this);
        // The listener is attached even when the link is INVISIBLE, and an invisible view receives
        // no touches.
        serviceBackView.setOnClickListener(this);
    }

    /**
     * ボタンのクリックイベント
     * @param view : タップされたViewオブジェクト
     */
    @Override
    public void onClick(View view) {
        // The tap gate covers all three click targets in this method.
        if(!mListener.getComm().isTapAllowed()){
            CLog.d("パーツの押下禁止中です");
            return;
        }
        int id = view.getId();
        // 撮影画面に戻る
        if (id == R.id.send_completed_return_shooting){
            // The target is passed as String.valueOf(Class), which gives "class
            // jp.co.evvilor.hadacamera.UvcCameraFragment". doSwitchFragment must match that form,
            // not the bare class name.
            mListener.doSwitchFragment(String.valueOf(UvcCameraFragment.class));
            // ケアに移動
        } else if(id == R.id.send_completed_move_care) {
            // The care button uses the same `String.valueOf(Class)` form to name its target.
            mListener.doSwitchFragment(String.valueOf(SkinJudgmentResultFragment.class));
            // 連携元サービスに戻る
        } else if(id == R.id.service_back) {
            // ACTION_VIEW hands the return URL to whichever app handles it; if no app does, a
            // toast says so.
            Uri url = Uri.parse(mListener.getComm().getReturnUrl());
            // `ACTION_VIEW` with the parsed return URL goes to whatever app handles that URI.
            Intent intent = new Intent(Intent.ACTION_VIEW,url);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                mListener.doShowToast(getString(R.string.dialog_detail_no_browser), true);
            }
        }
    }
}
