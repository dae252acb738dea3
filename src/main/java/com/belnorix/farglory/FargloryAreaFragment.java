/*
 * Shows the list of area classes as a grid of image buttons, two per row on a phone and four per
 * row on a tablet. onActivityCreated starts an asynchronous class-list request, and onDataCatch
 * parses the reply into mAreaInfos and calls refreshAreaInfos. refreshAreaInfos inflates one row
 * layout per group of icons and appends it to group_root. For each filled slot, drawIcon attaches
 * a ClickAreaBtn and starts a separate image download. A click passes the chosen class key to a
 * new FargloryAreaListParentFragment through setCurrentPage.
 */
package com.belnorix.farglory;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ApiCenter;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.FargloryTask;

import java.util.List;

public class FargloryAreaFragment extends TabBaseFragment
{
    private static final String TAG = "FargloryAreaFragment";

    private ViewGroup mGroupRoot;
    private LayoutInflater mLayoutInflater;
    private FargloryTask mFargloryTask;
    /**
     * Fraction of group_root's width used as the side of each square tablet icon; for a root 1000
     * px wide, each icon is 225 x 225 px.
     */
    float scale = 0.225F;

    /**
     * Stays null until the class-list callback fills it; drawIcon and ClickAreaBtn both index into
     * it by position.
     */
    private List<FargloryTask.AreaClassInfo> mAreaInfos;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        if(PerfSettingHelper.instance(getActivity()).loadTablet() == true)
            return inflater.inflate(R.layout.fragment_7_1_1_farglory_area_panel, container, false);
        else
            return inflater.inflate(R.layout.fragment_7_1_1_farglory_area, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // When ConfigData is missing, it is initialised, the UI thread sleeps one second, and the
        // app restarts at MainActivity; the rest of this method still runs afterwards.
        if(ConfigData.instance() == null)
        {
            Log.d(TAG, "start ConfigData null");
            ConfigData.init(getActivity());
            try { Thread.sleep(1000); } catch (InterruptedException e) { Log.e(TAG, e.getMessage()); }
            getActivity().finish();
            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }

        // Rows are added to a view found in the activity's hierarchy, not in this fragment's own
        // view.
        mGroupRoot = getActivity().findViewById(R.id.group_root);
        mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mFargloryTask = new FargloryTask(getActivity());
        // The reply arrives asynchronously in onDataCatch, so mAreaInfos is empty until then.
        mFargloryTask.getClassList(new onDataCatch());
    }

    private void refreshAreaInfos()
    {
        if (mAreaInfos == null) return;
        // two icons a row on a phone, four on a tablet
        int rows = (mAreaInfos.size() - 1) / (PerfSettingHelper.instance(getActivity()).loadTablet() ? 4 : 2) + 1;

        if (rows <= 0) rows = 0;

        if (PerfSettingHelper.instance(getActivity()).loadTablet() == true)
        {
            for (int r = 0; r < rows; r++) {
                View v = mLayoutInflater.inflate(R.layout.item_farglory_btns_panel, null);

                // Slot k of row r shows item r*4+k; with 6 items, row 1 fills only slots 01 and 02
                // (items 4 and 5), and slots 03 and 04 keep the layout's defaults.
                int i1 = 0 + (r * 4);
                if (i1 < mAreaInfos.size())
                    drawIcon(i1, v, R.id.imageview_select_01);

                i1++;
                if (i1 < mAreaInfos.size())
                    drawIcon( i1, v, R.id.imageview_select_02);

                i1++;
                if (i1 < mAreaInfos.size())
                    drawIcon( i1, v, R.id.imageview_select_03);

                i1++;
                if (i1 < mAreaInfos.size())
                    drawIcon( i1, v, R.id.imageview_select_04);

                mGroupRoot.addView(v);
            }
        }
        else
        {
            for (int r = 0; r < rows; r++)
            {
                View v = mLayoutInflater.inflate(R.layout.item_farglory_btns, null);

                int i1 = 0 + (r * 2);
                if (i1 < mAreaInfos.size())
                    drawIcon(i1, v, R.id.imageview_select_01);

                i1++;
                if (i1 < mAreaInfos.size())
                    drawIcon( i1, v, R.id.imageview_select_02);

                mGroupRoot.addView(v);
            }
        }
    }

    /**
     * Binds item i to the ImageView with the given id inside row v. On a tablet it also sizes the
     * view as a square scaled from the root width, then loads the image asynchronously.
     */
    public void drawIcon(int i, View v, int id)
    {
        final FargloryTask.AreaClassInfo areaClassInfo = mAreaInfos.get(i);
        final ImageView image = (ImageView) v.findViewById(id);
        image.setOnClickListener(new ClickAreaBtn(i));

        if(PerfSettingHelper.instance(getActivity()).loadTablet() == true)
        {
            int W = (int)(mGroupRoot.getWidth()*scale);
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(W, W);
            image.setLayoutParams(lps);
        }

        // The success callback may run off the UI thread, so bitmap decoding and setImageBitmap
        // are posted through runOnUiThread.
        ApiCenter api = new ApiCenter(new ApiCenter.OnResultCallBack() {
            @Override
            public void onSuccess(Object... commands) {
                Log.d(TAG, "Get image success");

                try {
                    // requireActivity throws IllegalStateException once the fragment is detached;
                    // the catch logs it and the image is dropped.
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            Bitmap bitmap = Utils.convertImage((String) commands[0]);
                            image.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onFailed(Object... commands) {
                // On failure the ImageView keeps whatever the layout gave it.
                return;
            }
        });
        api.getImageByUrl(Utils.encodeUrl(areaClassInfo.url));
    }

    /**
     * Ignores replies that arrive after the fragment is removed, empty replies and replies with no
     * activity, before replacing mAreaInfos and drawing.
     */
    private class onDataCatch extends AjaxCallback<String> {
        @Override
        public void callback(String url, String json, AjaxStatus status) {
            if(isAdded() == false) return;
            if(json == null) return;

            FragmentActivity activity = getActivity();

            if(activity == null) return;

            mAreaInfos = FargloryTask.convertToClassList(json);
            refreshAreaInfos();
        }
    }

    /**
     * Holds the position given when the icon was drawn. It looks up the item only at click time,
     * in whatever list mAreaInfos holds then.
     */
    class ClickAreaBtn implements View.OnClickListener
    {
        private int index;

        public ClickAreaBtn(int index) { this.index = index; }

        @Override
        public void onClick(View v)
        {
            final FargloryTask.AreaClassInfo areaClassInfo = mAreaInfos.get(index);
            if(areaClassInfo != null)
            {
                String key = areaClassInfo.key;
                FargloryAreaListParentFragment m = new FargloryAreaListParentFragment();
                Bundle args = new Bundle();
                // FargloryAreaListParentFragment reads the key back under this same constant and
                // passes it on to the list request.
                args.putString(FargloryAreaListFragment.KEY_BUNDLE_ID_KEY, key);
                m.setArguments(args);
                setCurrentPage(m);
            }
        }
    }
}
