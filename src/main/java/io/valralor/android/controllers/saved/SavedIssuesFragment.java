package io.valralor.android.controllers.saved;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.valralor.android.R;
import io.valralor.android.controllers.BaseFragment;
import io.valralor.android.controllers.saved.model.SavedIssue;
import io.valralor.android.utils.IntentUtil;

import java.util.List;

/**
 * The e-books saved on this device (Geopoetika's library); a tap opens the book.
 */
public class SavedIssuesFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.saved_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.saved_list);
        TextView emptyView = view.findViewById(R.id.saved_list_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        List<SavedIssue> books = DBSavedIssues.getInstance(requireContext()).getAll(DBSavedIssues.TYPE_EBOOK);
        emptyView.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
        // E-book rows: title = name, image = cover url, issueId = the file's path
        recyclerView.setAdapter(new SavedListAdapter<>(R.layout.saved_list_item, books, (book, image, title) -> {
            title.setText(book.title);
            Glide.with(this).load(book.image).into(image);
        }, book -> IntentUtil.openEbook(getContext(), book.id, book.issueId)));
    }
}
