/*
 * Loads the URL passed in the fragment arguments into a JavaScript-enabled WebView. Pages on three
 * fixed hosts stay in the WebView; any other URL stops loading and goes to an external app. The
 * WebViewClient drives the activity's loading indicator: shown on page start, hidden on finish,
 * error or redirect out. On finish it picks the action bar title from three exact URLs. The
 * WebView is destroyed on detach, or when the view is rebuilt.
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
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

public class WebViewFragment extends Fragment {
    private static final String ARG_URL_STRING = "url_string";
    private NavigationActivity baseActivity;

    private String mURL;

    /**
     * Holds the WebView bound in doSettingDisplayParts; doClearWebView sets it back to null once
     * destroyed.
     */
    public WebView webView;

    private NavigationInterface mListener;

    public WebViewFragment() {
        // Required empty public constructor
    }

    public static WebViewFragment newInstance(String urlString) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL_STRING, urlString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if ((context instanceof NavigationInterface) && (context instanceof NavigationActivity)) {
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
            mURL = getArguments().getString(ARG_URL_STRING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view;
        view = inflater.inflate(R.layout.fragment_web_view, container, false);
        doSettingDisplayParts(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        //Fragmentの再設定
        baseActivity.doSetFragment(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // UI operation is denied once state is saved.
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
        // Destroys the WebView on detach after dropping the listener.
        doClearWebView();
    }

    /**
     * パーツの初期化
     *
     * @param view フラグメント表示View
     */
    private void doSettingDisplayParts(View view) {
        CLog.d("");

        // The title starts blank and is replaced only in onPageFinished, and only for the three
        // URLs that doSetActionBarTitle knows.
        baseActivity.doSettingActionBar("");
        // A view made again (back from the back stack) releases the WebView of the one before.
        if (webView != null) doClearWebView();
        webView = view.findViewById(R.id.web_baseView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            //webViewの読み込み開始時のハンドリングイベント
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                CLog.d("読み込み開始");

                //インジケータを立ち上げ
                baseActivity.doIndicatorDisplayManagement(View.VISIBLE);
                //読み込み先のホスト名
                String host = Uri.parse(url).getHost();
                // Only pages whose host equals one of these three hosts stay in this WebView. Any
                // other host, or a URL with none (mailto:, tel:), stops loading and opens externally
                // with ACTION_VIEW.
                String host1 = Uri.parse("https://service.example/api/").getHost();
                String host2 = Uri.parse("https://stg.service.example/api/").getHost();
                String host3 = Uri.parse("https://doc.service.example").getHost();

                // Calling equals on the constant hosts means a null host simply fails the check
                // instead of throwing.
                if (host1.equals(host) || host2.equals(host)
                        || host3.equals(host)) {
                    //同アプリで表示する場合は、何もしない
                } else {
                    //他のアプリで表示する場合
                    view.stopLoading();

                    //インジケータを非表示化
                    baseActivity.doIndicatorDisplayManagement(View.GONE);

                    Uri uri = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                }
            }

            //webViewの読み込み完了時のハンドリングイベント
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                CLog.d("読み込み終了");

                //アクションバーの表記の変更
                doSetActionBarTitle(view);
                //インジケータを非表示化
                baseActivity.doIndicatorDisplayManagement(View.GONE);
            }

            //webViewの読み込み失敗時のハンドリングイベント
            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request, WebResourceError error) {
                // A failed load only hides the indicator; the WebView keeps whatever it shows and
                // nothing retries.
                super.onReceivedError(view, request, error);
                CLog.d("読み込み失敗");

                //インジケータを非表示化
                baseActivity.doIndicatorDisplayManagement(View.GONE);
            }
        });
        // An empty chrome client: progress updates are received but ignored.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        webView.loadUrl(mURL);
    }

    /**
     * webViewの解放
     */
    private void doClearWebView() {
        CLog.d("");
        // Loading stops and both clients are removed before destroy, so no callback reaches this
        // fragment afterwards; the field is then nulled so a later rebuild does not touch the
        // destroyed view.
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.destroy();
        webView = null;
    }

    /**
     * アクションバーのタイトル変更
     *
     * @param view webViewView
     */
    private void doSetActionBarTitle(WebView view) {
        CLog.d("URL is \"" + view.getUrl() + "\"");
        String currentUrl = view.getUrl();
        //アクションバーのタイトルを変更
        if ("https://doc.service.example/enabled-device/".equals(currentUrl)) {
            baseActivity.doSettingActionBar("動作確認済み機種一覧");
        } else if ("https://doc.service.example/how-to-use/".equals(currentUrl)) {
            baseActivity.doSettingActionBar("撮影方法");
        } else if ("https://doc.service.example/android10-how-to-install/".equals(currentUrl)) {
            baseActivity.doSettingActionBar("Android10対策版アプリ");
        }
    }
}
