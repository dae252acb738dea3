/*
 * Opens another app by a fixed package name as soon as the fragment's activity is created, and
 * again whenever buttonAdd is tapped. startNewActivity launches the app when the package manager
 * returns a launch intent; otherwise it opens the store details page for that package.
 */
package com.belnorix.infoservice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;

public class InfoServiceJumpFragment extends TabBaseFragment {

    private Button buttonAdd;
    private View.OnClickListener ButOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String package_name = "com.nsst";
            startNewActivity(getActivity(), package_name);

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_jump,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String package_name = "com.nsst";
        // The launch happens before the button is wired, so opening this tab starts the app right
        // away.
        startNewActivity(getActivity(), package_name);

        buttonAdd = (Button) getView().findViewById(R.id.buttonAdd);
        buttonAdd.setOnClickListener(ButOnClick);

    }

    public void startNewActivity(Context context, String package_name) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(package_name);
        if (intent != null) {

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {

            Intent storeintent = new Intent(Intent.ACTION_VIEW);
            storeintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            storeintent.setData(Uri.parse("market://details?id=" + package_name));
            try {
                context.startActivity(storeintent);
            } catch (ActivityNotFoundException e) {
                // No app can open the store link on this device; nothing to open.
            }
        }

    }


}
