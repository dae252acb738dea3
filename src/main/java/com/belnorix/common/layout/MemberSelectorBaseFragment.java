/*
 * Shows a family member list as rows of fixed-width slots and tracks which members the user has
 * selected. Once the activity exists, it asks FamilyTask for the members. The OnGetList callback
 * parses the response, and refreshList groups the members into ListMemberItem rows: five slots
 * each on a tablet and three otherwise, each slot an ItemDetial with a select flag. FamilyAdapter
 * binds each row, loads each slot's picture asynchronously and attaches a ClickItem that toggles
 * the flag. Selection lives in the ItemDetial objects themselves, so getItemSelected reads it back
 * by scanning the adapter; in single-select mode mCurSelectItem holds the one chosen slot.
 */
package com.belnorix.common.layout;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.R;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ApiCenter;
import com.belnorix.webservice.FamilyTask;
import com.belnorix.webservice.FamilyTask.FamilyData;

import java.util.ArrayList;
import java.util.List;

public class MemberSelectorBaseFragment extends TabBaseFragment
{
	private static final String TAG = "MemberSelectorBaseFragment";
	protected ListView mListviewMembers;
	protected FamilyAdapter mFamilyAdapter;
	/**
	 * The slot recorded by the last click in single-select mode. In this class only ClickItem
	 * assigns it, and only when mIsMultiSelector is false; clearCurSelect resets it to null.
	 */
	protected ItemDetial mCurSelectItem;
	/**
	 * Defaults to true, so each click just toggles its own slot. When false, ClickItem also clears
	 * the previously recorded slot and records the clicked one.
	 */
	protected boolean mIsMultiSelector = true;
	protected FamilyTask mFamilyTask;


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The fragment's layout must provide listview_members; it is looked up before the request
		// below so that refreshList has a view to bind.
		mListviewMembers = (ListView) getView().findViewById(R.id.listview_members);

		mFamilyTask = new FamilyTask(getActivity());
		// The request is asynchronous; its result arrives in OnGetList, which fills the list
		// through refreshList.
		mFamilyTask.getList(new OnGetList());
	}

	/**
	 * Packs the flat list into rows of memberMax slots: member i goes to row i / memberMax, slot i
	 * % memberMax. For example, seven members on a phone (memberMax 3) give three rows holding 3,
	 * 3 and 1 members, and the last row's two unused slots stay null so the adapter hides them. An
	 * empty list yields no rows, and any exception is printed while the rows built so far are
	 * returned.
	 */
	public List<ListMemberItem> convertToItems(ArrayList<FamilyData> list)
	{
        List<ListMemberItem> ret = new ArrayList<>();

        try {
			int memberMax;
            // This must agree with the array size ListMemberItem chooses, since both read the same
            // tablet setting; the length check below skips any slot the array cannot hold.
            if( PerfSettingHelper.instance(getActivity()).loadTablet() )
                memberMax = 5;
            else
                memberMax = 3;
			ListMemberItem item = null;
            Log.d("memberMax", ""+memberMax);
			for (int i = 0; i < list.size(); i++) {
				FamilyData data = list.get(i);

                int val = i % memberMax;

				// A new row starts at every multiple of memberMax, so item is already set for
				// every later slot.
				if (val == 0) {
                    item = new ListMemberItem();
                    ret.add(item);
                }

				ItemDetial detial = new ItemDetial();
				detial.data = data;
				detial.select = false;
				if(item!=null && item.members != null)
				{
					if(item.members.length > val)
						item.members[val] = detial;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

        return ret;
	}

	/**
	 * Returns without change once the fragment has no activity. Each call builds fresh rows and a
	 * new adapter, so every slot starts unselected.
	 */
	public void refreshList(ArrayList<FamilyData> list) {
        FragmentActivity activity = getActivity();
        if( activity == null )
            return;


        List<ListMemberItem> items = convertToItems( list );

        mFamilyAdapter = new FamilyAdapter(activity, items);
        mListviewMembers.setAdapter(mFamilyAdapter);
    }

    /**
     * Walks every row and slot of the current adapter and collects the data of slots whose flag is
     * set, in list order; null slots are skipped. It reads mFamilyAdapter, which exists only after
     * the first refreshList.
     */
    public List<FamilyData> getItemSelected()
    {
        List<FamilyData> list = new ArrayList<>();

        for(int i=0; i< mFamilyAdapter.getCount(); i++)
        {
            ListMemberItem item = mFamilyAdapter.getItem(i);
            for(ItemDetial itemDetial : item.members)
            {
                if(itemDetial != null && itemDetial.select)
                    list.add(itemDetial.data);
            }
        }

        return list;
    }

    /**
     * Deselects the recorded slot, forgets it and redraws the list; does nothing when no slot is
     * recorded, as in multi-select mode.
     */
    public void clearCurSelect()
    {
        if(mCurSelectItem != null)
        {
            mCurSelectItem.select = false;
            mCurSelectItem = null;
            if(mFamilyAdapter != null)
                mFamilyAdapter.notifyDataSetChanged();
        }
    }

	/**
	 * Runs when the FamilyTask request finishes. It ignores the result once the fragment is
	 * detached or when the body is null; otherwise it parses the body into FamilyData and rebuilds
	 * the list.
	 */
	public class OnGetList extends AjaxCallback<String> {
		@Override
		public void callback(String url, String object, AjaxStatus status) {
			if( !isAdded() )
				return;

			if (object == null )
				return;

			ArrayList<FamilyData> list = FamilyTask.convertToList(object);
			refreshList(list);
		}
	}


	/**
	 * One list row. Its array length, five on a tablet and three otherwise, is the number of slots
	 * the row layout shows, and unfilled entries stay null.
	 */
	public class ListMemberItem
	{
		public ItemDetial[] members;

		public ListMemberItem()
		{
			members = new ItemDetial[ PerfSettingHelper.instance(getActivity()).loadTablet() ? 5 : 3 ];
		}
	}

	public class ItemDetial
	{
		public FamilyData data;
		/**
		 * A boxed Boolean starting at false; ClickItem flips it, and the adapter draws it as the
		 * slot's selected state.
		 */
		public Boolean select = false;
	}

	/**
	 * Each adapter position is one ListMemberItem row. getView fills every slot with setItem on
	 * phones or setItemPanel on tablets.
	 */
	protected class FamilyAdapter extends ArrayAdapter<ListMemberItem> {
		private LayoutInflater inflator;

		public FamilyAdapter(Context context, List<ListMemberItem> objects) {
			super(context, 0, objects);
			inflator = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ListMemberItem item = getItem(position);
			View vi=convertView;
			// Recycled views are reused as they are. Only a null convertView is inflated, choosing
			// the panel or phone layout by the same setting that sized the rows.
			if(convertView==null) {
                if( PerfSettingHelper.instance(
                        getActivity()).loadTablet() )
                    vi = inflator.inflate(R.layout.item_list_1_2_2_panel, null);
                else
				    vi = inflator.inflate(R.layout.item_list_1_2_2, null);
			}

            if( PerfSettingHelper.instance(
                    getActivity()).loadTablet() )
            {
                for(int i=0; i<item.members.length; i++)
                    setItemPanel(i, vi, item.members[i]);
            }
            else
            {
                for (int i = 0; i < item.members.length; i++)
                    setItem(i, vi, item.members[i]);
            }

			return vi;
		}

        /**
         * Binds one slot and returns early if the layout has no root for that index. A null detial
         * hides the slot and drops its click handler, because a recycled row may have shown a
         * member there before.
         */
        public void setItem(int index, View vi, final ItemDetial detial)
        {
            View root = vi.findViewById( getRoot(index) );
            if( root == null )
                return;

            if( detial ==  null )
            {
                root.setVisibility(View.INVISIBLE);
                root.setOnClickListener(null);
                return;
            }

            root.setVisibility(View.VISIBLE);

            final ImageView image=(ImageView)vi.findViewById( getImageHead(index) );

            ImageView selectView = (ImageView) (vi.findViewById(getSelect(index)));

            String url = detial.data.getFullPicPath();
            // Clearing the image and tagging it with this slot's detial before the download lets
            // the callback draw the bitmap only if the recycled view still belongs to the same
            // member.
            image.setImageDrawable(null);
            image.setTag(detial);

            new ApiCenter( new ApiCenter.OnResultCallBack() {
                @Override
                public void onSuccess(Object... responses) {
                    Log.d(TAG, "Get image success");
                    try {
                        // The bitmap is set through runOnUiThread. requireActivity throws once the
                        // fragment is detached; that exception is caught here and logged.
                        requireActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (image.getTag() == detial)
                                    image.setImageBitmap(Utils.convertImage((String) responses[0]));
                            }
                        });
                    }catch (Exception e){
                        Log.e(TAG, e.getMessage());
                    }
                }
                @Override
                public void onFailed(Object... responses) { }
            }).getImageByUrl(url);
            // The indicator is drawn from the flag, and the same view is handed to the slot's
            // click handler.
            selectView.setSelected( detial.select );

            root.setOnClickListener( new ClickItem(detial, selectView) );
        }
		
		/**
		 * Tablet variant of setItem with the same binding steps. It also sizes the slot's
		 * container from the screen width.
		 */
		public void setItemPanel(int index, View vi, final ItemDetial detial)
        {
            View root = vi.findViewById( getRoot(index) );
            if( root == null )
                return;

            if( detial ==  null )
            {
                root.setVisibility(View.INVISIBLE);
                root.setOnClickListener(null);
                return;
            }

            root.setVisibility(View.VISIBLE);

            final ImageView image=(ImageView)vi.findViewById( getImageHead(index) );
			
			ImageView selectView = (ImageView) (vi.findViewById(getSelect(index)));
			String url = detial.data.getFullPicPath();
			image.setImageDrawable(null);
			image.setTag(detial);
			
            new ApiCenter( new ApiCenter.OnResultCallBack() {
                @Override
                public void onSuccess(Object... responses) {
                    Log.d(TAG, "Get image success");
                    try {
                        requireActivity().runOnUiThread(new Runnable() {
                            public void run() {
								if (image.getTag() == detial)
									image.setImageBitmap(Utils.convertImage((String) responses[0]));

                            }
                        });
                    }catch (Exception e){
                        Log.e(TAG, e.getMessage());
                    }
                }
                @Override
                public void onFailed(Object... responses) { }
            }).getImageByUrl(url);

			
			selectView.setSelected( detial.select );

            root.setOnClickListener( new ClickItem(detial, selectView) );

            RelativeLayout linearLayout = (RelativeLayout) vi.findViewById(getLinearLayout(index));
            // The container is 12% of the screen width, with its height in a 121:149 ratio to that
            // width; a 1280-pixel-wide screen gives 153 by 124 pixels.
            final int width = (int) (dm.widthPixels * 0.12);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, (int) (width / 149. * 121.));
            linearLayout.setLayoutParams(params);

        }

		/**
		 * Maps a slot index from 0 to 4 to its indicator id. Index 5 or more throws
		 * ArrayIndexOutOfBoundsException, so rows hold at most five slots; the three helpers below
		 * follow the same rule.
		 */
		private int getSelect(int index) {
			return new int[]{
                    R.id.imageview_select1,
                    R.id.imageview_select2,
                    R.id.imageview_select3,
                    R.id.imageview_select4,
                    R.id.imageview_select5,
			}[index];
		}

        private int getRoot(int index)
        {
            return new int[]{
                    R.id.layout_root1,
                    R.id.layout_root2,
                    R.id.layout_root3,
                    R.id.layout_root4,
                    R.id.layout_root5,
            }[index];
        }

        private int getImageHead(int index)
        {
            return new int[]{
                    R.id.imageview_head1,
                    R.id.imageview_head2,
                    R.id.imageview_head3,
                    R.id.imageview_head4,
                    R.id.imageview_head5,
            }[index];
        }

        private int getLinearLayout(int index)
        {
            return new int[]{
                    R.id.layout_1,
                    R.id.layout_2,
                    R.id.layout_3,
                    R.id.layout_4,
                    R.id.layout_5,
            }[index];
        }

    }

    /**
     * Click handler bound to one slot's ItemDetial.
     */
    private class ClickItem implements View.OnClickListener
    {
        private ItemDetial detial;
        private ImageView chkBox;

        ClickItem(ItemDetial detial, ImageView selectView)
        {
            this.detial = detial;
            chkBox = selectView;
        }

        @Override
        public void onClick(View v)
        {
            // Clears the recorded slot first, then toggles this one, and redraws the whole list so
            // both changes show. Clicking the recorded slot again clears it and toggles it
            // straight back on, so it stays selected.
            if(mCurSelectItem != null)
                mCurSelectItem.select = false;

            detial.select = !detial.select;
            if(mFamilyAdapter != null)
                mFamilyAdapter.notifyDataSetChanged();

            if(!mIsMultiSelector)
                mCurSelectItem = detial;
        }
    }
	
}
