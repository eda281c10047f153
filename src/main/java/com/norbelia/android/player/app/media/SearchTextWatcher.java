/*
 * Live search for the media list: each text change replaces the search filter's keywords with the
 * whole current text and runs the activity's search again.
 */
package com.norbelia.android.player.app.media;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher {
    final MediaActivity activity;

    SearchTextWatcher(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable s) {
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // The full text is passed rather than the changed range, so start, before and count are
        // not used.
        this.activity.searchFilter.setKeywords(s.toString());
        this.activity.doSearch();
    }
}
