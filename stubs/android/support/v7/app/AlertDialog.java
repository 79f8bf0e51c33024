// Stand-in for the support library's AlertDialog and its Builder, with only the members this
// project calls, handed on to the platform's AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog
{
    protected AlertDialog(Context context)
    {
        super(context);
    }

    public static class Builder
    {
        private final AlertDialog dialog;

        public Builder(Context context)
        {
            dialog = new AlertDialog(context);
        }

        public Builder setView(View view)
        {
            dialog.setView(view);
            return this;
        }

        public Builder setMessage(CharSequence message)
        {
            dialog.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
        {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
        {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener)
        {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public AlertDialog create()
        {
            // Returns the one dialog built in the constructor on every call, where the support
            // library's Builder makes a new dialog each time create is called.
            return dialog;
        }
    }
}
