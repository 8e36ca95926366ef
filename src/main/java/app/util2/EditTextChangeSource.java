package app.util2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Emits the field's Editable after every text change. The watcher is removed when the emitter is
 * cancelled.
 */
public class EditTextChangeSource implements g.a.d_2<Editable> {
    public final EditText editText;

    public EditTextChangeSource(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void a(final g.a.c<Editable> emitter) {
        final TextWatcher w = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ((g.a.l.e.a.b.a) emitter).e(s);
            }
        };
        editText.addTextChangedListener(w);

        // Removal is tied to cancellation so the watcher does not stay registered on the view
        // after unsubscribe.
        g.a.k.b cancellable = new g.a.k.b() {
            @Override
            public void cancel() {
                editText.removeTextChangedListener(w);
            }
        };

        ((g.a.l.e.a.b.a) emitter).f(cancellable);
    }
}
