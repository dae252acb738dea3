/*
 * Shows a list of shops fetched from the server and opens a detail page for the tapped shop. The
 * fetch is started in onActivityCreated and its result arrives in onShopInfoCatch, which turns the
 * response into ShopInfo objects, wraps them in a ShopInfoAdapter, attaches that to the ListView
 * and registers this fragment as the item-click handler. A tap wraps the chosen ShopInfo in a
 * Bundle and hands a new ShopSurroundContentFragment to setCurrentPage. The adapter fills text
 * fields directly and loads each shop picture asynchronously through ApiCenter, using a view tag
 * to drop results that arrive after the row was reused.
 */
package com.belnorix.farglory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

public class ShopSurroundFragment extends TabBaseFragment implements AdapterView.OnItemClickListener{

    private static final String TAG = "ShopSurroundFragment";

    private FargloryTask mFargloryTask;
    private ListView mListviewShopInfos;
    private ShopInfoAdapter mAdapterShopInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tablet and phone layouts must both contain listview_shop_infos, because the response
        // callback looks the list up by that id.
        if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
            return inflater.inflate(R.layout.fragment_7_2_shop_surround_panel, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_7_2_shop_surround, container, false);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When ConfigData has not been initialised, it is initialised, this activity is finished
        // and MainActivity is relaunched; the shop request below is still issued afterwards.
        if (ConfigData.instance() == null) {
            Log.d(TAG, "start ConfigData null");
            ConfigData.init(getActivity());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }

            getActivity().finish();
            Intent mIntent = new Intent(getActivity(), MainActivity.class);
            getActivity().startActivity(mIntent);
        }

        // The adapter and the click listener are both set only inside the callback, so onItemClick
        // cannot fire before mAdapterShopInfo exists.
        mFargloryTask = new FargloryTask(getActivity());
        mFargloryTask.getClassLifeList(new onShopInfoCatch());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FargloryTask.ShopInfo mShopInfo = mAdapterShopInfo.getItem(position);

        ShopSurroundContentFragment mShopSurroundContentFragment = new ShopSurroundContentFragment();
        Bundle mBundle = new Bundle();
        // The receiving fragment has to read its argument under this same literal key;
        // putParcelable needs ShopInfo to be Parcelable.
        mBundle.putParcelable("ShopSurroundContentFragment.KEY_BUNDLE_SHOPDATA", mShopInfo);
        mShopSurroundContentFragment.setArguments(mBundle);

        setCurrentPage(mShopSurroundContentFragment);
    }

    protected class ShopInfoAdapter extends ArrayAdapter<FargloryTask.ShopInfo> {

        private LayoutInflater mInflater;

        public ShopInfoAdapter(Context context, List<FargloryTask.ShopInfo> objects) {
            super(context, 0, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FargloryTask.ShopInfo mShopInfo = getItem(position);

            // A recycled row is reused as is, so it still shows its previous image until setImage
            // clears it below.
            if (convertView == null) {
                if (PerfSettingHelper.instance(getActivity()).loadTablet()) {
                    convertView = mInflater.inflate(R.layout.item_list_7_2_panel, null);
                } else {
                    convertView = mInflater.inflate(R.layout.item_list_7_2, null);
                }
            }

            setImage(convertView, R.id.imageview_shop, mShopInfo.getFristPic());
            setText(convertView, R.id.textview_title, mShopInfo.name);
            setText(convertView, R.id.textview_phone, mShopInfo.tel);
            setText(convertView, R.id.textview_address, mShopInfo.address);

            return convertView;
        }

        /**
         * The ImageView is cleared and tagged with the URL under the view id as key, and the async
         * callback sets the bitmap only if that tag still equals its own URL; for example, if a
         * row bound to shop A is rebound to shop B before A's image returns, the tag holds B's URL
         * and A's image is ignored.
         */
        private void setImage(View parent, int viewId, final String url) {
            final ImageView iv = parent.findViewById(viewId);
            if (iv != null) {
                iv.setImageDrawable(null);
                iv.setTag(viewId, url);
            }
            // An empty URL leaves the image cleared and sends no request.
            if (!url.isEmpty()) {
                if (iv != null) {
                    new ApiCenter(new ApiCenter.OnResultCallBack() {
                        @Override
                        public void onSuccess(Object... obj) {
                            Log.d(TAG, "Get image success");
                            try {
                                // The bitmap is applied on the UI thread; if the fragment is no
                                // longer attached, requireActivity throws and the exception is
                                // only logged.
                                requireActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (url.equals(iv.getTag(viewId))) {
                                            // The first callback argument is taken as a String and
                                            // converted to a Bitmap by Utils.convertImage.
                                            iv.setImageBitmap(Utils.convertImage((String) obj[0]));
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }

                        }

                        @Override
                        public void onFailed(Object... obj) {
                        }
                    }).getImageByUrl(Utils.encodeUrl(url));
                }
            }
        }

        private void setText(View parent, int viewId, String text) {
            TextView mText = (TextView) parent.findViewById(viewId);
            mText.setText(text);
        }
    }

    private class onShopInfoCatch extends AjaxCallback<String> {
        @Override
        public void callback(String url, String object, AjaxStatus status) {
            // The response can arrive after the fragment was detached, in which case nothing is
            // touched.
            FragmentActivity mActivity = getActivity();
            if ((mActivity ==null) || !isAdded()) {
                return;
            }

            // A null response leaves the list without an adapter, so it stays empty and taps are
            // not handled.
            if (object !=null) {
                List<FargloryTask.ShopInfo> mList = FargloryTask.convertToShopList(object);

                mAdapterShopInfo = new ShopInfoAdapter(mActivity, mList);
                mListviewShopInfos = (ListView) getView().findViewById(R.id.listview_shop_infos);
                mListviewShopInfos.setAdapter(mAdapterShopInfo);
                mListviewShopInfos.setOnItemClickListener(ShopSurroundFragment.this);
            }
        }
    }
}
