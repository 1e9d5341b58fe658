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
import io.valralor.android.controllers.BrowserActivity;
import io.valralor.android.controllers.saved.model.SavedCategory;

import java.util.List;

/**
 * The categories the user opened by scanning their QR codes; a tap opens the category's page.
 */
public class MyCategoriesFragment extends BaseFragment {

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

        List<SavedCategory> categories = DBSavedCategories.getInstance(requireContext()).getAll();
        emptyView.setVisibility(categories.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setAdapter(new SavedListAdapter<>(R.layout.saved_list_item, categories, (category, image, title) -> {
            title.setText(category.title);
            Glide.with(this).load(category.featuredImage).into(image);
        }, category -> BrowserActivity.start(getContext(), category.url)));
    }
}
