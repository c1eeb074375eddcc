/*
 * Builds one of four AlertDialog layouts (OK only, OK and cancel, a checkbox with two buttons, or
 * a text field with two buttons) from strings that a newInstance overload stores in the fragment's
 * argument Bundle. onCreateDialog reads the dialog type back from those arguments, checks that
 * every string its layout needs is present, and wires each button to the matching
 * DialogCallbackListener method. Each callback gets the original message so one listener can tell
 * dialogs apart. The checkbox state lives in a field that survives re-creation through
 * onSaveInstanceState. The text field's input is handed back by replacing the arguments just
 * before the positive callback runs.
 */
package jp.co.evvilor.hadacamera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.evvilor.hadacamera.CommonUtility.CheckboxType;
import jp.co.evvilor.hadacamera.CommonUtility.DialogType;

/* ダイアログ表示クラス */
public class CustomDialogFragment extends BaseCallbackDialog<CustomDialogFragment.DialogCallbackListener> {

    /** ダイアログタイプ */
    private static final String DIALOG_TYPE                  = "dialog_type";
    /** チェックボックスタイトル */
    private static final String DIALOG_CHECKBOX_TITLE        = "dialog_checkbox_title";
    /** ダイアログタイトル */
    private static final String DIALOG_TITLE                 = "dialog_title";
    /** ダイアログ内容 */
    private static final String DIALOG_MESSAGE               = "dialog_message";
    /** 正ボタン文字列 */
    private static final String DIALOG_POSITIVE_BTN_TITLE    = "dialog_positive_button_title";
    /** 否ボタン文字列 */
    private static final String DIALOG_NEGATIVE_BTN_TITLE    = "dialog_negative_button_title";
    /** チェックボックスタイプ */
    private static final String DIALOG_CHECKBOX_TYPE         = "dialog_checkbox_type";
    /** テキストボックスヒント文字列 */
    private static final String DIALOG_TEXTFIELD_HINT        = "dialog_textfield_hint";
    /** テキストボックス(EditText)入力文字列 */
    public static final String DIALOG_TEXTVIEW_VALUE         = "dialog_textview_value";
    /** チェックボックスのチェック状態(再生成時の復帰用) */
    private static final String DIALOG_CHECKBOX_CHECKED      = "dialog_checkbox_checked";

    /**
     * Implemented by the receiver that the base class returns from getCallbackListener(); every
     * callback below is made only when that listener is non-null, and the message argument is the
     * DIALOG_MESSAGE string the dialog was created with.
     */
    public interface DialogCallbackListener {
        /**
         * ダイアログの【正】ボタンが押下された際のイベントリスナー
         * @param dialogType ダイアログタプ
         * @param checkboxType チェックボックスタイプ
         * @param dialogMessage ダイアログメッセージ
         */
        void onPositiveButtonClicked(CustomDialogFragment dialog, DialogType dialogType, CheckboxType checkboxType, String dialogMessage);

        /**
         * ダイアログの【否】ボタンが押下された際のイベントリスナー
         * @param dialogType ダイアログタプ
         * @param checkboxType チェックボックスタイプ
         * @param dialogMessage ダイアログメッセージ
         */
        void onNegativeButtonClicked(CustomDialogFragment dialog, DialogType dialogType, CheckboxType checkboxType, String dialogMessage);

        /**
         * ダイアログが閉じられた際のイベントリスナー
         * @param dialogMessage ダイアログメッセージ
         */
        void onDismiss(CustomDialogFragment dialog, String dialogMessage);

    }

    /** チェックボックスのチェック状態 */
    private Boolean isChecked = false;
    private String dialogStr = "";

    /**
     * Holds the checkbox state as of its last click, restored from saved state when the dialog is
     * re-created; it stays false for dialog types without a checkbox, since only the check_box
     * branch changes it.
     */
    public Boolean getChecked(){
        return this.isChecked;
    }


    public String getDialogStr(){
        return this.dialogStr;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The value is written for every dialog type, but only the check_box branch of
        // onCreateDialog reads it back.
        outState.putBoolean(DIALOG_CHECKBOX_CHECKED, isChecked);
    }

    /** OK 単ボタンタイプ */
    /** OK CANCELマルチボタンタイプ */
    public static CustomDialogFragment newInstance(DialogType type, String tittle, String message, String okStr, String cnclStr) {
        CLog.d("■■■■■■■　CustomDialogFragment newInstance call");
        // Serves both ok_only and ok_and_cancel: the type decides which branch of onCreateDialog
        // runs, and only ok_and_cancel requires cnclStr, so ok_only callers may pass null; type
        // itself must be non-null because getType() is called on it.
        CustomDialogFragment fragment = new CustomDialogFragment();
        Bundle args = new Bundle();
        args.putString(DIALOG_TYPE             , type.getType());
        args.putString(DIALOG_TITLE            , tittle);
        args.putString(DIALOG_MESSAGE          , message);
        args.putString(DIALOG_POSITIVE_BTN_TITLE, okStr);
        args.putString(DIALOG_NEGATIVE_BTN_TITLE, cnclStr);
        // The argument Bundle is kept by the framework when the fragment is re-created, which is
        // why everything onCreateDialog needs is stored here rather than in fields.
        fragment.setArguments(args);
        CLog.d("■■■■■■■　CustomDialogFragment newInstance end");
        return fragment;
    }

    /** チェックボックスマルチボタンタイプ */
    public static CustomDialogFragment newInstance(DialogType type, CheckboxType checkboxType, String tittle, String message, String checkboxMsg, String okStr, String cnlStr) {
        CLog.d("■■■■■■■　CustomDialogFragment newInstance call");
        CustomDialogFragment fragment = new CustomDialogFragment();
        Bundle args = new Bundle();
        args.putString(DIALOG_TYPE             , type.getType());
        // The checkbox type is stored as its string form; onCreateDialog rejects it when missing
        // or equal to CheckboxType.Unknown's string, and converts it back to the enum only when a
        // button is pressed.
        args.putString(DIALOG_CHECKBOX_TYPE    , checkboxType.getType());
        args.putString(DIALOG_TITLE            , tittle);
        args.putString(DIALOG_MESSAGE          , message);
        args.putString(DIALOG_CHECKBOX_TITLE   , checkboxMsg);
        args.putString(DIALOG_POSITIVE_BTN_TITLE, okStr);
        args.putString(DIALOG_NEGATIVE_BTN_TITLE, cnlStr);
        fragment.setArguments(args);
        CLog.d("■■■■■■■　CustomDialogFragment newInstance end");
        return fragment;
    }

    /** テキストフィールドマルチボタンタイプ */
    public static CustomDialogFragment newInstance(DialogType type, String tittle, String message, String fieldHint, String okStr, String cnlStr) {
        // Differs from the first overload only by the extra fieldHint string, so Java picks by
        // argument count: five strings after the type select this one, four select the first.
        CLog.d("■■■■■■■　CustomDialogFragment newInstance call");
        CustomDialogFragment fragment = new CustomDialogFragment();
        Bundle args = new Bundle();
        args.putString(DIALOG_TYPE             , type.getType());
        args.putString(DIALOG_TITLE            , tittle);
        args.putString(DIALOG_MESSAGE          , message);
        args.putString(DIALOG_TEXTFIELD_HINT   , fieldHint);
        args.putString(DIALOG_POSITIVE_BTN_TITLE, okStr);
        args.putString(DIALOG_NEGATIVE_BTN_TITLE, cnlStr);
        fragment.setArguments(args);
        CLog.d("■■■■■■■　CustomDialogFragment newInstance end");
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CLog.d("■■■■■■■　onCreateDialog call");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The type string written by newInstance is mapped back to the enum here; a type with no
        // matching case falls to default, and the bare builder then yields a dialog with nothing
        // set on it.
        DialogType dialogType = CommonUtility.convertToDialogType(getArguments().getString(DIALOG_TYPE));
        switch(dialogType) {
            case ok_only:
                CLog.d("■■■■■■■　ok_only call");
                // getString with a null default yields null when the key is absent, which the
                // check below treats as an invalid setting.
                String title   = getArguments().getString(DIALOG_TITLE, null);
                final String message = getArguments().getString(DIALOG_MESSAGE, null);
                String okBtn   = getArguments().getString(DIALOG_POSITIVE_BTN_TITLE, null);

                if ((title == null) || (message == null)|| (okBtn == null)) {
                    /* 設定値不正*/
                    CLog.e("設定値が不正なのでダイアログを表示できません");
                    // Returning null means no Dialog is built; every branch does this when any
                    // string its layout needs is missing.
                    return null;
                } else {
                    CLog.d("OKボタンのみのダイアログを表示します");
                    builder.setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(okBtn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // AlertDialog closes itself after a button's onClick, so
                                    // onDismiss below runs after this callback; checkboxType is
                                    // passed as null for button-only dialogs.
                                    if (getCallbackListener() != null) {
                                        CLog.d("■■■■■■■　CallbackListener call");
                                        getCallbackListener().onPositiveButtonClicked(CustomDialogFragment.this, DialogType.ok_only, null, message);
                                    }
                                }
                            });
                }
                CLog.d("■■■■■■■　ok_only end");
                break;

            case ok_and_cancel:
                CLog.d("■■■■■■■　ok_and_cancel call");
                String title2   = getArguments().getString(DIALOG_TITLE, null);
                final String message2 = getArguments().getString(DIALOG_MESSAGE, null);
                String okBtn2   = getArguments().getString(DIALOG_POSITIVE_BTN_TITLE, null);
                // Unlike ok_only, the negative label is required here, so a null cnclStr passed to
                // newInstance stops the dialog from being built.
                String cnlBtn = getArguments().getString(DIALOG_NEGATIVE_BTN_TITLE, null);

                if ((title2 == null) || (message2 == null)|| (okBtn2 == null) || (cnlBtn == null)) {
                    /* 設定値不正*/
                    CLog.e("設定値が不正なのでダイアログを表示できません");
                    return null;
                } else {
                    CLog.d("OKとCANCELボタンのダイアログを表示します");
                    builder.setTitle(title2)
                            .setMessage(message2)
                            .setPositiveButton(okBtn2, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (getCallbackListener() != null) {
                                        CLog.d("■■■■■■■　positiveBtn CallbackListener call");
                                        getCallbackListener().onPositiveButtonClicked(CustomDialogFragment.this, DialogType.ok_and_cancel, null, message2);
                                    }
                                }
                            })
                            .setNegativeButton(cnlBtn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (getCallbackListener() != null) {
                                        CLog.d("■■■■■■■　negativeBtn CallbackListener call");
                                        getCallbackListener().onNegativeButtonClicked(CustomDialogFragment.this, DialogType.ok_and_cancel, null, message2);
                                    }
                                }
                            });
                }
                CLog.d("■■■■■■■　ok_and_cancel end");
                break;

            case check_box:
                CLog.d("■■■■■■■　check_box call");
                // The layout is inflated and the checkbox wired before the validity check, so
                // these steps run even when the check fails and null is returned.
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View defaultView = inflater.inflate(R.layout.dialog_checkbox, null);
                final String checkboxType = getArguments().getString(DIALOG_CHECKBOX_TYPE, null);

                String title3  = getArguments().getString(DIALOG_TITLE, null);
                final String message3 = getArguments().getString(DIALOG_MESSAGE, null);
                String checkboxMsg = getArguments().getString(DIALOG_CHECKBOX_TITLE, null);
                String okBtn3   = getArguments().getString(DIALOG_POSITIVE_BTN_TITLE, null);
                String cnlBtn2 = getArguments().getString(DIALOG_NEGATIVE_BTN_TITLE, null);

                // The body text goes into the layout's TextView while the title string is shown
                // through setMessage below; setTitle is never called in this branch.
                TextView dialogTextView = defaultView.findViewById(R.id.dialog_checkbox_detail);
                dialogTextView.setText(message3);

                if (savedInstanceState != null) {
                    // The box itself is restored with the dialog's views; this keeps getChecked()
                    // in step with it.
                    isChecked = savedInstanceState.getBoolean(DIALOG_CHECKBOX_CHECKED, false);
                }
                final CheckBox checkBox = defaultView.findViewById(R.id.dialog_checkbox);
                checkBox.setText(checkboxMsg);
                // isChecked follows every click rather than being read when a button is pressed,
                // so getChecked() already holds the final state when the positive or negative
                // callback runs.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isChecked = checkBox.isChecked();
                    }
                });

                // A missing checkbox type fails as well as Unknown; e.g. a fragment built through
                // the OK/CANCEL overload has no DIALOG_CHECKBOX_TYPE key, so checkboxType is null
                // and no dialog is built.
                if ((checkboxType == null) || (checkboxType.equals(CheckboxType.Unknown.getType())) || (title3 == null) || (message3 == null) || (checkboxMsg == null)|| (okBtn3 == null)|| (cnlBtn2 == null)) {
                    /* 設定値不正*/
                    CLog.e("設定値が不正なのでダイアログを表示できません");
                    return null;
                } else {
                    CLog.d("チェックボックスダイアログを表示します");
                    builder.setView(defaultView)
                            .setMessage(title3)
                            .setPositiveButton(okBtn3, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (getCallbackListener() != null) {
                                        CLog.d("■■■■■■■　positiveBtn CallbackListener call");
                                        // The stored string is converted to the enum at click time
                                        // and passed on together with the message.
                                        getCallbackListener().onPositiveButtonClicked(CustomDialogFragment.this, DialogType.check_box, CommonUtility.convertToCheckboxType(checkboxType), message3);
                                    }
                                }
                            })
                            .setNegativeButton(cnlBtn2, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (getCallbackListener() != null) {
                                        CLog.d("■■■■■■■　negativeBtn CallbackListener call");
                                        getCallbackListener().onNegativeButtonClicked(CustomDialogFragment.this, DialogType.check_box, CommonUtility.convertToCheckboxType(checkboxType), message3);
                                    }
                                }
                            });
                }
                CLog.d("■■■■■■■　check_box end");
                break;

            case pw_textfield:
                CLog.d("■■■■■■■　pw_textfield call");
                String title4  = getArguments().getString(DIALOG_TITLE, null);
                final String message4 = getArguments().getString(DIALOG_MESSAGE, null);
                String fieldHint = getArguments().getString(DIALOG_TEXTFIELD_HINT, null);
                String okBtn4   = getArguments().getString(DIALOG_POSITIVE_BTN_TITLE, null);
                String cnlBtn3 = getArguments().getString(DIALOG_NEGATIVE_BTN_TITLE, null);
                if ((title4 == null) || (message4 == null) || (fieldHint == null)|| (okBtn4 == null)|| (cnlBtn3 == null)) {
                    /* 設定値不正*/
                    CLog.e("設定値が不正なのでダイアログを表示できません");
                    return null;
                } else {
                    CLog.d("PW入力ダイアログを表示します");
                    // Unlike the check_box case, this layout is inflated only after validation
                    // succeeds.
                    LayoutInflater inflaterDlTxt = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View textFieldView = inflaterDlTxt.inflate(R.layout.dialog_textfield, null);

                    TextView dialogTextEditView = textFieldView.findViewById(R.id.dialog_textfield_detail);
                    dialogTextEditView.setText(message4);
                    // Declared final so the positive button's listener can read the typed text at
                    // the moment OK is pressed.
                    final EditText textField = textFieldView.findViewById(R.id.dialog_textfield);
                    textField.setHint(fieldHint);
                    builder.setView(textFieldView)
                            .setMessage(title4)
                            .setPositiveButton(okBtn4, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (getCallbackListener() != null) {
                                        CLog.d("■■■■■■■　positiveBtn CallbackListener call");
                                        // The arguments are replaced by a Bundle holding only the
                                        // entered text, which the listener reads with
                                        // getArguments().getString(DIALOG_TEXTVIEW_VALUE); the
                                        // title, message and type keys are gone afterwards, so a
                                        // later read of DIALOG_MESSAGE, as in onDismiss, gets its
                                        // default.
                                        Bundle retArgs = new Bundle();
                                        retArgs.putString(DIALOG_TEXTVIEW_VALUE, textField.getText().toString());
                                        setArguments(retArgs);
                                        getCallbackListener().onPositiveButtonClicked(CustomDialogFragment.this, DialogType.pw_textfield, null, message4);
                                    }
                                }
                            })
                            .setNegativeButton(cnlBtn3, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (getCallbackListener() != null) {
                                        CLog.d("■■■■■■■　negativeBtn CallbackListener call");
                                        // The negative path leaves the arguments untouched, so no
                                        // entered text is passed back.
                                        getCallbackListener().onNegativeButtonClicked(CustomDialogFragment.this, DialogType.pw_textfield, null, message4);
                                    }
                                }
                            });

                }
                CLog.d("■■■■■■■　pw_textfield end");
                break;

            default:
                break;

        }
        // Reached by every branch that passed validation and by default; create() builds the
        // dialog from whatever that branch set on the builder.
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every close, whether after a button, a back press or a touch outside, so the
        // listener gets onDismiss in addition to any button callback.
        super.onDismiss(dialog);
        CLog.d("onDismiss called");
        /* ダイアログが終了時 */
        if (getCallbackListener() != null) {
            CLog.d("■■■■■■■　onDismiss call");
            // The empty default applies when the arguments hold no message, such as after the
            // text-field dialog's OK replaced them.
            String dialogMessage = getArguments().getString(DIALOG_MESSAGE, "");
            getCallbackListener().onDismiss(this, dialogMessage);
        }
    }
}
