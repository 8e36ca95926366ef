/*
 * Emits the EditText's Editable after every text change to the subscribed emitter, and removes its
 * watcher when the subscription is cancelled or disposed.
 */
package app.util2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class EditTextChangeSource implements g.a.d_2<Editable> {
    public final EditText editText;

    public EditTextChangeSource(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void subscribe(final io.reactivex.ObservableEmitter<Editable> emitter) {
        final TextWatcher w = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The emitted value is the field's live Editable, so reading it later shows any
                // later edits.
                emitter.onNext(s);
            }
        };
        editText.addTextChangedListener(w);

        io.reactivex.functions.Cancellable cancellable = new io.reactivex.functions.Cancellable() {
            @Override
            public void cancel() {
                editText.removeTextChangedListener(w);
            }
        };

        // Without this cancellable the watcher would stay attached and keep pushing to a finished
        // emitter.
        emitter.setCancellable(cancellable);
    }
}
