// Stand-in for the support library's AlertDialog and its Builder under their plain names: the
// same dialog and builder as the obfuscated c and c.a.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends c
{
    protected AlertDialog(Context context)
    {
        super(context);
    }

    public static class Builder extends c.a
    {
        public Builder(Context context)
        {
            super(context);
        }
    }
}
