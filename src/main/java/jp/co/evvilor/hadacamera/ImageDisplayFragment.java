/*
 * Shows one of two result images: kime when the argument flag is true and shimi when it is false.
 * It stretches its frame to full size and, once layout sizes are known, draws a white circular
 * guide sized to the frame. The bitmaps are not in the arguments: setBaseFragment must supply the
 * owning fragment before onViewCreated. doSettingState then reads kimeBmp and shimiBmp from that
 * fragment, directly for CapturedImageConfirmationFragment or through its sjrFragment for
 * SkinJudgmentResultImageFragment.
 */
package jp.co.evvilor.hadacamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * 結果画面のキメ・シミ画像の表示画面
 */
public class ImageDisplayFragment extends Fragment {

    //region Fragmentの保存用Tag情報
    private static final String IMAGE_FRAG = "imageBitmapFrag";
    //endregion

    //region 画像領域パーツ
    private UvcCameraFilter baseView;
    /**
     * Public so code holding this fragment can reach the shown image directly.
     */
    public ImageView resultImageView;
    //endregion

    // 判定枠の描画リスナー(Viewの破棄時に外す)
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Read from the arguments in onCreate; newInstance always writes it.
     */
    private Boolean isKime;
    /**
     * Held only in memory, not in the arguments or saved state, so it must be set again after
     * recreation.
     */
    Fragment fragment;

    /**
     * 当クラスをnewした時の処理
     *
     * @param isKime trueならキメの画像を表示する、falseならシミの画像を表示
     * @return 生成された当Fragmentのインスタンス
     */
    public static ImageDisplayFragment newInstance(Boolean isKime) {
        // The flag goes into the arguments so it survives fragment recreation, unlike the base
        // fragment.
        ImageDisplayFragment fragment = new ImageDisplayFragment();
        Bundle args = new Bundle();
        //どちらの画像を表示するか
        args.putBoolean(IMAGE_FRAG, isKime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.d("");
        if (getArguments() != null) {
            isKime = getArguments().getBoolean(IMAGE_FRAG);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CLog.d("");
        View view =inflater.inflate(R.layout.fragment_captured_image, container, false);
        doSettingDisplayParts(view);
        return view;
    }

    @Override
    public void onViewCreated(View onCreatedView, Bundle savedInstanceState) {
        super.onViewCreated(onCreatedView, savedInstanceState);
        CLog.d("");
        // Runs after onCreateView, so resultImageView is already found.
        doSettingState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener sits in the window's observer, which the detached view no longer reaches.
        requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * ################### 画面のパーツに関する処理
     */
    //region ●●●●● 画面のパーツに関する処理

    private void doSettingDisplayParts(View view) {
        CLog.d("★ ImageDisplayFragment/画面表示パーツの設定");

        // 画面にあるパーツを取得
        baseView = view.findViewById(R.id.capture_image_pager_base);
        // Both views come from fragment_captured_image and are used by the layout listener and
        // doSettingState.
        resultImageView = view.findViewById(R.id.capture_image_pager_result_image);

        //余白を削除(パーツを目一杯に表示するための処理)
        ViewGroup.MarginLayoutParams params;
        //ビューのLayoutParamを取得する
        params = (ViewGroup.MarginLayoutParams) baseView.getLayoutParams();
        //上下左右の余白を0にする
        params.setMargins(0, 0, 0, 0);
        //変更したLayoutParamをセットする
        baseView.setLayoutParams(params);

        //判定枠の表示
        ViewTreeObserver viewTreeObserver = baseView.getViewTreeObserver();

        //region HeightとWidthが確定してから判定枠を描画するため、レイアウト完了時に処理する
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            // Integer division happens before the 0.92 scale: a 1080 by 1440 view uses the shorter
            // side, so 1080 / 2 = 540 and 540 × 0.92 = 496.8, which becomes 496.
            @Override
            public void onGlobalLayout() {

                int canvasRadius = 0;
                // The frame is redrawn on every layout pass until onDestroyView removes the listener.
                if (baseView.getWidth() > baseView.getHeight()) {
                    canvasRadius = (int) (baseView.getHeight() / 2 * 0.92F);
                } else {
                    canvasRadius = (int) (baseView.getWidth() / 2 * 0.92F);
                }

                // Passes the view's full size, half of each dimension and the radius above, so the
                // guide follows each new layout size.
                baseView.showCanvas(true, 0, 0,
                        baseView.getWidth(), baseView.getHeight(),
                        baseView.getWidth() / 2, baseView.getHeight() / 2,
                        canvasRadius, Color.WHITE);
                baseView.setVisibility(View.VISIBLE);
            }
        });
        //endregion
    }

    private void doSettingState() {
        CLog.d("");

        //基のFragmentの型を判別
        Bitmap kimeBmp;
        Bitmap shimiBmp;
        // A null or other base fragment fails both instanceof checks and only logs, leaving the
        // image empty.
        if (fragment instanceof CapturedImageConfirmationFragment) {

            kimeBmp = ((CapturedImageConfirmationFragment) fragment).kimeBmp;
            shimiBmp = ((CapturedImageConfirmationFragment) fragment).shimiBmp;

            if(isKime){
                resultImageView.setImageBitmap(kimeBmp);
            }else{
                resultImageView.setImageBitmap(shimiBmp);
            }

        } else if (fragment instanceof SkinJudgmentResultImageFragment) {
            kimeBmp = ((SkinJudgmentResultImageFragment) fragment).sjrFragment.kimeBmp;
            shimiBmp = ((SkinJudgmentResultImageFragment) fragment).sjrFragment.shimiBmp;
            if(isKime){
                resultImageView.setImageBitmap(kimeBmp);
            }else{
                resultImageView.setImageBitmap(shimiBmp);
            }
        }else{
            CLog.d("異常：BaseFragmentが判別できません。");
        }
    }
    //endregion

    /**
     * ################### BaseFragmentのセッター
     */
    //region ●●●●● BaseFragmentのセッター
    public void setBaseFragment(Fragment fragment){
        // Must be called before the view is created, since doSettingState reads this field in
        // onViewCreated.
        this.fragment = fragment;
    }
    //endregion

    /**
     * ########################################################
     * 処理終了
     * ########################################################
     */
}
