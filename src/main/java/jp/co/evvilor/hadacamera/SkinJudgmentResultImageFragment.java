/*
 * Shows two circular result images with tappable thumbnails and a two-page ViewPager, keeping the
 * captions, the circle overlays and the current page in step. setSkinJudgmentResultFragment must
 * be called before the view is created for the thumbnails to be filled from the result fragment's
 * bitmaps. onCreateView then wires the views and listeners, and onViewCreated installs the pager
 * adapter. A tap on a thumbnail or its caption and a page swipe both go through
 * doSelectedSettings, where page 0 is one image and page 1 the other.
 */
package jp.co.evvilor.hadacamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

public class SkinJudgmentResultImageFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener{

    /**
     * Written only so the saved state bundle has content; onViewCreated treats a non-null saved
     * state as recreation.
     */
    private static final String ARG_DUMMY = "arg_dummy";

    public ViewPager resultViewPager;
    public ImageDisplayFragmentPagerAdapter adapter;
    public ImageView kimeImageView, shimiImageView;
    private TextView kimeTextView, shimiTextView;
    private UvcCameraFilter kimeBase, shimiBase;
    private ViewTreeObserver.OnGlobalLayoutListener kimeLayoutListener, shimiLayoutListener;

    /**
     * True between onViewCreated and doSettingState on a recreated instance, and it decides how
     * the pages get their base fragment.
     */
    private Boolean isRegeneration = false;

    public SkinJudgmentResultImageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CLog.d("");
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_skin_judgment_result_image, container, false);
        doSettingDisplayParts(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CLog.d("");

        if(savedInstanceState != null) {
            isRegeneration = true;
        }

        doSettingState();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ARG_DUMMY, "dummy");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listeners sit in the window's observer, which the detached views no longer reach.
        ViewTreeObserver windowObserver = requireActivity().getWindow().getDecorView().getViewTreeObserver();
        windowObserver.removeOnGlobalLayoutListener(kimeLayoutListener);
        windowObserver.removeOnGlobalLayoutListener(shimiLayoutListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    //クリック処理
    @Override
    public void onClick(View view) {
        // The image and the caption of each side lead to the same result, so either one can be
        // tapped.
        if (view.getId() == R.id.judgment_result_image_kime_imageView ||  view.getId() == R.id.judgment_result_image_kime_textView) {
            //★選択状態を変更（キメを選択）
            doSelectedSettings(true);
        }else if(view.getId() == R.id.judgment_result_image_shimi_imageView || view.getId() == R.id.judgment_result_image_shimi_textView){
            //★選択状態を変更（シミを選択）
            doSelectedSettings(false);
        }
    }

    /**
     * Must be set before onCreateView; while it is null, the thumbnails stay empty and no initial
     * selection is made.
     */
    public SkinJudgmentResultFragment sjrFragment;

    private void doSettingDisplayParts(View view) {
        CLog.d("");


        //画面部品定義
        resultViewPager = view.findViewById(R.id.judgment_result_image_selected_image);
        kimeBase = view.findViewById(R.id.judgment_result_image_kime_base_view);
        shimiBase = view.findViewById(R.id.judgment_result_image_shimi_base_view);
        kimeImageView = view.findViewById(R.id.judgment_result_image_kime_imageView);
        shimiImageView = view.findViewById(R.id.judgment_result_image_shimi_imageView);
        kimeTextView = view.findViewById(R.id.judgment_result_image_kime_textView);
        shimiTextView = view.findViewById(R.id.judgment_result_image_shimi_textView);

        if(sjrFragment != null) {
            //画像サイズ取得
            final int bmpWidth = sjrFragment.kimeBmp.getWidth() ;
            final int bmpHeight = sjrFragment.kimeBmp.getHeight() ;

            //キャプチャ画像を横向きなら縦、縦向きなら横に合わせる
            final int trimSize = (bmpWidth > bmpHeight)? bmpHeight : bmpWidth;

            //キャプチャ画像トリミング
            final Bitmap kimeTrimmedBitmap = Bitmap.createBitmap(sjrFragment.kimeBmp, (bmpWidth > bmpHeight ? ((bmpWidth - trimSize)/2) : 0), (bmpWidth > bmpHeight ? 0 : ((bmpHeight  - trimSize)/2)), trimSize, trimSize);
            // Uses the first bitmap's dimensions for the second as well, so the second bitmap
            // needs at least that size; the y expression is written differently but gives the same
            // offset.
            final Bitmap shimiTrimmedBitmap = Bitmap.createBitmap(sjrFragment.shimiBmp, (bmpWidth > bmpHeight ? ((bmpWidth - trimSize)/2) : 0), (bmpWidth <= bmpHeight ? ((bmpHeight - trimSize)/2) : 0), trimSize, trimSize);

            kimeImageView.setImageBitmap(kimeTrimmedBitmap);
            shimiImageView.setImageBitmap(shimiTrimmedBitmap);

            //疑似選択状態表示処理
            doSelectedSettings(true);
        }

        //ViewTreeObserverを取得
        ViewTreeObserver kimeViewTreeObserver = kimeBase.getViewTreeObserver();
        // This listener stays registered until onDestroyView, so the circle is redrawn with the
        // current size on every layout pass.
        kimeViewTreeObserver.addOnGlobalLayoutListener(kimeLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Viewの高さか幅が確定したらこのコールバックが呼ばれる
                //コンテンツの横幅または縦幅なるいずれか小さい方を基準に用いて円の半径を計算する
                final float baseLength = ((kimeBase.getWidth() > kimeBase.getHeight())? kimeBase.getHeight() : kimeBase.getWidth()) / 2;
                final int scaledRadius = (int)(baseLength * 0.92f);
                kimeBase.showCanvas(true, 0, 0,  kimeBase.getWidth(),  kimeBase.getHeight(), (kimeBase.getWidth()/2), (kimeBase.getHeight()/2), scaledRadius, Color.WHITE);
                kimeBase.setVisibility(View.VISIBLE);
            }
        });

        //ViewTreeObserverを取得
        ViewTreeObserver shimiViewTreeObserver = shimiBase.getViewTreeObserver();
        // Same geometry as the first circle, kept as a separate field so that onDestroyView can
        // remove each listener.
        shimiViewTreeObserver.addOnGlobalLayoutListener(shimiLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Viewの高さか幅が確定したらこのコールバックが呼ばれる
                final float baseLength = ((shimiBase.getWidth() > shimiBase.getHeight())? shimiBase.getHeight() : shimiBase.getWidth()) / 2;
                final int scaledRadius = (int)(baseLength * 0.92f);
                shimiBase.showCanvas(true, 0, 0,  shimiBase.getWidth(),  shimiBase.getHeight(), (shimiBase.getWidth()/2), (shimiBase.getHeight()/2), scaledRadius, Color.WHITE);
                shimiBase.setVisibility(View.VISIBLE);
            }
        });

        //リスナーの登録（画像スクロール・クリック）
        resultViewPager.addOnPageChangeListener(this);
        kimeImageView.setOnClickListener(this);
        shimiImageView.setOnClickListener(this);
        kimeTextView.setOnClickListener(this);
        shimiTextView.setOnClickListener(this);

    }

    private void doSettingState(){
        CLog.d("");

        //アダプター設定
        final FragmentManager fragmentManager = getChildFragmentManager();
        // Built with the child FragmentManager so that the page fragments belong to this fragment
        // and are restored with it.
        adapter = new ImageDisplayFragmentPagerAdapter(fragmentManager);

        if(!isRegeneration){
            //リスナーは登録されていないので直接設定
            adapter.setBaseFragment(this);
        }else{
            //再生成時は既存のフラグメントに基準フラグメントを再設定
            final ImageDisplayFragment imageDisplayFragment1 = (ImageDisplayFragment)adapter.findFragmentByPosition(resultViewPager,0);
            final ImageDisplayFragment imageDisplayFragment2 = (ImageDisplayFragment)adapter.findFragmentByPosition(resultViewPager,1);

            imageDisplayFragment1.setBaseFragment(this);
            imageDisplayFragment2.setBaseFragment(this);

            //設定完了
            isRegeneration = false;
        }

        resultViewPager.setAdapter(adapter);
    }

    //★選択されたかどうかを疑似的に設定する
    public void doSelectedSettings(Boolean forKime){
        CLog.d("");

        if(forKime){
            CLog.d("★選択状態の設定/キメを選択中");

            shimiTextView.setTypeface(Typeface.DEFAULT);
            shimiTextView.setTextColor(getResources().getColor(R.color.general_text, null));

            //キメを選択
            kimeBase.setVisibility(View.VISIBLE);

            //テキストを選択状態に設定
            kimeTextView.setTypeface(Typeface.DEFAULT_BOLD);
            kimeTextView.setTextColor(Color.BLACK);
            // Changing the page fires onPageSelected, which calls back here with the same side;
            // that second call sets the page it is already on.
            resultViewPager.setCurrentItem(0);
        }else{
            CLog.d("★選択状態の設定/シミを選択中");

            kimeTextView.setTypeface(Typeface.DEFAULT);
            kimeTextView.setTextColor(getResources().getColor(R.color.general_text, null));

            //シミを選択
            shimiBase.setVisibility(View.VISIBLE);
            shimiTextView.setTextColor(Color.BLACK);
            shimiTextView.setTypeface(Typeface.DEFAULT_BOLD);

            resultViewPager.setCurrentItem(1);
        }
    }

    //判定結果フラグメントの参照を設定
    public void setSkinJudgmentResultFragment(SkinJudgmentResultFragment sjrFragmentInput){
        // Read once, by doSettingDisplayParts, so it has to be set before the view is created.
        sjrFragment = sjrFragmentInput;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Any position other than 0 selects the second side.
        if(position == 0){
            //キメを選択
            doSelectedSettings(true);
        }else{
            //シミを選択
            doSelectedSettings(false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
