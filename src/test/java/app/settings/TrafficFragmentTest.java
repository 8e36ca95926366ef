/*
 * Tests TrafficFragment's usage list without attaching the fragment: setUp gives it the Host
 * activity, an empty groups list and a RecyclerView added to the host's content, and render
 * replays onMessage's steps on the FLOW sample. parseSection turns one JSON section into a
 * ServiceGroup of UsageSection entries and is handed the current groups alongside the new list,
 * which is how a folded group stays folded after a refresh. The adapter shows each group with a
 * nested list of entries, and each entry with a nested list of cards. Other tests check the parse
 * rules directly and that LogoutTask blanks the account row in the provider.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.valderex.ts.MyContentProvider;
import com.valderex.ts.R;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dashboard's list on an unattached TrafficFragment (its lifecycle needs MainActivity), fed as onMessage feeds it. */
@RunWith(RobolectricTestRunner.class)
public class TrafficFragmentTest {
    /** A flow info JSON in the shape UnicomService.extraJson has (sizes in MB). */
    static final String FLOW = "{\"packageName\":\"4G大王卡套餐-29元\",\"ty\":{\"use\":\"1.01GB\",\"details\":["
            + "{\"feePolicyName\":\"流量包\",\"addUpItemName\":\"通用流量\",\"total\":\"1024\",\"use\":\"1000\",\"remain\":\"24\",\"limited\":\"1\"},"
            + "{\"feePolicyName\":\"大王卡\",\"addUpItemName\":\"国内通用流量\",\"total\":\"32768\",\"use\":\"600\",\"remain\":\"32168\","
            + "\"beforeTotal\":\"2048\",\"beforeUse\":\"512\",\"beforeRemain\":\"1536\",\"limited\":\"0\",\"viceCardlist\":["
            + "{\"viceCardflag\":\"0\",\"usernumber\":\"13012345679\",\"use\":\"0\"},{\"viceCardflag\":\"1\",\"usernumber\":\"13012345678\",\"use\":\"12.5\"}]},"
            + "{\"feePolicyName\":\"定向包\",\"addUpItemName\":\"\",\"total\":\"2048\",\"use\":\"1536\",\"remain\":\"512\"}]},"
            + "\"unshared\":{\"use\":\"2.00MB\",\"details\":[]},"
            + "\"tw\":{\"use\":\"100.00MB\",\"details\":[{\"feePolicyName\":\"套餐外\",\"addUpItemName\":\"国内流量\",\"total\":\"0\","
            + "\"use\":\"100\",\"remain\":\"0\",\"xexceedvalue\":\"99\",\"limited\":\"1\"}]}}";

    private UnicomLoginFragmentTest.Host host;
    private TrafficFragment fragment;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(UnicomLoginFragmentTest.Host.class).setup().get();
        // The fields onCreateView would set are filled in by hand, because the fragment is never
        // attached to an activity.
        fragment = new TrafficFragment();
        ((app.base.BaseFragment) fragment).mActivity = host;
        fragment.groups = new ArrayList<>();
        // The list is added to the host's content so it can be measured and laid out like a shown
        // view.
        fragment.list = new RecyclerView(host);
        ((ViewGroup) host.findViewById(R.id.content)).addView(fragment.list);
    }

    /** What onMessage does with a flow info, in its order. */
    private void render() throws Exception {
        JSONObject flowInfo = new JSONObject(FLOW);
        List<TrafficFragment.ServiceGroup> newGroups = new ArrayList<>();
        // Sections are parsed in onMessage's order, ty, unshared, rzb and tw, each reading
        // fragment.groups as the previous state and appending to newGroups.
        TrafficFragment.UsageSection.parseSection(flowInfo, "ty", fragment.groups, "套餐内流量&流量包", newGroups);
        TrafficFragment.UsageSection.parseSection(flowInfo, "unshared", fragment.groups, "未共享流量", newGroups);
        // FLOW has no "rzb" key, so this call adds no group and three groups result.
        TrafficFragment.UsageSection.parseSection(flowInfo, "rzb", fragment.groups, "日租宝", newGroups);
        TrafficFragment.UsageSection.parseSection(flowInfo, "tw", fragment.groups, "套餐外流量", newGroups);
        // The list is refilled in place rather than replaced, so whatever holds fragment.groups
        // sees the new groups; the adapter must already exist, which the test arranges by calling
        // applyAlpha before render.
        fragment.groups.clear();
        fragment.groups.addAll(newGroups);
        fragment.adapter.notifyDataSetChanged();
        // Same fixed 1080 by 20000 layout as the theme test, so every row and nested row has a
        // view holder.
        fragment.list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        fragment.list.layout(0, 0, 1080, 20000);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        return fragment.list.findViewHolderForAdapterPosition(position).itemView;
    }

    private RecyclerView nested(View row) {
        return row.findViewById(R.id.recyclerview);
    }

    /** The groups of a flow info are listed with their entries; a tapped group folds, and stays folded at the next refresh. */
    @Test
    public void flowInfoIsListedAndAFoldedGroupStaysFolded() throws Exception {
        // At full alpha the cards keep an elevation of 5.
        fragment.applyAlpha(255);
        // The fragment itself handles group taps, which is what folds a group below.
        fragment.adapter.listener = fragment;
        render();
        // Three rows: ty, unshared and tw.
        assertEquals(3, fragment.list.getAdapter().getItemCount());
        View ty = row(0);
        assertEquals("套餐内流量&流量包", text(ty, R.id.tv_title));
        assertEquals("1.01GB", text(ty, R.id.tv_use));
        assertEquals(5f, ((MaterialCardView) ty).getCardElevation(), 0);
        // ic_up marks an unfolded group, whose nested list is visible.
        assertEquals(R.drawable.ic_up, shadowOf(((ImageView) ty.findViewById(R.id.iv_state)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, nested(ty).getVisibility());
        assertEquals(3, nested(ty).getAdapter().getItemCount());
        View carried = nested(ty).findViewHolderForAdapterPosition(0).itemView;
        // The entry with before-values comes first, titled with the carried-over suffix instead of
        // its item name.
        assertEquals("大王卡（上月转结限本月使用）", text(carried, R.id.tv_title));
        assertEquals(View.VISIBLE, carried.findViewById(R.id.ll_before).getVisibility());
        // beforeRemain 1536 MB and beforeTotal 2048 MB are shown in GB: 1536 / 1024 = 1.50 and
        // 2048 / 1024 = 2.00.
        assertEquals("剩余 1.50GB/共 2.00GB", text(carried, R.id.tv_before_total));
        RecyclerView cards = nested(carried);
        // Only the card with viceCardflag "1" is listed, titled "主卡" with the number kept to its
        // first two and last two digits: 13012345678 becomes 13*******78.
        assertEquals("主卡13*******78", text(cards.findViewHolderForAdapterPosition(0).itemView, R.id.tv_title));
        // A use of "12.5" MB is shown with two decimals, 12.50MB.
        assertEquals("12.50MB", text(cards.findViewHolderForAdapterPosition(0).itemView, R.id.tv_content));
        // The second entry has no viceCardlist, so its nested card list is hidden.
        assertEquals(View.GONE, nested(nested(ty).findViewHolderForAdapterPosition(1).itemView).getVisibility());
        assertEquals("未共享流量", text(row(1), R.id.tv_title));
        // unshared has an empty details array, so its group shows no entries.
        assertEquals(0, nested(row(1)).getAdapter().getItemCount());

        // Tapping folds group 0; render then reparses with the old groups passed in, so the fold
        // is carried into the new group.
        row(0).performClick();
        render();
        assertEquals(R.drawable.ic_down, shadowOf(((ImageView) row(0).findViewById(R.id.iv_state)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, nested(row(0)).getVisibility());
        // Only the tapped group folds; tw (row 2) stays open.
        assertEquals(View.VISIBLE, nested(row(2)).getVisibility());

        // below alpha 255 the cards show through and lose their elevation
        fragment.applyAlpha(153);
        // After applyAlpha(153) the cards lose their elevation and their backgrounds take alpha
        // 153.
        render();
        assertEquals(0f, ((MaterialCardView) row(0)).getCardElevation(), 0);
        assertEquals(153, row(0).getBackground().getAlpha());
    }

    /** The parse rules of one section: limited entries first, carried-over parts, the 1024 MB highlight, tw's exceed value. */
    @Test
    public void sectionEntries() throws Exception {
        List<TrafficFragment.ServiceGroup> groups = new ArrayList<>();
        JSONObject flowInfo = new JSONObject(FLOW);
        for (String key : new String[]{"ty", "unshared", "rzb", "tw"}) {
            // Each group is titled with its key and gets a fresh empty previous list, so no fold
            // state is carried.
            TrafficFragment.UsageSection.parseSection(flowInfo, key, new ArrayList<>(), key, groups);
        }
        assertEquals(3, groups.size());
        // The empty unshared section yields a group whose details are null rather than an empty
        // list.
        assertNull(groups.get(1).details);

        List<TrafficFragment.UsageSection> ty = groups.get(0).details;
        // limited entries (no "limited" counts as limited) in their order, then the others
        assertEquals(Arrays.asList("大王卡（上月转结限本月使用）", "定向包", "流量包（通用流量）"),
                Arrays.asList(ty.get(0).title, ty.get(1).title, ty.get(2).title));
        // Entries with limited "0" or no limited key come first in JSON order, and the one with
        // limited "1" last; an empty addUpItemName leaves "定向包" without parentheses.
        TrafficFragment.UsageSection carried = ty.get(0);
        assertTrue(carried.carriedOver);
        // usedLabel is the carried-over use, 512 MB, and usedPercent is 512 / 2048 = 25.
        assertEquals("512.00MB", carried.usedLabel);
        assertEquals(25, carried.usedPercent);
        // this month's part only: use 600 - 512, remain 32168 - 1536 of 32768 - 2048
        assertEquals("88.00MB", carried.usageText);
        // 32168 - 1536 = 30632 MB, or 29.91GB, remaining of 32768 - 2048 = 30720 MB, or 30.00GB.
        assertEquals("剩余 29.91GB/共 30.00GB", carried.remainText.toString());
        // With this much remaining the text carries no colour span.
        assertEquals(0, ((Spanned) carried.remainText).getSpans(0, carried.remainText.length(), ForegroundColorSpan.class).length);

        TrafficFragment.UsageSection low = ty.get(1);
        assertEquals("剩余 512.00MB/共 2.00GB", low.remainText.toString());
        // remainPercent is 75, which is use 1536 over total 2048.
        assertEquals(75, low.remainPercent);
        ForegroundColorSpan[] red = ((Spanned) low.remainText).getSpans(0, low.remainText.length(), ForegroundColorSpan.class);
        // 512 MB remaining is at most 1024 MB, so one ForegroundColorSpan marks the amount,
        // starting right after "剩余 ".
        assertEquals(1, red.length);
        assertEquals(-48060, red[0].getForegroundColor());
        assertEquals("剩余 ".length(), ((Spanned) low.remainText).getSpanStart(red[0]));

        TrafficFragment.UsageSection exceed = groups.get(2).details.get(0);
        // For tw the usage text comes from xexceedvalue 99, not from use 100.
        assertEquals("99.00MB", exceed.usageText);
        // A total of 0 leaves the remain text empty and remainPercent at 0.
        assertEquals("", exceed.remainText.toString());
        assertEquals(0, exceed.remainPercent);
    }

    /** Logout blanks the stored account (the menu's caller then sets state 0). */
    @Test
    public void logoutBlanksTheAccount() {
        String[] columns = {"user", "extra", "token", "cookie", "user_type", "state"};
        ContentValues account = new ContentValues();
        for (String column : columns) {
            // Every column starts as "1", so each change made by the logout is visible.
            account.put(column, "1");
        }
        host.getContentResolver().update(MyContentProvider.CONTENT_URI, account, null, null);
        // LogoutTask serves as an Observable source, here emitting a single true before
        // completing.
        assertEquals(Arrays.asList(true), Observable.create(new LogoutTask(null)).toList().blockingGet());
        try (Cursor c = host.getContentResolver().query(MyContentProvider.CONTENT_URI, columns, null, null, null)) {
            c.moveToFirst();
            for (int i = 0; i < columns.length; i++) {
                // user, extra, token and cookie become empty strings, user_type becomes "0", and
                // state keeps its "1".
                assertEquals(columns[i], i < 4 ? "" : i == 4 ? "0" : "1", c.getString(i));
            }
        }
    }
}
