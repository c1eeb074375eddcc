/*
 * Shows the judgment result. A header shows the shot date and time from `judgeAndSendBundle`,
 * formatted by `SkinJudgmentResult`. A two-page pager holds a graph page (0) and an image page
 * (1), chosen by two buttons whose highlight follows the selected page. There is also an optional
 * link back to the calling service. The activity's kime and shimi byte arrays are decoded into the
 * public Bitmap fields, and this fragment hands itself to the image page through the pager
 * adapter. Save and restore write the arrays to files and read them back, and a restore sets
 * `isRegeneration`, which changes how the image page is linked.
 */
package jp.co.evvilor.hadacamera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

/**
 * 肌判定結果表示用フラグメント
 */
public class SkinJudgmentResultFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private NavigationInterface mListener; // 親画面側とデータ受け渡しをするリスナー
    private NavigationActivity baseActivity;    //ベースアクティビティ
    static private final String ARG_RESULT = "hantei_result";
    private CustomViewPager resultViewPager;      //グラフページ表示用CustomViewPager
    private TextView dateCountTimeTextView;
    private Button resultGraphButton;             //Graphボタン
    private Button resultImageButton;             //画像ボタン
    /**
     * A new formatter is made on each attach and given this fragment as its caller.
     */
    private SkinJudgmentResult judgmentResult;
    /**
     * Both bitmaps are rebuilt from the activity's arrays each time `doSettingState` runs.
     */
    public Bitmap kimeBmp;
    public Bitmap shimiBmp;
    /**
     * This is true only after a restore from saved state, and it picks the linking path in
     * `doSettingImageFragment`.
     */
    private Boolean isRegeneration = false;       //再生成されたかどうかのフラグ

    public SkinJudgmentResultFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        CLog.d("★【LS】onAttach");
        // Like the other screens, this fragment refuses any host that is not both
        // `NavigationInterface` and `NavigationActivity`.
        if (!(context instanceof NavigationInterface) || !(context instanceof NavigationActivity)) {
            throw new RuntimeException(context.toString()
                    + " must NavigationInterface and NavigationActivity");
        } else {
            mListener = (NavigationInterface) context;
            baseActivity = (NavigationActivity) context;
            judgmentResult = new SkinJudgmentResult();
            judgmentResult.setCallerFragment(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CLog.d("★【LS】onCreateView");
        View view = inflater.inflate(R.layout.fragment_skin_judgment_result, container, false);
        // View references are stored in fields here; `doSettingState` later uses them in
        // `onViewCreated`.
        doSettingDisplayParts(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        CLog.d("★【LS】onViewCreated");
        if (savedInstanceState != null) {
            int kimeByteArrayLength;
            int shimiByteArrayLength;
            baseActivity.judgeAndSendBundle = savedInstanceState.getBundle("bundle");
            kimeByteArrayLength = savedInstanceState.getInt("kime_image_data_length");
            shimiByteArrayLength = savedInstanceState.getInt("shimi_image_data_length");
            byte[] kimeByteArray = CommonUtility.doReadFile(baseActivity
                    , "kimeImage.bin", kimeByteArrayLength);
            byte[] shimiByteArray = CommonUtility.doReadFile(baseActivity
                    , "shimiImage.bin", shimiByteArrayLength);
            // If either file read returns null, both arrays become zero-length, so one good image
            // is not kept alone.
            if(kimeByteArray != null && shimiByteArray != null) {
                baseActivity.setKimeByteArray(kimeByteArray);
                baseActivity.setShimiByteArray(shimiByteArray);
            } else {
                // 退避ファイルオープンに失敗したとき
                baseActivity.setKimeByteArray(new byte[0]);
                baseActivity.setShimiByteArray(new byte[0]);
            }
            String resultString = "キメ画像の復帰に" +
                    (kimeByteArray != null ? "成功しました" : "失敗しました");
            CLog.d(resultString);
            resultString= "シミ画像の復帰に" +
                    (shimiByteArray != null ? "成功しました" : "失敗しました");
            CLog.d(resultString);
            // The flag is set only on this path, so a first display keeps the default false.
            isRegeneration = true;
        }
        // This runs after the restore block so that header text, bitmaps and the adapter all use
        // the restored bundle and arrays.
        doSettingState();
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.d("★【LS】onResume");
        // Allow undoes the Deny set in `onSaveInstanceState`.
        mListener.getComm().setUiOperation(CommonUtility.UiOperationType.Allow);
        //すべてのフラグメントのonResumeで呼び出され、これにより現在表示しているフラグメントを
        //baseActivityが覚えている。
        baseActivity.doSetFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        CLog.d("★【LS】onSaveInstancestate");
        //バンドルの保存をする
        savedInstanceState.putBundle("bundle", baseActivity.judgeAndSendBundle);
        //画像データの退避(RuntimeChanges対応)
        boolean isSuccessedKimeFileDeletion = CommonUtility.doDeleteFile(baseActivity
                , "kimeImage.bin");
        // Deletion results are only logged before the fresh writes.
        boolean isSuccessedShimiFileDeletion = CommonUtility.doDeleteFile(baseActivity
                , "shimiImage.bin");
        String showMessage = "ファイル削除結果：キメ(" + (isSuccessedKimeFileDeletion? "成功" : "失敗")
                + "), シミ(" + (isSuccessedShimiFileDeletion ? "成功" : "失敗");
        CLog.d(showMessage);
        boolean isSaveSuccessfully = CommonUtility.doWriteFile(baseActivity
                , "kimeImage.bin", baseActivity.getKimeByteArray());
        String resultString = "キメ画像を退避" + (isSaveSuccessfully ? "しました。" : "出来ませんでした。");
        CLog.d(resultString);
        isSaveSuccessfully = CommonUtility.doWriteFile(baseActivity
                , "shimiImage.bin", baseActivity.getShimiByteArray());
        resultString = "シミ画像を退避" + (isSaveSuccessfully ? "しました。" : "出来ませんでした。");
        CLog.d(resultString);
        // The saved lengths come from the arrays in memory whether or not the writes succeeded.
        savedInstanceState.putInt("kime_image_data_length", baseActivity.getKimeByteArray().length);
        savedInstanceState.putInt("shimi_image_data_length", baseActivity.getShimiByteArray().length);
        // Taps are blocked from here until the next `onResume`.
        mListener.getComm().setUiOperation(CommonUtility.UiOperationType.Deny);
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDetach() {
        CLog.d("★【LS】onDetach");
        super.onDetach();
        // Only `mListener` is cleared here.
        mListener = null;
    }

    /**
     * 画面表示パーツの設定
     *
     * @param view フラグメントのビュー
     */
    private void doSettingDisplayParts(View view) {
        CLog.d("★画面表示パーツの設定をおこないます");
        // アクションバー表示設定
        baseActivity.doSettingActionBar("オススメケア");
        resultViewPager = view.findViewById(R.id.judgment_result_viewPager);
        dateCountTimeTextView = view.findViewById(R.id.judgment_result_ymd_textView);
        resultGraphButton = view.findViewById(R.id.judgment_result_graph_button);
        resultImageButton = view.findViewById(R.id.judgment_result_image_button);
        TextView serviceBackView = view.findViewById(R.id.service_back);
        //連携元サービス名と戻り先URLがある場合
        if (!mListener.getComm().getServiceName().isEmpty() && !mListener.getComm().getReturnUrl().isEmpty()) {
            serviceBackView.setText("◀"+mListener.getComm().getServiceName()+"に戻る");
            serviceBackView.setVisibility(View.VISIBLE);
            serviceBackView.bringToFront();
        }else{
            //そのほかの場合
            serviceBackView.setVisibility(View.INVISIBLE);
        }
        // With paging turned off, `onClick` changes pages through `setCurrentItem`.
        resultViewPager.setPagingEnabled(false);
        // This fragment listens for page changes so that `onPageSelected` keeps the button
        // highlight matched to the page.
        resultViewPager.addOnPageChangeListener(this);
        resultGraphButton.setOnClickListener(this);
        resultImageButton.setOnClickListener(this);
        serviceBackView.setOnClickListener(this);
    }

    /**
     * パーツの状態設定
     */
    private void doSettingState() {
        CLog.d("★パーツの状態設定");
        // ヘッダ部を設定する
        doSettingHeader();

        //診断結果0ページ目を表示状態にする
        resultViewPager.setCurrentItem(0);
        // The graph button is highlighted directly, because the page listener fires only when the
        // page changes.
        doTheSelectedState(true);

        // 画像をビットマップに変換する
        kimeBmp = CommonUtility.doConvertBitmap(baseActivity.getKimeByteArray());
        shimiBmp = CommonUtility.doConvertBitmap(baseActivity.getShimiByteArray());
        // ページャーのアダプターを設定する
        doSettingImageFragment();
    }

    /**
     * （グラフ、画像画面）の設定
     */
    private void doSettingImageFragment(){
        // The child manager ties the page fragments to this fragment, so they are restored along
        // with it when it is recreated.
        FragmentManager fragmentManager = getChildFragmentManager();
        // A new adapter is built each time, reading scores from the activity's current bundle.
        SkinJudgmentResultFragmentPagerAdapter sjrfpa = new SkinJudgmentResultFragmentPagerAdapter(fragmentManager, baseActivity.judgeAndSendBundle);
        if (!isRegeneration) {
            // フラグメントが再生成されなかった場合、画像ファイルの孫フラグメントに判定結果フラグメントを接続する
            sjrfpa.setSkinJudgmentResultFragment(this);
        } else {
            // フラグメントが再生成された場合、アダプターから孫フラグメントを取り出して判定結果フラグメントを接続する
            SkinJudgmentResultImageFragment sjrif = (SkinJudgmentResultImageFragment) sjrfpa.findFragmentByPosition(resultViewPager, 1);
            sjrif.setSkinJudgmentResultFragment(this);
        }
        // Setting the adapter is what makes the pager request its pages.
        resultViewPager.setAdapter(sjrfpa);
    }

    /**
     * ヘッダー部（撮影者情報部）に値をフォーマットしてセットするだけ
     * （年月日、時間）
     */
    private void doSettingHeader() {
        CLog.d("★ヘッダー部（撮影者情報部）に値をフォーマットしてセット");
        String dateCountTime;

        // 年月日取得・セット
        String year = baseActivity.judgeAndSendBundle.getString("shot_year");
        String month = baseActivity.judgeAndSendBundle.getString("shot_month");
        String day = baseActivity.judgeAndSendBundle.getString("shot_day");
        dateCountTime = judgmentResult.doFormatDateValue(year, month, day);

        // 時間取得・セット
        String time = baseActivity.judgeAndSendBundle.getString("shot_time");
        // A space separates date and time; with every value empty the header reads "不明 不明".
        dateCountTime += " " + judgmentResult.doFormatTimetValue(time);
        dateCountTimeTextView.setText(dateCountTime);
    }

    /**
     * ボタンのクリックイベント
     *
     * @param view : タップされたViewオブジェクト
     */
    @Override
    public void onClick(View view) {
        CLog.d("");
        // The graph and image buttons are not checked against `isTapAllowed`; only the service
        // link is.
        if (view.getId() == R.id.judgment_result_graph_button) {
            // Page 0 is the graph; the highlight then updates through `onPageSelected`.
            resultViewPager.setCurrentItem(0);
        } else if (view.getId() == R.id.judgment_result_image_button) {
            resultViewPager.setCurrentItem(1);
        }else if(view.getId() == R.id.service_back) {
            //連携元サービスに戻る
            if (!mListener.getComm().isTapAllowed()) {
                CLog.d("パーツの押下禁止中です");
                return;
            }
            Uri url = Uri.parse(mListener.getComm().getReturnUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            // The return URL opens in whatever app handles `ACTION_VIEW` for it.
            startActivity(intent);
        }
    }


    /**
     * 選択状態設定(bool)
     */
    private void doTheSelectedState(Boolean isGraph) {
        CLog.d("★タブボタンを選択状態にする");
        if (isGraph) {
            //パーツの選択状態を設定する
            resultGraphButton.setBackground(getResources().getDrawable(R.drawable.style_default_btn_highlight, null));
            resultImageButton.setBackground(getResources().getDrawable(R.drawable.style_default_btn_normal, null));
        } else {
            resultImageButton.setBackground(getResources().getDrawable(R.drawable.style_default_btn_highlight, null));
            resultGraphButton.setBackground(getResources().getDrawable(R.drawable.style_default_btn_normal, null));
        }
    }

    /**
     * ViewPagerのスクロール状態が変化した際に呼ばれるメソッド
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * ViewPagerのスクロール量が変化した際に呼ばれるメソッド
     *
     * @param position              アクティブとなったページ位置
     * @param positionOffset        ページオフセット
     * @param positionOffsetPixels  ページオフセット画素
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * ViewPagerの選択状態が変化した際に呼ばれるメソッド
     *
     * @param position アクティブとなったページ位置
     */
    @Override
    public void onPageSelected(int position) {
        // Position 0 highlights the graph button, and any other position (here only 1) highlights
        // the image button.
        doTheSelectedState(position == 0);
    }
}
