// Stand-in for the shrunk support-library name android.support.v7.app.c: an appcompat AlertDialog
// whose builder c.a hands each call on to AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {
    private c() {
    }

    public static class a {
        /**
         * The builder's parameters: a.a is its context and a.f the title.
         */
        public final Params a;
        private final AlertDialog.Builder builder;

        public a(Context context) {
            this.builder = new AlertDialog.Builder(context);
            this.a = new Params(this.builder.getContext());
        }

        public a a(View view) {
            this.builder.setView(view);
            return this;
        }

        public a b(String message) {
            this.builder.setMessage(message);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            this.builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            this.builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            this.builder.setOnCancelListener(listener);
            return this;
        }

        public AlertDialog a() {
            if (this.a.f != null) {
                this.builder.setTitle(this.a.f);
            }
            return this.builder.create();
        }
    }

    public static class Params {
        public final Context a;
        public CharSequence f;

        Params(Context context) {
            this.a = context;
        }
    }
}
