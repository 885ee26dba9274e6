/*
 * Dialog that shows one message inside the dialog_info layout, with an OK button that closes it.
 */
package fun.lanvotro.android.lib;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fun.lanvotro.android.R;

public class PromptInfo extends AlertDialog {

    public PromptInfo(@NonNull Context context, String message) {
        super(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_info, null);
        setView(view);

        TextView lblInfo = (TextView)view.findViewById(R.id.lblInfo);
        lblInfo.setText(message);

        // The button only dismisses; callers get no callback when it is pressed.
        Button action = (Button)view.findViewById(R.id.btnOK);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

}
