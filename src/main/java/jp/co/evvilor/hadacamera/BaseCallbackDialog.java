/*
 * A DialogFragment base that keeps a typed callback listener and can restore it after the dialog
 * is recreated. setCallbackListener stores the listener, records in the fragment arguments whether
 * it is an Activity, a Fragment or something else, and sets the target fragment. onAttach reads
 * that record back and fetches the listener again from the context or the target fragment. show
 * skips display when a dialog whose tag is on the duplicate-prohibition list is already present.
 */
package jp.co.evvilor.hadacamera;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;

/**
 * <PRE>
 * DialogFragmentを継承したCallbackListener対応ダイアログを実装する抽象クラスです。
 * {@link #getCallbackListener()}メソッドでCallbackListenerを取得できます。
 *
 * 以下のメソッドを利用して表示してください。
 *   {@link #show(FragmentManager, String)}
 * </PRE>
 */
public abstract class BaseCallbackDialog<Interface> extends DialogFragment {
    /**
     * Argument key for the stored ListenerType. Arguments must be set before setCallbackListener
     * or onAttach, since both read getArguments() without a null check.
     */
    private static final String ARG_LISTENER_TYPE = "listenerType";

    private Activity mActivity;
    private Interface mListener;

    private enum ListenerType {
        ACTIVITY, FRAGMENT, OTHER
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        CLog.d("onAttach");

        // ダイアログの復帰処理
        ListenerType listenerType = (ListenerType) getArguments().getSerializable(ARG_LISTENER_TYPE);
        // OTHER or a missing type leaves mListener unchanged, so after the dialog is recreated
        // such a listener must be set again.
        if (listenerType == ListenerType.ACTIVITY) {
            mListener = (Interface) context;
        } else if (listenerType == ListenerType.FRAGMENT) {
            mListener = (Interface) getTargetFragment();
        }
    }

    /**
     * コールバックリスナーを取得します。<br>
     */
    public Interface getCallbackListener() {
        return mListener;
    }

    /**
     * コールバックリスナーを登録します。<br>
     */
    public void setCallbackListener(Interface listener) {

        CLog.d("setCallbackListener");

        // コールバックを登録
        mListener = listener;

        // 動的にコールバックを変更可能にするため、リスナーのタイプを特定
        ListenerType listenerType = null;
        if (mListener == null) {
            setTargetFragment(null, 0);
        } else if (mListener instanceof Activity) {
            listenerType = ListenerType.ACTIVITY;
            setTargetFragment(null, 0);

        } else if (mListener instanceof Fragment) {
            listenerType = ListenerType.FRAGMENT;
            // Only a Fragment listener becomes the target fragment, which is what onAttach reads
            // back in the FRAGMENT case.
            setTargetFragment((Fragment) listener, 0);
        } else {
            listenerType = ListenerType.OTHER;
            setTargetFragment(null, 0);
        }

        // ダイアログ再配置時のためにコールバックの種類を保持
        Bundle bundle = getArguments();
        bundle.putSerializable(ARG_LISTENER_TYPE, listenerType);
        setArguments(bundle);
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Dialogの表示を行います。重複表示禁止リストに含まれるタグのDialogが既に存在する場合、表示しません。<br>
     */
    @Override
    public void show(FragmentManager manager, String tag){
        if(!doCheckShowingDialog(manager, tag)){
            super.show(manager, tag);
        }
    }

    /**
     * 指定したTagが付けられたDialogがFragmentManager上に存在し、そのTagが重複表示禁止リストに含まれていればtrueを返す
     */
    private boolean doCheckShowingDialog(FragmentManager manager, String tag){
        final Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null && fragment instanceof DialogFragment) {
            // Returns true only if a DialogFragment with this tag exists and the tag is on the
            // list; a tag not on the list may be shown again.
            if (Arrays.asList(Constants.DUPLICATE_DISPLAY_PROHIBITION_LIST).contains(tag)) {
                CLog.d("重複表示禁止のダイアログが既に表示されています");
                return true;
            }
        }
        CLog.d("重複表示禁止のダイアログが表示されていません");
        return false;
    }

}
