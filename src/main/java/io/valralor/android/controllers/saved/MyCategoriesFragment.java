package io.valralor.android.controllers.saved;

import com.bumptech.glide.Glide;

import io.valralor.android.controllers.BrowserActivity;

/**
 * The categories the user opened by scanning their QR codes; a tap opens the category's page.
 */
public class MyCategoriesFragment extends SavedListFragment {

    @Override
    void showItems() {
        show(DBSavedCategories.getInstance(requireContext()).getAll(), (category, image, title) -> {
            title.setText(category.title);
            Glide.with(this).load(category.featuredImage).into(image);
        }, category -> BrowserActivity.start(getContext(), category.url));
    }
}
