// Stand-in for the support library's AlertDialog (android.support.v7.app.c) and its builder c.a,
// under the member names this project calls, handed on to the platform's AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog
{
    protected c(Context context)
    {
        super(context);
    }

    public static class a
    {
        private final c dialog;

        public a(Context context)
        {
            dialog = new c(context);
        }

        /** Keeps the dialog without a title. */
        public a a()
        {
            return this;
        }

        /** Sets the content view. */
        public a a(View view)
        {
            dialog.setView(view);
            return this;
        }

        /** Sets the message. */
        public a b(String message)
        {
            dialog.setMessage(message);
            return this;
        }

        /** Adds the positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener)
        {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** Adds the negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener)
        {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener)
        {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** @return the dialog */
        public c b()
        {
            return dialog;
        }
    }
}
