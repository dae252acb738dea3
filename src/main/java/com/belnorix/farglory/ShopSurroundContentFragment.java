/*
 * Shows one nearby shop's details, read from the Parcelable in the arguments, and turns its web
 * and map fields into tappable links. onActivityCreated binds the back button first, then fills
 * the picture and every text only when the arguments hold a ShopInfo. onClick sends back to
 * onBackPress and the two links to openUrl, which starts an ACTION_VIEW intent. Back replaces this
 * page with a new ShopSurroundFragment.
 */
package com.belnorix.farglory;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.webservice.FargloryTask;

/**
 * One shop of the nearby-shop list: picture, name, contact, hours and descriptions. The shop comes
 * as the Parcelable that ShopSurroundFragment puts under KEY_BUNDLE_SHOPDATA; back returns to the
 * list.
 */
public class ShopSurroundContentFragment extends TabBaseFragment {

    private static final String TAG = "ShopSurroundContent";
    public static final String KEY_BUNDLE_SHOPDATA = "ShopSurroundContentFragment.KEY_BUNDLE_SHOPDATA";

    private FargloryTask.ShopInfo mShopInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
            return inflater.inflate(R.layout.fragment_7_2_shop_surround_content_panel, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_7_2_shop_surround_content, container, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bound before the argument checks, so back still works when no shop data came.
        setOnClickListener(R.id.button_back);
        if (getArguments() == null) {
            return;
        }
        // The key must match the one the list fragment used when it put the shop into the bundle;
        // otherwise the result is null and the page stays empty.
        mShopInfo = getArguments().getParcelable(KEY_BUNDLE_SHOPDATA);
        if (mShopInfo == null) {
            return;
        }
        setImage(R.id.imageview_shop, mShopInfo.getFristPic());
        setText(R.id.textview_title, mShopInfo.name);
        setText(R.id.textview_address, mShopInfo.address);
        setText(R.id.textview_tel, mShopInfo.tel);
        setText(R.id.textview_time, mShopInfo.time);
        setText(R.id.textview_spec, mShopInfo.spec);
        setText(R.id.textview_sprod, mShopInfo.sprod);
        setText(R.id.textview_rmrk, mShopInfo.rmrk);
        setText(R.id.textview_mail, mShopInfo.mail);
        setText(R.id.textview_web, mShopInfo.web);
        setText(R.id.textview_google, mShopInfo.google);
        // Only these two fields react to taps; the other texts are for display only.
        setOnClickListener(R.id.textview_web);
        setOnClickListener(R.id.textview_google);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_back) {
            onBackPress();
        } else if (id == R.id.textview_web) {
            openUrl(mShopInfo.web);
        } else if (id == R.id.textview_google) {
            openUrl(mShopInfo.google);
        }
    }

    /** Opens the shop's web or map link in the browser; an empty link does nothing. */
    private void openUrl(String url) {
        // A null, empty or blank link returns before any intent is built.
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        try {
            // Trimmed so that spaces around the stored link do not reach Uri.parse.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
        } catch (Exception e) {
            // A failure to start, such as no installed app that handles the link, is logged under
            // TAG instead of crashing the fragment.
            Log.e(TAG, "openUrl: " + e.getMessage());
        }
    }

    @Override
    public boolean onBackPress() {
        // A new list fragment is created, so the list is built again rather than restored.
        setCurrentPage(new ShopSurroundFragment());
        return true;
    }
}
