package app.upload;

import android.view.View;

/**
 * Setting it on a view makes that view clickable, so taps stop there instead of reaching views
 * beneath.
 */
public final class EmptyClickListener implements View.OnClickListener {
    // Consumes the click without doing anything.
    @Override
    public final void onClick(View view) {
    }
}
