/*
 * A horizontal tab bar showing at most mMaximumVisibleItems equal-width text tabs; further titles
 * fold into a single-choice dialog behind a last "more" tab. Indexes are global: tabs count from 0
 * and popup entries continue after the last plain tab, so with the default of 5 the popup's first
 * entry is index 4. The selection lives in selectedIndex, is reported to the listener and is
 * mirrored on the child views. The more tab stays highlighted while any popup entry is selected.
 */
package io.valralor.android.dev.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.intellex.pcpress.R;

import java.util.ArrayList;

public class BottomNavigationView extends LinearLayout {

    private int mMaximumVisibleItems = 5;

    public interface ButtonNavigationListener{
        void onSelected(int index);
    }

    private ArrayList<String> popupItems = new ArrayList<>();
    private int selectedIndex = 0;
    private ButtonNavigationListener listener;

    public BottomNavigationView(Context context) {
        super(context);
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        setOrientation(HORIZONTAL);
    }

    public void addItem(String title){
        // Normalizes case, e.g. "NEWS" becomes "News"; an empty title makes substring throw
        // StringIndexOutOfBoundsException.
        title = title.substring(0, 1).toUpperCase() + title.substring(1).toLowerCase();
        // Once every slot, including the more tab, is taken, new titles go only to the popup list.
        if(getChildCount() == mMaximumVisibleItems){
            popupItems.add(title);
        }else{
            boolean addMoreItem = false;
            // The title that would fill the last slot becomes popup entry 0, and the slot shows
            // the "more" label instead. With 5 slots, the fifth title added is popup index 0 and
            // global index 4.
            if(getChildCount() == mMaximumVisibleItems - 1){
                popupItems.add(title);
                title = getResources().getString(R.string.more);
                addMoreItem = true;
            }

            BottomNavigationView.MenuItem item = new MenuItem(getContext());

            item.setText(title);
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.weight = 1f;
            item.setLayoutParams(params);
            addView(item);
            if(addMoreItem){
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopup();
                    }
                });
            }else{
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelected(indexOfChild(v));
                    }
                });
                // If this new tab is the remembered selection and a listener is already set, it is
                // selected at once, so the listener learns of it as soon as the tab exists.
                if(getChildCount() - 1 == selectedIndex && listener != null){
                    item.callOnClick();
                }
            }
        }

    }

    private void showPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.more);
        builder.setSingleChoiceItems(popupItems.toArray(new String[popupItems.size()]), getPopupSelectedItemIndex(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Converts the popup position back to a global index: with 5 slots, choice 2 gives
                // 2 + 4 = 6.
                setSelected(which + mMaximumVisibleItems-1);
            }
        }).show();
    }

    /**
     * Reverses that mapping, so selection 6 gives popup index 2; a plain tab gives -1, which
     * leaves no dialog entry checked.
     */
    private int getPopupSelectedItemIndex() {
        if(selectedIndex >= mMaximumVisibleItems - 1) {
            return selectedIndex - mMaximumVisibleItems + 1;
        }else {
            return -1;
        }
    }

    private void setSelected(int index) {
        selectedIndex = index;
        if(listener != null){
            listener.onSelected(index);
        }
        for(int i=0; i < getChildCount(); i++){
            // Any popup index highlights the more tab in the last slot; every other tab is
            // selected only when its own index matches.
            if(index >= mMaximumVisibleItems - 1 && i == mMaximumVisibleItems - 1){
                getChildAt(mMaximumVisibleItems - 1).setSelected(true);
            }else{
                getChildAt(i).setSelected(i == index);
            }
        }
    }

    public void clear(){
        removeAllViews();
        popupItems.clear();
        selectedIndex = 0;
    }

    /**
     * Clicks the child at selectedIndex so the new listener gets the current selection straight
     * away; a popup selection has no child at that index, so nothing is sent.
     */
    public void setListener(ButtonNavigationListener listener) {
        this.listener = listener;
        if(getChildAt(selectedIndex) != null) {
            getChildAt(selectedIndex).callOnClick();
        }
    }

    private class MenuItem extends AppCompatTextView{

        private MenuItem(Context context) {
            super(context);
        }

        /**
         * Styling is applied on attach: centred text, half the activity margin sideways and the
         * full margin vertically, plus the tab text colour and background.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            setGravity(Gravity.CENTER);
            int padding = (int) getResources().getDimension(R.dimen.activity_margin);
            setPadding(padding/2, padding, padding/2, padding);
            setTextColor(ContextCompat.getColor(getContext(), R.color.tab_title_text));
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tab_background));
        }
    }
}
