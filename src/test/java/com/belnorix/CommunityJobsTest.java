package com.belnorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.belnorix.common.layout.PdfPreviewActivity;
import com.belnorix.common.layout.TabBaseActivity;
import com.belnorix.common.layout.WebPreviewActivity;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.farglory.FargloryMainActivity;
import com.belnorix.infoservice.InfoServiceCommunityInfoListFragment;
import com.belnorix.infoservice.InfoServiceMainActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The community sections (FargloryMainActivity) and the information service, from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest extends StandIns {
    /** The announcement list keeps its adapter in a static; each test starts without one, as the app does. */
    @Before
    public void noAnnouncementList() throws Exception {
        set(InfoServiceCommunityInfoListFragment.class, "mListAdapter", null);
    }

    /** A40: the zone's class icons (four a row on a tablet), a class's list, then one item's page, and back. */
    @Test
    @Config(qualifiers = "xlarge")
    public void zoneBrowsing() throws Exception {
        FargloryMainActivity f = open(FargloryMainActivity.class);
        ViewGroup grid = f.findViewById(R.id.group_root);
        until("class icons", () -> grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(1).findViewById(R.id.imageview_select_01)).getDrawable() instanceof BitmapDrawable);
        assertEquals("5 classes in 2 rows", 2, grid.getChildCount());
        assertTrue(grid.getChildAt(0).findViewById(R.id.imageview_select_01).performClick());
        until("the class's list", () -> count(f, R.id.listview_area_infos) == 2);
        ListView list = f.findViewById(R.id.listview_area_infos);
        assertEquals("Fire drill in the lobby this Friday", text(row(list, 1), R.id.textview_info));
        list.performItemClick(row(list, 1), 1, 1);
        until("the item's page", () -> f.findViewById(R.id.textview_subject) != null);
        assertEquals("Fire drill ..", text(f.getWindow().getDecorView(), R.id.textview_subject));
        assertEquals("2026-12-10~2026-12-12", text(f.getWindow().getDecorView(), R.id.textview_beginend));
        assertEquals("02-1234-5679", text(f.getWindow().getDecorView(), R.id.textview_phone));
        until("its picture", () -> ((ImageView) f.findViewById(R.id.imageview_areainfo)).getDrawable() instanceof BitmapDrawable);
        click(f, R.id.button_back);
        until("back to the list", () -> count(f, R.id.listview_area_infos) == 2);
        click(f, R.id.button_back);
        until("back to the icons", () -> f.findViewById(R.id.group_root) != null);
    }

    /** A41: the nearby shops with their pictures, then a shop's page, and back to the list. */
    @Test
    public void nearbyShops() throws Exception {
        FargloryMainActivity f = open(FargloryMainActivity.class);
        tab(f, "Nearby shops");
        until("shops", () -> count(f, R.id.listview_shop_infos) == 2);
        ListView list = f.findViewById(R.id.listview_shop_infos);
        View shop = row(list, 1);
        assertEquals("Green pharmacy", text(shop, R.id.textview_title));
        assertEquals("5 Main St", text(shop, R.id.textview_address));
        until("its picture", () -> ((ImageView) shop.findViewById(R.id.imageview_shop)).getDrawable() instanceof BitmapDrawable);
        list.performItemClick(row(list, 0), 0, 0);
        until("the shop's page", () -> f.findViewById(R.id.textview_time) != null);
        View page = f.getWindow().getDecorView();
        assertEquals("Corner cafe", text(page, R.id.textview_title));
        assertEquals("08:00-18:00", text(page, R.id.textview_time));
        assertEquals("Coffee", text(page, R.id.textview_sprod));
        click(f, R.id.button_back);
        until("back to the list", () -> count(f, R.id.listview_shop_infos) == 2);
    }

    /** A42: the survey page opens with the case, the house and the signature that the stand-in checks. */
    @Test
    public void residentSurvey() throws Exception {
        FargloryMainActivity f = open(FargloryMainActivity.class);
        tab(f, "Survey");
        until("the survey page", () -> loaded(f) != null);
        Uri url = Uri.parse(loaded(f));
        assertEquals("C001", url.getQueryParameter("C"));
        assertEquals("H0101", url.getQueryParameter("H"));
        assertTrue(new String(get(url.toString()), "UTF-8").contains("Resident survey, house H0101"));
    }

    /** A43: the open gas period takes a reading, which the list then shows with its cost; then the reward points. */
    @Test
    public void gasRecordAndPoints() throws Exception {
        FargloryMainActivity f = open(FargloryMainActivity.class);
        tab(f, "Gas record");
        until("the open period", () -> f.findViewById(R.id.button_send) != null && f.findViewById(R.id.button_send).isEnabled());
        assertEquals("2026-12 ~ 2027-01-31", text(f.getWindow().getDecorView(), R.id.textview_current_period));
        until("the periods", () -> count(f, R.id.listview_gas) == 2);
        type(f, R.id.edittext_degree, ".");
        click(f, R.id.button_send);
        until("a refused reading fails", () -> "失敗".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", HomeJobsTest.state().getJSONArray("gas_periods").getJSONObject(1).getString("Degree"));
        type(f, R.id.edittext_degree, "40");
        click(f, R.id.button_send);
        until("reading saved", () -> "40".equals(HomeJobsTest.state().getJSONArray("gas_periods").getJSONObject(1).getString("Degree")));
        until("the list shows it", () -> "480".equals(text(row(f.findViewById(R.id.listview_gas), 1), R.id.textview_money)));
        tab(f, "Points");
        until("the points", () -> count(f, R.id.listview_points) == 2);
        View p = row(f.findViewById(R.id.listview_points), 1);
        assertEquals("Survey answered", text(p, R.id.textview_memo));
        assertEquals("130", text(p, R.id.textview_rpoint));
    }

    /** A44 + A18: an announcement's page; its PDF goes to the PDF viewer, its web page to the preview; delete removes it at the stand-in. */
    @Test
    public void announcements() throws Exception {
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        InfoServiceMainActivity a = open(InfoServiceMainActivity.class);
        until("the list", () -> count(a, R.id.listview_item) > 0);
        View first = row(a.findViewById(R.id.listview_item), 0);
        assertEquals("Water outage", text(first, R.id.textview_title));
        assertTrue(first.findViewById(R.id.layout_showdetial).performClick());
        until("its page", () -> a.findViewById(R.id.textview_content) != null);
        View page = a.getWindow().getDecorView();
        assertEquals("Water is off from 10:00 to 12:00.", text(page, R.id.textview_content));

        assertTrue(((View) find(page, "Outage schedule").getParent()).findViewById(R.id.button_preview).performClick());
        until("the PDF viewer", () -> next(a) != null);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        File file = new File(PdfPreviewActivity.getPdfPath());
        assertEquals(FileProvider.getUriForFile(a, "com.belnorix.provider", file), view.getData());
        assertArrayEquals(get("http://127.0.0.1:19080/files/announcement/1-1.pdf"), Files.readAllBytes(file.toPath()));

        assertTrue(((View) find(page, "Water company notice").getParent()).findViewById(R.id.button_preview).performClick());
        Intent web = shadowOf(a).getNextStartedActivity();
        WebPreviewActivity w = Robolectric.buildActivity(WebPreviewActivity.class, web).setup().get();
        assertEquals("http://127.0.0.1:19080/files/announcement/1-2.html",
                shadowOf((WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());

        click(a, R.id.button_delete);
        until("deleted at the stand-in", () -> HomeJobsTest.state().getJSONArray("announcements").length() == 21);
        until("back to the list", () -> count(a, R.id.listview_item) > 0
                && !"Water outage".equals(text(row(a.findViewById(R.id.listview_item), 0), R.id.textview_title)));
    }

    /** A45: one button per charger; the first charger's records (kWh, day and hours), then another charger's. */
    @Test
    public void evCharging() throws Exception {
        InfoServiceMainActivity a = open(InfoServiceMainActivity.class);
        tab(a, "EV charging");
        until("EV01's records", () -> count(a, R.id.listview_carcharge) == 4);
        ViewGroup chargers = a.findViewById(R.id.layout_btn_root);
        assertEquals(2, chargers.getChildCount());
        View r = row(a.findViewById(R.id.listview_carcharge), 0);
        assertEquals("11.0kWh", text(r, R.id.textview_degree));
        assertEquals("2026/12/01\n19:00~21:00", text(r, R.id.textview_date));
        assertTrue(find(chargers, "EV02").performClick());
        until("EV02's record", () -> count(a, R.id.listview_carcharge) == 1);
    }

    /** A46: the NSST app's store page while it is not installed, the app itself once it is. */
    @Test
    public void nsstApp() throws Exception {
        InfoServiceMainActivity a = open(InfoServiceMainActivity.class);
        tab(a, "NSST");
        until("the store", () -> next(a) != null);
        assertEquals(Uri.parse("market://details?id=com.nsst"), shadowOf(a).getNextStartedActivity().getData());
        ComponentName nsst = new ComponentName("com.nsst", "com.nsst.Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(nsst);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(nsst, main);
        click(a, R.id.buttonAdd);
        assertEquals(nsst, shadowOf(a).getNextStartedActivity().getComponent());
    }

    /** A47: the life-info tab shows the page that the configuration names: the stand-in's weather and shops. */
    @Test
    public void lifeInfoPage() throws Exception {
        InfoServiceMainActivity a = open(InfoServiceMainActivity.class);
        tab(a, "Life info");
        until("the page", () -> loaded(a) != null);
        assertEquals("http://127.0.0.1:19080/lifeinfo", loaded(a));
        assertTrue(new String(get(loaded(a)), "UTF-8").contains("Corner cafe"));
    }

    /** Away from home: the tabs for outside (client id 3: no life info), and the gas record through the outdoor gateway. */
    @Test
    public void outdoorInformationService() throws Exception {
        http("POST", "/standin/state", "{\"side\": \"outdoor\"}");
        try {
            InfoServiceMainActivity a = open(InfoServiceMainActivity.class);
            until("the announcements", () -> count(a, R.id.listview_item) > 0);
            assertNull(find(a.findViewById(R.id.viewpager_tab), "Life info"));
            tab(a, "Gas record");
            until("the periods", () -> count(a, R.id.listview_gas) == 2);
        } finally {
            http("POST", "/standin/state", "{\"side\": \"indoor\"}");
        }
    }

    /** A pushed announcement's tap opens the information service on that announcement's page. */
    @Test
    public void pushTapOpensAnnouncement() throws Exception {
        HomeJobsTest.loadedHome();
        Bundle data = new Bundle();
        data.putString("mykey1", "Community");
        data.putString("mykey2", "{\"key\":\"Ann\",\"ID\":\"5\",\"content\":\"Repair 5\",\"time\":\"10:00\"}");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // a second announcement comes before the tap; the first notification still opens its own
        data.putString("mykey2", "{\"key\":\"Ann\",\"ID\":\"6\",\"content\":\"Repair 6\",\"time\":\"11:00\"}");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        InfoServiceMainActivity a = Robolectric.buildActivity(InfoServiceMainActivity.class, tap).setup().get();
        until("the announcement's page", () -> a.findViewById(R.id.textview_content) != null);
        assertEquals("Announcement 5 of the community.", text(a.getWindow().getDecorView(), R.id.textview_content));
    }

    /** On a tablet the information service lists its tabs beside the page, and the info button shows the open tab's help picture. */
    @Test
    @Config(qualifiers = "xlarge")
    public void tabletTabsAndHelpPicture() throws Exception {
        InfoServiceMainActivity a = open(InfoServiceMainActivity.class);
        tab(a, "EV charging");
        until("EV01's records", () -> count(a, R.id.listview_carcharge) == 4);
        a.getActionBar().getCustomView().findViewById(R.id.imageview_info).performClick();
        InfoImageActivity info = Robolectric.buildActivity(InfoImageActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(R.drawable.info_5_3_car_charge_panel,
                shadowOf(((ImageView) info.findViewById(R.id.iv_info)).getDrawable()).getCreatedFromResId());
    }

    /**
     * The paging rules: announcements come 20 at a time and "more" asks for 20 more; EV records come 4 a page,
     * "previous" on page 1 stays there, "next" past the last page says there are none and keeps the page.
     */
    @Test
    public void pagingRules() throws Exception {
        InfoServiceMainActivity a = open(InfoServiceMainActivity.class);
        JSONArray all = HomeJobsTest.state().getJSONArray("announcements");
        until("20 and more", () -> count(a, R.id.listview_item) == 21);
        assertTrue(row(a.findViewById(R.id.listview_item), 20).findViewById(R.id.button_more).performClick());
        ListView list = a.findViewById(R.id.listview_item);
        until("all " + all.length() + ", no more", () -> count(a, R.id.listview_item) == all.length()
                && row(list, all.length() - 1).findViewById(R.id.button_more) == null);
        assertEquals(all.getJSONObject(all.length() - 1).getString("subject"), text(row(list, all.length() - 1), R.id.textview_title));

        tab(a, "EV charging");
        until("page 1", () -> count(a, R.id.listview_carcharge) == 4);
        click(a, R.id.button_pageup);
        settle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_content).getVisibility());
        assertEquals(4, count(a, R.id.listview_carcharge));
        click(a, R.id.button_pagedown);
        until("page 2", () -> count(a, R.id.listview_carcharge) == 2);
        click(a, R.id.button_pagedown);
        until("no page 3", () -> a.findViewById(R.id.layout_nocharge).getVisibility() == View.VISIBLE);
        assertEquals("無車充紀錄", text(a.getWindow().getDecorView(), R.id.layout_nocharge));
        click(a, R.id.button_pageup);
        until("page 1 again", () -> count(a, R.id.listview_carcharge) == 4);
    }

    /** A zone item's page or a shop's page open when the process died: the section comes back (its first tab). */
    @Test
    public void pagesRestoredAfterProcessDeath() throws Exception {
        ActivityController<FargloryMainActivity> c = openSection(FargloryMainActivity.class);
        FargloryMainActivity f = c.get();
        ViewGroup grid = f.findViewById(R.id.group_root);
        until("class icons", () -> grid.getChildCount() > 0);
        assertTrue(grid.getChildAt(0).findViewById(R.id.imageview_select_01).performClick());
        until("the class's list", () -> count(f, R.id.listview_area_infos) == 2);
        ListView list = f.findViewById(R.id.listview_area_infos);
        list.performItemClick(row(list, 0), 0, 0);
        until("the item's page", () -> f.findViewById(R.id.textview_subject) != null);
        ActivityController<FargloryMainActivity> d = restore(c);
        FargloryMainActivity g = d.get();
        until("class icons again", () -> ((ViewGroup) g.findViewById(R.id.group_root)).getChildCount() > 0);
        tab(g, "Nearby shops");
        until("shops", () -> count(g, R.id.listview_shop_infos) == 2);
        ListView shops = g.findViewById(R.id.listview_shop_infos);
        shops.performItemClick(row(shops, 1), 1, 1);
        until("the shop's page", () -> g.findViewById(R.id.textview_time) != null);
        FargloryMainActivity h = restore(d).get();
        until("class icons again", () -> ((ViewGroup) h.findViewById(R.id.group_root)).getChildCount() > 0);
    }

    /** The activity as the system brings it back after its process died: from its saved state, through a Parcel. */
    static <T extends Activity> ActivityController<T> restore(ActivityController<T> c) {
        Bundle saved = new Bundle();
        c.pause().saveInstanceState(saved).stop().destroy();
        Parcel p = Parcel.obtain();
        saved.writeToParcel(p, 0);
        p.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(p);
        p.recycle();
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) c.get().getClass();
        return Robolectric.buildActivity(type, c.getIntent()).setup(restored);
    }

    /** Logs in and opens the home menu's section that starts the given activity (on a phone, page 2 holds the last ones). */
    static <T extends TabBaseActivity> T open(Class<T> section) throws Exception {
        return openSection(section).get();
    }

    static <T extends TabBaseActivity> ActivityController<T> openSection(Class<T> section) throws Exception {
        MainActivity m = HomeJobsTest.loadedHome();
        GridView[] menu = new GridView[1];
        int[] at = new int[1];
        until("the section on the home menu", () -> {
            for (Fragment f : m.getSupportFragmentManager().getFragments())
                if (f instanceof MainPage1Fragment && f.getView() != null) {
                    GridView g = f.getView().findViewById(R.id.gridview_menu);
                    for (at[0] = 0; at[0] < g.getCount(); at[0]++)
                        if (((MainPage1Fragment.Section) g.getItemAtPosition(at[0])).activity == section) {
                            menu[0] = g;
                            return true;
                        }
                }
            return false;
        });
        menu[0].performItemClick(null, at[0], 0);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(section.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(section, i).setup();
    }

    /** Taps the tab with this label: its icon on the phone's tab pages, its frame in the tablet's column. */
    static void tab(TabBaseActivity a, String label) {
        boolean tablet = PerfSettingHelper.instance(a).loadTablet();
        View v = find(a.findViewById(tablet ? R.id.linearLayout : R.id.viewpager_tab), label);
        assertNotNull("tab " + label, v);
        if (tablet)
            while (!v.hasOnClickListeners())
                v = (View) v.getParent();
        else
            v = ((ViewGroup) v.getParent()).getChildAt(0);
        assertTrue(v.performClick());
    }

    /** The text view under the given view that shows this text. */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The row of a list as its adapter makes it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static int count(Activity a, int listId) {
        ListView l = a.findViewById(listId);
        return l == null || l.getAdapter() == null ? -1 : l.getAdapter().getCount();
    }

    /** The URL that the web view on the page loaded last (null before it loads one). */
    static String loaded(Activity a) {
        WebView w = a.findViewById(R.id.webview);
        return w == null ? null : shadowOf(w).getLastLoadedUrl();
    }

    /** Lets the app's requests and their replies run for a second. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 1000;
        until("a second", () -> System.currentTimeMillis() > end);
    }

    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
