/*
 * Non-cancelable waiting dialog built from dialog_loading, with an optional message and an action
 * row that appears eight seconds after construction. Cancel dismisses by default, and the chained
 * setters attach caller actions to the OK and cancel buttons.
 */
package fun.lanvotro.android.lib;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fun.lanvotro.android.R;

public class PromptLoading extends AlertDialog {
    TextView message, btnOK, btnBATAL;
    LinearLayout layoutAction;

    public PromptLoading(@NonNull Context context) {
        super(context);
        setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        message = (TextView)view.findViewById(R.id.message);
        layoutAction = (LinearLayout) view.findViewById(R.id.layoutAction);
        btnOK       = (TextView)view.findViewById(R.id.btnOK);
        btnBATAL    = (TextView)view.findViewById(R.id.btnBATAL);
        btnBATAL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The delay counts from construction, not from show(); new Handler() needs a thread with a
        // Looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutAction.setVisibility(View.VISIBLE);
            }
        }, 8000);
        setView(view);
    }

    @Override
    public void setMessage(CharSequence s) {
        // Overrides AlertDialog's message so the text goes into this layout's own view.
        message.setText(s);
        message.setVisibility(View.VISIBLE);
    }

    public PromptLoading setOnTrueListener(View.OnClickListener listener) {
        // OK becomes visible only once a listener is given.
        btnOK.setVisibility(View.VISIBLE);
        btnOK.setOnClickListener(listener);
        return this;
    }

    public PromptLoading setOnFalseListener(View.OnClickListener listener) {
        // Replaces the default dismiss listener, so the dialog stays open unless the new listener
        // closes it.
        btnBATAL.setOnClickListener(listener);
        return this;
    }

}
