/*
 * Shows a login form without a title and without back-key cancellation: login and password fields,
 * login and cancel buttons and an error text view, all looked up from the dialog_login_to_service
 * layout.
 */
package welsazo.nlt.com.welsazo.model;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import welsazo.nlt.com.welsazo.R;

public class LoginDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private EditText loginEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private Button cancelButton;
    private TextView errorText;

    public LoginDialog(Context context) {
        super(context);
        this.context = context;
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_login_to_service);
        // The back key and touches outside the dialog do not close it, which leaves the cancel
        // button's handler as the way out here.
        setCancelable(false);
        loginEdit = (EditText) findViewById(R.id.dialog_login_login_edit);
        passwordEdit = (EditText) findViewById(R.id.dialog_login_password_edit);
        loginButton = (Button) findViewById(R.id.dialog_login_button_login);
        loginButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.dialog_login_button_cancel);
        cancelButton.setOnClickListener(this);
        errorText = (TextView) findViewById(R.id.dialog_login_error);
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button id is handled. Dialog.cancel() notifies any cancel listener and
        // then dismisses the dialog.
        switch (v.getId()) {
            case R.id.dialog_login_button_cancel:
                cancel();
                break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
