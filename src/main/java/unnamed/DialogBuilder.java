/*
 * Calls are chained: construct the builder, pass it through the static title, message and button
 * forms, then call show. Each form writes into the wrapped AlertDialog.Builder and returns the
 * same object. The defaults mask is accepted everywhere and never read, so whether an argument was
 * given is decided only by null checks. Click functions such as PermissionDialogAction and
 * ManageInstallListener get this object back when their button is pressed.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A small dialog builder over AlertDialog.Builder. The static forms take the builder first and a
 * Kotlin default-argument mask last; a null argument is one not given. A text is given as a string
 * resource or as the text itself. A button's click dismisses the dialog, then calls its function
 * with this builder.
 */
public final class DialogBuilder {
    public final AlertDialog.Builder builder;

    /**
     * A null themeResId picks the one-argument AlertDialog.Builder constructor, which leaves the
     * theme to the context's default.
     */
    public DialogBuilder(Context context, Integer themeResId, int defaults) {
        this.builder = themeResId == null ? new AlertDialog.Builder(context) : new AlertDialog.Builder(context, themeResId);
    }

    public static DialogBuilder title(DialogBuilder dialog, Integer res, CharSequence text, int defaults) {
        dialog.builder.setTitle(dialog.text(res, text));
        return dialog;
    }

    /** settings: an option that no caller gives; it is not used. */
    public static DialogBuilder message(DialogBuilder dialog, Integer res, CharSequence text, Object settings, int defaults) {
        dialog.builder.setMessage(dialog.text(res, text));
        return dialog;
    }

    public static DialogBuilder positiveButton(DialogBuilder dialog, Integer res, CharSequence text,
                                               Function1<? super DialogBuilder, Unit> click, int defaults) {
        dialog.builder.setPositiveButton(dialog.text(res, text), dialog.listener(click));
        return dialog;
    }

    public static DialogBuilder negativeButton(DialogBuilder dialog, Integer res, CharSequence text,
                                               Function1<? super DialogBuilder, Unit> click, int defaults) {
        dialog.builder.setNegativeButton(dialog.text(res, text), dialog.listener(click));
        return dialog;
    }

    public DialogBuilder cancelable(boolean cancelable) {
        this.builder.setCancelable(cancelable);
        return this;
    }

    public AlertDialog show() {
        return this.builder.show();
    }

    /**
     * A non-null resource id wins over the given text, so passing both shows the resource. With
     * both null, the title, message or button gets a null text.
     */
    private CharSequence text(Integer res, CharSequence text) {
        return res != null ? this.builder.getContext().getText(res) : text;
    }

    private DialogInterface.OnClickListener listener(final Function1<? super DialogBuilder, Unit> click) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissal comes before the function runs, so the function always finds this
                // dialog already closing. A null function makes the button only close the dialog.
                dialog.dismiss();
                if (click != null) {
                    click.invoke(DialogBuilder.this);
                }
            }
        };
    }
}
