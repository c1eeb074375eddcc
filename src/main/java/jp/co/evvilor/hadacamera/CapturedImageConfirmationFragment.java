/*
 * Shows the kime and shimi images held by the host activity as square thumbnails and as two pages
 * of a ViewPager, and lets the user switch between them, retake, or send them for judgment. The
 * flow is onAttach (host references), then onCreateView (view lookup and listeners), then
 * onViewCreated (optional restore) and doSettingState (decode, crop, adapter, circle overlays).
 * The image bytes survive recreation through files: onSaveInstanceState writes them and stores
 * their lengths, and onViewCreated reads them back. While a judgment is sent, a message view
 * flashes through a chain of AlphaAnimations, and a timeout stops the chain.
 */
package jp.co.evvilor.hadacamera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import jp.co.evvilor.hadacamera.api.HanteiPicSendRequest;

/**
 * 画像の選択と判定を行う画面を提供するフラグメントです。
 *
 */
public class CapturedImageConfirmationFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, ViewPager.OnPageChangeListener, Animation.AnimationListener {

    /**
     * mListener and baseActivity both hold the host activity, cast to two types; onDetach clears
     * only mListener.
     */
    private NavigationInterface mListener;
    private NavigationActivity baseActivity;
    private ViewPager resultViewPager;
    private UvcCameraFilter kimeBase, shimiBase;
    private ViewTreeObserver.OnGlobalLayoutListener kimeLayoutListener, shimiLayoutListener;
    /**
     * Set in doSettingState to square crops of the decoded kime and shimi byte arrays.
     */
    public Bitmap kimeBmp, shimiBmp;
    private Button retakeButton, judgeButton;
    private ImageView kimeImageView, shimiImageView;
    private TextView kimeTextView, shimiTextView;
    private TextView sendMsgTextView;
    public int sendMsgStatus = View.GONE;
    /**
     * True only between a restore in onViewCreated and the next doSettingState, which then
     * attaches this fragment to the restored pager pages rather than through the new adapter.
     */
    private Boolean isRegeneration = false;
    /**
     * Direction of the flashing step that has just run; true means the text faded out, so
     * onAnimationEnd fades it back in and flips the flag.
     */
    private Boolean isFadeOut = true;

    ImageDisplayFragmentPagerAdapter adapter;
    private CapturedImageConfirmation capturedImage;
    private AlphaAnimation animation;

    /**
     * Kept so that a later doMessageManagementDuringJudgment call can drop the pending timeout
     * before it fires.
     */
    private Handler messageHandler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        CLog.d("");
        // The host must satisfy both types, since later code calls methods of each; any other host
        // fails immediately with a RuntimeException.
        if (context instanceof NavigationInterface && context instanceof NavigationActivity) {
            mListener = (NavigationInterface) context;
            baseActivity = (NavigationActivity) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement NavigationInterface and NavigationActivity");
        }
        // A new helper is made on every attach and given this fragment as its caller.
        capturedImage = new CapturedImageConfirmation();
        capturedImage.setCallerFragment(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CLog.d("");
        View viewRoot = inflater.inflate(R.layout.fragment_captured_image_confirmation, container, false);
        doSettingDisplayParts(viewRoot);
        return viewRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A non-null bundle means the fragment is being recreated, so the image bytes come from
        // the files onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            // 画像の復元を行う
            baseActivity.shotDate = savedInstanceState.getString("shooting_date_string");
            int kime_image_length = savedInstanceState.getInt("kime_image_data_length");
            int shimi_image_length = savedInstanceState.getInt("shimi_image_data_length");
            // The lengths saved with the bundle tell doReadFile how many bytes to read from each
            // file.
            byte[] kimeByte = CommonUtility.doReadFile(baseActivity, "kimeImage.bin", kime_image_length);
            byte[] shimiByte = CommonUtility.doReadFile(baseActivity, "shimiImage.bin", shimi_image_length);
            // If either read fails, both arrays are replaced with empty ones so the pair stays
            // consistent; doSettingState then restarts when a bitmap can't be decoded.
            if (kimeByte != null && shimiByte != null) {
                baseActivity.setKimeByteArray(kimeByte);
                baseActivity.setShimiByteArray(shimiByte);
            } else {
                baseActivity.setKimeByteArray(new byte[0]);
                baseActivity.setShimiByteArray(new byte[0]);
            }
            CLog.d("キメ画像の復帰に" + (kimeByte != null ? "成功しました" : "失敗しました"));
            CLog.d("シミ画像の復帰に" + (shimiByte != null ? "成功しました" : "失敗しました"));
            isRegeneration = true;
            // 送信中メッセージの復元
            sendMsgTextView.setVisibility(savedInstanceState.getInt("sendmsgtextview_status"));
            if (sendMsgTextView.getVisibility() == View.VISIBLE) {
                doFlashingAnimation(sendMsgTextView, 1.0f, 0f);
            }
        }
        // Runs on both first creation and recreation, after any restored bytes are back in the
        // activity.
        doSettingState();
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.d("");
        // Taps are allowed again here; onSaveInstanceState set them to Deny.
        mListener.getComm().setUiOperation(CommonUtility.UiOperationType.Allow);
        baseActivity.doSetFragment(this);
        // An empty shooting date triggers a fetch with false; the judge button passes true when it
        // needs the same fetch.
        if (baseActivity.shotDate.isEmpty()) {
            baseActivity.doGetNoticeTime(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Any old files are removed before writing; delete and write results are only logged, not
        // acted on.
        boolean kime_delete = CommonUtility.doDeleteFile(baseActivity, "kimeImage.bin");
        boolean shimi_delete = CommonUtility.doDeleteFile(baseActivity, "shimiImage.bin");
        CLog.d("ファイル削除結果："
                + "キメ(" + (kime_delete ? "成功" : "失敗") + ")"
                + ", "
                + "シミ(" + (shimi_delete ? "成功" : "失敗"));
        boolean kime_save = CommonUtility.doWriteFile(baseActivity, "kimeImage.bin", baseActivity.getKimeByteArray());
        boolean shimi_save = CommonUtility.doWriteFile(baseActivity, "shimiImage.bin", baseActivity.getShimiByteArray());
        CLog.d("キメ画像を退避" + (kime_save ? "しました。" : "出来ませんでした。"));
        CLog.d("シミ画像を退避" + (shimi_save ? "しました。" : "出来ませんでした。"));
        // The byte lengths go into the bundle because onViewCreated needs them to read the files
        // back.
        outState.putInt("kime_image_data_length", baseActivity.getKimeByteArray().length);
        outState.putInt("shimi_image_data_length", baseActivity.getShimiByteArray().length);
        outState.putString("shooting_date_string", baseActivity.shotDate);

        // Taps stay denied from here until onResume allows them.
        mListener.getComm().setUiOperation(CommonUtility.UiOperationType.Deny);

        // The visibility is saved so that onViewCreated can restore the flashing message.
        int sendmsgtextview_visibility = sendMsgTextView.getVisibility();
        outState.putInt("sendmsgtextview_status", sendmsgtextview_visibility);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listeners sit in the window's observer, which the detached views no longer reach.
        ViewTreeObserver windowObserver = requireActivity().getWindow().getDecorView().getViewTreeObserver();
        // Both listeners are registered in doSettingState and would otherwise keep running on
        // later layout passes.
        windowObserver.removeOnGlobalLayoutListener(kimeLayoutListener);
        windowObserver.removeOnGlobalLayoutListener(shimiLayoutListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        CLog.d("");
        mListener = null;
    }

    /**
     * 画面に表示される部品実体の生成とイベントリスナーの登録を行います。
     *
     * @param viewRoot フラグメントのViewインスタンス
     */
    private void doSettingDisplayParts(View viewRoot) {
        CLog.d("");
        // Sets the action bar title for this screen.
        baseActivity.doSettingActionBar("撮影結果");
        sendMsgTextView = viewRoot.findViewById(R.id.capture_image_send_msg);
        resultViewPager = viewRoot.findViewById(R.id.capture_image_selected_imageView);
        kimeBase = viewRoot.findViewById(R.id.capture_image_kime_base_view);
        shimiBase = viewRoot.findViewById(R.id.capture_image_shimi_base_view);
        kimeImageView = viewRoot.findViewById(R.id.capture_image_kime_imageView);
        shimiImageView = viewRoot.findViewById(R.id.capture_image_shimi_imageView);
        kimeTextView = viewRoot.findViewById(R.id.capture_image_kime_textView);
        shimiTextView = viewRoot.findViewById(R.id.capture_image_shimi_textView);
        retakeButton = viewRoot.findViewById(R.id.capture_image_retry_button);
        judgeButton = viewRoot.findViewById(R.id.capture_image_send_button);

        TextView serviceBack = viewRoot.findViewById(R.id.service_back);
        serviceBack.setOnClickListener(this);
        // The back link is shown only when both the service name and the return URL are non-empty;
        // bringToFront keeps it above the other views.
        if (mListener.getComm().getServiceName().equals("") || mListener.getComm().getReturnUrl().equals("")) {
            serviceBack.setVisibility(View.INVISIBLE);
        } else {
            serviceBack.setText("◀" + mListener.getComm().getServiceName() + "に戻る");
            serviceBack.setVisibility(View.VISIBLE);
            serviceBack.bringToFront();
        }

        resultViewPager.addOnPageChangeListener(this);

        kimeImageView.setOnClickListener(this);
        shimiImageView.setOnClickListener(this);
        kimeTextView.setOnClickListener(this);
        shimiTextView.setOnClickListener(this);
        // The buttons use touch events instead of clicks so their text colour can follow the
        // finger; onTouch also decides whether a release inside the bounds counts.
        retakeButton.setOnTouchListener(this);
        judgeButton.setOnTouchListener(this);
    }

    /**
     * 画面に表示されている各部品の状態の設定を行います。
     */
    private void doSettingState() {
        CLog.d("");
        // Decoding comes first; if either bitmap is null, the activity restarts and the method
        // returns before any view is touched.
        kimeBmp = CommonUtility.doConvertBitmap(baseActivity.getKimeByteArray());
        shimiBmp = CommonUtility.doConvertBitmap(baseActivity.getShimiByteArray());
        if (kimeBmp == null || shimiBmp == null) {
            // 不明なエラーが発生
            baseActivity.restart();
            return;
        }
        // 画像の幅・高さ取得
        int width = kimeBmp.getWidth();
        int height = kimeBmp.getHeight();
        int size = Math.min(width, height);
        int x = (width > height) ? (width - size) / 2 : 0;
        int y = (width > height) ? 0 : (height - size) / 2;
        // 矩形に切り抜く
        kimeBmp = Bitmap.createBitmap(kimeBmp, x, y, size, size);
        // The shimi image is cut with the kime image's offsets, so both images are expected to
        // share the same dimensions.
        shimiBmp = Bitmap.createBitmap(shimiBmp, x, y, size, size);

        kimeImageView.setImageBitmap(kimeBmp);
        shimiImageView.setImageBitmap(shimiBmp);
        // The screen opens with the kime image selected.
        doSelectedSettings(true);

        FragmentManager fm = getChildFragmentManager();
        adapter = new ImageDisplayFragmentPagerAdapter(fm);

        // On first creation the adapter passes this fragment to its pages; after recreation the
        // restored pages at positions 0 and 1 are looked up and given this fragment directly.
        if (!isRegeneration) {
            adapter.setBaseFragment(this);
        } else {
            ImageDisplayFragment fragment1 = (ImageDisplayFragment) adapter.findFragmentByPosition(resultViewPager, 0);
            ImageDisplayFragment fragment2 = (ImageDisplayFragment) adapter.findFragmentByPosition(resultViewPager, 1);
            fragment1.setBaseFragment(this);
            fragment2.setBaseFragment(this);
            isRegeneration = false;
        }

        resultViewPager.setAdapter(adapter);

        // The listener is not removed after its first call, so it redraws the circle overlay on
        // every layout pass until onDestroyView; a 400x300 view gives base 300, radius (int)(150 *
        // 0.92) = 138 and centre (200, 150).
        kimeBase.getViewTreeObserver().addOnGlobalLayoutListener(
                kimeLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int base = kimeBase.getWidth() > kimeBase.getHeight() ? kimeBase.getHeight() : kimeBase.getWidth();
                        int radius = (int) ((base / 2) * 0.92f);
                        kimeBase.showCanvas(true, 0, 0,
                                kimeBase.getWidth(), kimeBase.getHeight(), kimeBase.getWidth() / 2, kimeBase.getHeight() / 2,
                                radius, Color.WHITE);
                        kimeBase.setVisibility(View.VISIBLE);
                    }
                });
        shimiBase.getViewTreeObserver().addOnGlobalLayoutListener(
                shimiLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Same calculation as the kime overlay, using the shimi view's size.
                        int base = shimiBase.getWidth() > shimiBase.getHeight() ? shimiBase.getHeight() : shimiBase.getWidth();
                        int radius = (int) ((base / 2) * 0.92f);
                        shimiBase.showCanvas(true, 0, 0,
                                shimiBase.getWidth(), shimiBase.getHeight(), shimiBase.getWidth() / 2, shimiBase.getHeight() / 2,
                                radius, Color.WHITE);
                        shimiBase.setVisibility(View.VISIBLE);
                    }
                });
        if (baseActivity.getKimeByteArray() == null || baseActivity.getShimiByteArray() == null) {
            // 不明なエラーが発生
            baseActivity.restart();
        }
    }

    /**
     * Posts to the main looper so it can be called from any thread; VISIBLE starts the flashing
     * with a timeout, any other value stops it, and the value is then applied to the message view.
     */
    public void doMessageManagementDuringJudgment(final int visibility) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops any earlier timeout so that repeated calls never leave an old one to cut a
                // new flash short.
                if (messageHandler != null) {
                    // すべてのメッセージコールバックを削除する
                    messageHandler.removeCallbacksAndMessages(null);
                }
                if (visibility == View.VISIBLE) {
                    messageHandler = new Handler(Looper.getMainLooper());
                    // After Constants.API_TIMEOUT milliseconds, the flashing is cancelled and the
                    // text is made transparent, even if no hide call arrives.
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (animation != null) {
                                CLog.d("タイムアウト：点滅アニメーション" + "(Timeout period is " + String.valueOf(Constants.API_TIMEOUT) + ")");
                                animation.cancel();
                                sendMsgTextView.setAlpha(0f);
                            }
                        }
                    }, Constants.API_TIMEOUT);

                    CLog.d("判定中アニメーションを開始します");
                    // Resets the step direction to match the first step, 1 to 0, so the chain
                    // alternates from a known state.
                    isFadeOut = true;
                    sendMsgTextView.setAlpha(1.0f);
                    doFlashingAnimation(sendMsgTextView, 1.0f, 0f);
                } else {
                    if (animation != null) {
                        CLog.d("判定中アニメーションを停止します");
                        animation.cancel();
                        sendMsgTextView.setAlpha(0f);
                    }
                }
                sendMsgTextView.setVisibility(visibility);
                sendMsgTextView.bringToFront();
            }
        });
    }

    /**
     * キメ画像とシミ画像の選択状態設定を行います。
     *
     * @param isKime キメ画像が選択された状態の場合true、それ以外の場合はfalse
     */
    private void doSelectedSettings(Boolean isKime) {
        CLog.d("");
        // The selected label becomes bold black and the other label regular in the general text
        // colour; the pager moves to page 0 for kime and page 1 for shimi.
        if (isKime) {
            shimiTextView.setTypeface(Typeface.DEFAULT);
            shimiTextView.setTextColor(getResources().getColor(R.color.general_text, null));
            kimeBase.setVisibility(View.VISIBLE);
            kimeTextView.setTextColor(Color.BLACK);
            kimeTextView.setTypeface(Typeface.DEFAULT_BOLD);
            resultViewPager.setCurrentItem(0);
        } else {
            kimeTextView.setTypeface(Typeface.DEFAULT);
            kimeTextView.setTextColor(getResources().getColor(R.color.general_text, null));
            shimiBase.setVisibility(View.VISIBLE);
            shimiTextView.setTextColor(Color.BLACK);
            shimiTextView.setTypeface(Typeface.DEFAULT_BOLD);
            resultViewPager.setCurrentItem(1);
        }
    }

    /**
     * 部品のクリックリスナーとしての処理を実行します。
     * キメ画像・シミ画像の選択を検出します。
     * サービスに戻るメニューボタンのタップを検出します。
     *
     * @param v 処理が割り当てられたView
     * @see android.view.View.OnClickListener
     */
    @Override
    public void onClick(View v) {
        CLog.d("");
        // The image and the label of each kind select the same page; the back link opens the
        // return URL with ACTION_VIEW only while taps are allowed.
        if ((v.getId() == R.id.capture_image_kime_imageView) || (v.getId() == R.id.capture_image_kime_textView)) {
            CLog.d("★きめ");
            doSelectedSettings(true);
        } else if ((v.getId() == R.id.capture_image_shimi_imageView) || (v.getId() == R.id.capture_image_shimi_textView)) {
            CLog.d("★しみ");
            doSelectedSettings(false);
        } else if (v.getId() == R.id.service_back) {
            if (!mListener.getComm().isTapAllowed()) {
                CLog.d("パーツの押下禁止中です");
            } else {
                Uri u = Uri.parse(mListener.getComm().getReturnUrl());
                Intent i = new Intent(Intent.ACTION_VIEW, u);
                startActivity(i);
            }
        }
    }

    /**
     * 判定ボタンや撮り直しボタンに対して実行されるタッチイベントでの処理を行います。
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // DOWN highlights the button, and MOVE dims it while the pointer is outside the view's own
        // bounds. UP acts only inside them; for a 200-px-wide button, a release at x = 210 or x =
        // 0 does nothing.
        if (v.getId() == R.id.capture_image_send_button) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    CLog.d("ACTION_DOWN");
                    judgeButton.setTextColor(getResources().getColor(R.color.highlight_text, null));
                    break;
                case MotionEvent.ACTION_MOVE:
                    CLog.d("ACTION_MOVE");

                    if ((event.getX() <= 0) || (event.getX() > judgeButton.getWidth()) ||
                            (event.getY() <= 0) || (event.getY() > judgeButton.getHeight())) {
                        judgeButton.setTextColor(getResources().getColor(R.color.focusmark_bg, null));
                    } else {
                        judgeButton.setTextColor(getResources().getColor(R.color.highlight_text, null));
                    }

                    break;

                case MotionEvent.ACTION_UP:
                    CLog.d("ACTION_UP");
                    // When taps are denied, the method returns before the colour is reset or any
                    // request is made.
                    if (!mListener.getComm().isTapAllowed()) {
                        CLog.d("パーツの押下禁止中です");
                        return false;
                    }
                    judgeButton.setTextColor(getResources().getColor(R.color.focusmark_bg, null));

                    if ((event.getX() <= 0) || (event.getX() > judgeButton.getWidth()) ||
                            (event.getY() <= 0) || (event.getY() > judgeButton.getHeight())) {
                        break;
                    }

                    // Without a shooting date, the tap is recorded on the activity and the date is
                    // fetched with true. Otherwise a request carrying the date is built, the
                    // service values are checked, and the request is sent.
                    if (baseActivity.shotDate.isEmpty()) {
                        baseActivity.isJudgmentBtnTapped = true;
                        baseActivity.doGetNoticeTime(true);
                    } else {
                        // ShotDateあり
                        HanteiPicSendRequest hanteiPicSendRequest = new HanteiPicSendRequest();
                        hanteiPicSendRequest.setShotDate(baseActivity.shotDate);
                        mListener.getComm().doCheckServiceValues();
                        baseActivity.doGetJudgeAndSend(hanteiPicSendRequest);
                    }

                    break;
            }

        } else if (v.getId() == R.id.capture_image_retry_button) {

            // Same press and drag handling as the judge button, but the dimmed colour is the
            // general text colour.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    CLog.d("ACTION_DOWN");
                    retakeButton.setTextColor(getResources().getColor(R.color.highlight_text, null));
                    break;
                case MotionEvent.ACTION_MOVE:
                    CLog.d("ACTION_MOVE");

                    if ((event.getX() <= 0) || (event.getX() > retakeButton.getWidth()) ||
                            (event.getY() <= 0) || (event.getY() > retakeButton.getHeight())) {
                        retakeButton.setTextColor(getResources().getColor(R.color.general_text, null));
                    } else {
                        retakeButton.setTextColor(getResources().getColor(R.color.highlight_text, null));
                    }

                    break;

                case MotionEvent.ACTION_UP:
                    CLog.d("ACTION_UP");

                    if (!mListener.getComm().isTapAllowed()) {
                        CLog.d("パーツの押下禁止中です");
                        return false;
                    }

                    retakeButton.setTextColor(getResources().getColor(R.color.general_text, null));

                    if ((event.getX() <= 0) || (event.getX() > retakeButton.getWidth()) ||
                            (event.getY() <= 0) || (event.getY() > retakeButton.getHeight())) {
                        break;
                    }
                    // Retaking pops this screen off the back stack.
                    baseActivity.manager.popBackStack();
                    break;
            }
        }
        // Returning false leaves the event to the view's own handling.
        return false;
    }

    /**
     * ViewPagerの画面切り替わりイベントの処理を行います。
     *
     * @param position 次に表示されたいviewであるFragmentの番号
     */
    @Override
    public void onPageSelected(int position) {
        // Page 0 selects kime; any other position selects shimi.
        doSelectedSettings((position == 0));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Each step lasts 1500 ms, and setFillAfter keeps the end alpha. Because the listener is this
     * fragment, every finished step starts the reverse one, so the chain runs until the animation
     * is cancelled.
     */
    private void doFlashingAnimation(View v, float start_value, float end_value) {
        animation = new AlphaAnimation(start_value, end_value);
        animation.setDuration(1500);
        animation.setFillAfter(true);
        animation.setAnimationListener(this);
        v.startAnimation(animation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Fades in after a fade out, and out after a fade in.
        if (isFadeOut) {
            doFlashingAnimation(sendMsgTextView, 0f, 1.0f);
        } else {
            doFlashingAnimation(sendMsgTextView, 1.0f, 0f);
        }
        isFadeOut = !isFadeOut;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
