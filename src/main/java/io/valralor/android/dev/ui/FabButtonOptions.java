/*
 * Floating action button whose links come from the backend getFloatingButton route and open either
 * in the in-app reader or in ActWebBrowser. Each attach to a window finds the child views by id,
 * sets the button and menu to toggle, and sends a new request through Downloader; the response
 * then rebuilds the items. With no links the whole view is hidden, with one the button opens it
 * directly, and with more the button opens a menu listing them. Opening the menu hides the button,
 * and close shows it again.
 */
package io.valralor.android.dev.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.intellex.pcpress.R;

import io.valralor.android.dev.App;
import io.valralor.android.dev.models.FabButtonData;
import io.valralor.android.dev.models.jsonRPC.EntityJsonRpcResponse;
import io.valralor.android.dev.readerWebPage.ActReaderWebPage;
import io.valralor.android.dev.webBrowser.ActWebBrowser;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.ProtectedRequest;

import java.util.ArrayList;

public class FabButtonOptions extends RelativeLayout implements View.OnClickListener{

    private FloatingActionButton fabButton;
    private View fabMenu;
    private ViewGroup fabItemsHolder;

    public FabButtonOptions(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // These ids must exist among this layout's children, or the listener calls below throw
        // NullPointerException.
        fabMenu = findViewById(R.id.fab_menu);
        fabButton = findViewById(R.id.fab_button);
        fabItemsHolder = findViewById(R.id.fab_items_holder);
        fabButton.setOnClickListener(this);
        fabMenu.setOnClickListener(this);
        loadMenu();
    }

    private void loadMenu() {

        String route   = "getFloatingButton";
        String url     = getResources().getString(R.string.url_backend) + route;
        // Only the locale is sent: url_backend + "getFloatingButton?lang=" + locale.
        url += "?lang=" + App.getLocale();

        ProtectedRequest request = new ProtectedRequest(url, 0, null, null,
                new Response.Listener<EntityJsonRpcResponse>() {

                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {

                        // A null result leaves the view as laid out; errors are only logged at
                        // debug level.
                        if (response.result != null) {
                                parseData(response.result);
                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.d("FabButtonOptions", "onErrorResponse: " + error.networkResponse);

                    }
                });
        Downloader.getInstance(getContext()).add(request);
    }

    private void parseData(JsonElement response) {
        final FabButtonData data = new Gson().fromJson(response, FabButtonData.class);
        // data.items must be present; its size picks the display mode below.
        int numOfLinks = data.items.size();
        if(numOfLinks == 0){
            // Hides both this layout and the button so nothing stays visible or tappable.
            this.setVisibility(GONE);
            fabButton.setVisibility(GONE);
            return;
        }
        else{
            // each attach loads the menu again, so the items of the last load go first
            fabItemsHolder.removeAllViews();
            for(final FabButtonData.FabItemData fabData : data.items){
                View.OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Items flagged as app links open in ActReaderWebPage and others in
                        // ActWebBrowser; the menu then closes so the button shows again.
                        if(fabData.isApp()){
                            ActReaderWebPage.createInstance(getContext(), fabData.link);
                        } else {
                            ActWebBrowser.start(getContext(), fabData.link);
                        }
                        close();
                    }
                };
                Drawable icon = ContextCompat.getDrawable(getContext(), fabData.isApp()? R.drawable.ic_fab_app_24dp : R.drawable.ic_fab_link_24dp);
                // a single link goes straight on the fab button, more links fill the menu
                if(numOfLinks == 1){
                    // With exactly one link the button takes its icon, and its listener replaces
                    // the toggle set on attach, so a tap opens the link directly.
                    fabButton.setImageDrawable(icon);
                    fabButton.setOnClickListener(listener);
                }
                else{
                    // Inflated against the holder without attaching, so it gets the holder's
                    // layout params before addView.
                    TextView actionView = (TextView) LayoutInflater.from(getContext())
                            .inflate(R.layout._fab_button_item, fabItemsHolder, false);
                    fabItemsHolder.addView(actionView);
                    actionView.setOnClickListener(listener);
                    actionView.setText(fabData.name);
                    actionView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                }
            }

            this.setVisibility(VISIBLE);
            fabButton.setVisibility(VISIBLE);

        }
    }

    private void toggleVisibility() {
        // The button's visibility is the open/closed state: visible means closed, so a tap opens
        // the menu, and a tap on the open menu closes it.
        if(fabButton.getVisibility() == View.VISIBLE){
            fabButton.setVisibility(GONE);
            fabMenu.setVisibility(View.VISIBLE);
        }else{
            close();
        }
    }

    private void close() {
        fabButton.setVisibility(View.VISIBLE);
        fabMenu.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        toggleVisibility();
    }

}
