package io.valralor.android.controllers.saved;

import com.bumptech.glide.Glide;

import io.valralor.android.utils.IntentUtil;

/**
 * The e-books saved on this device (Geopoetika's library); a tap opens the book.
 */
public class SavedIssuesFragment extends SavedListFragment {

    @Override
    void showItems() {
        // E-book rows: title = name, image = cover url, issueId = the file's path
        show(DBSavedIssues.getInstance(requireContext()).getAll(DBSavedIssues.TYPE_EBOOK), (book, image, title) -> {
            title.setText(book.title);
            Glide.with(this).load(book.image).into(image);
        }, book -> IntentUtil.openEbook(getContext(), book.id, book.issueId));
    }
}
