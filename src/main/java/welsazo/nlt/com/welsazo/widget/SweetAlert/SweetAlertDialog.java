package welsazo.nlt.com.welsazo.widget.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import welsazo.nlt.com.welsazo.R;

import at.grabner.circleprogress.CircleProgressView;

/**
 * The app's alert dialog: a title, a text, an icon or progress ring by type, text fields for the
 * input types, a confirm button and a cancel button that shows once its text is set. A button with
 * no listener dismisses the dialog.
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int PROGRESS_TYPE = 5;
    public static final int INPUT_TYPE = 7;
    public static final int LOGIN_TYPE = 10;

    private int alertType;
    private String titleText;
    private String contentText;
    private String confirmText;
    private String cancelText;
    private int titleColor = Color.BLACK;
    private boolean confirmEnabled = true;
    private OnSweetClickListener confirmClickListener;
    private OnSweetClickListener cancelClickListener;
    private final ProgressHelper progressHelper = new ProgressHelper();

    private View iconView;
    private CircleProgressView progressView;
    private TextView titleView;
    private TextView contentView;
    private EditText editText;
    private EditText descriptionText;
    private Button confirmButton;
    private Button cancelButton;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        this.alertType = alertType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sweet_alert_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        iconView = findViewById(R.id.sweet_icon);
        progressView = (CircleProgressView) findViewById(R.id.sweet_progress);
        titleView = (TextView) findViewById(R.id.sweet_title);
        contentView = (TextView) findViewById(R.id.sweet_content);
        editText = (EditText) findViewById(R.id.sweet_edit);
        descriptionText = (EditText) findViewById(R.id.sweet_description);
        confirmButton = (Button) findViewById(R.id.sweet_confirm);
        cancelButton = (Button) findViewById(R.id.sweet_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        progressHelper.setProgressView(progressView);
        if (alertType == LOGIN_TYPE) {
            editText.setHint(R.string.dialog_login_login_hint);
        }
        setTitleText(titleText);
        setContentText(contentText);
        setConfirmText(confirmText);
        setCancelText(cancelText);
        setTitleColor(titleColor);
        setConfirmClickEnabled(confirmEnabled);
        changeAlertType(alertType);
    }

    public SweetAlertDialog setTitleText(String text) {
        titleText = text;
        if (titleView != null) {
            titleView.setText(text);
            titleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    /** The window has no title bar: a title set the Dialog way shows as the dialog's title. */
    @Override
    public void setTitle(CharSequence title) {
        setTitleText(title == null ? null : title.toString());
    }

    public SweetAlertDialog setContentText(String text) {
        contentText = text;
        if (contentView != null) {
            contentView.setText(text);
            contentView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        confirmText = text;
        if (confirmButton != null && text != null) {
            confirmButton.setText(text);
        }
        return this;
    }

    public SweetAlertDialog setCancelText(String text) {
        cancelText = text;
        if (cancelButton != null) {
            cancelButton.setText(text);
            cancelButton.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmClickListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelClickListener = listener;
        return this;
    }

    public void setTitleColor(int color) {
        titleColor = color;
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }

    public void setConfirmClickEnabled(boolean enabled) {
        confirmEnabled = enabled;
        if (confirmButton != null) {
            confirmButton.setEnabled(enabled);
        }
    }

    public ProgressHelper getProgressHelper() {
        return progressHelper;
    }

    public String getEditTextString() {
        return editText == null ? "" : editText.getText().toString();
    }

    public String getDescriptionTextString() {
        return descriptionText == null ? "" : descriptionText.getText().toString();
    }

    /**
     * Shows the icon, ring, fields and buttons of the type: no buttons while in progress.
     */
    public void changeAlertType(int alertType) {
        this.alertType = alertType;
        if (iconView == null) {
            return;
        }
        int iconColor;
        switch (alertType) {
            case ERROR_TYPE:
                iconColor = 0xFFE53935;
                break;
            case SUCCESS_TYPE:
                iconColor = 0xFF43A047;
                break;
            case WARNING_TYPE:
                iconColor = 0xFFFB8C00;
                break;
            default:
                iconColor = 0;
        }
        iconView.setBackgroundColor(iconColor);
        iconView.setVisibility(iconColor == 0 ? View.GONE : View.VISIBLE);
        progressView.setVisibility(alertType == PROGRESS_TYPE ? View.VISIBLE : View.GONE);
        boolean input = alertType == INPUT_TYPE || alertType == LOGIN_TYPE;
        editText.setVisibility(input ? View.VISIBLE : View.GONE);
        descriptionText.setVisibility(alertType == LOGIN_TYPE ? View.VISIBLE : View.GONE);
        confirmButton.setVisibility(alertType == PROGRESS_TYPE ? View.GONE : View.VISIBLE);
        cancelButton.setVisibility(alertType == PROGRESS_TYPE || cancelText == null ? View.GONE : View.VISIBLE);
    }

    public void dismissWithAnimation() {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            if (confirmClickListener != null) {
                confirmClickListener.onClick(this);
            } else {
                dismissWithAnimation();
            }
        } else if (v == cancelButton) {
            if (cancelClickListener != null) {
                cancelClickListener.onClick(this);
            } else {
                dismissWithAnimation();
            }
        }
    }
}
