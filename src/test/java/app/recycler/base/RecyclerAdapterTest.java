/*
 * Tests the shared recycler base classes through DetailAdapter with three TrafficFragment.SubCard
 * rows. The rows sit in a RecyclerView laid out by hand at 1080×5000 so that every row gets a view
 * holder. adapter() builds a DetailAdapter whose applyStyle only counts calls, attaches it and
 * lays out. row() reads the bound view at a position. The first test covers binding, styling once
 * per created row and click delivery; the second covers spacing and divider offsets.
 */
package app.recycler.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.SpacingItemDecoration;
import app.settings.DetailAdapter;
import app.settings.TrafficFragment;

import com.valderex.ts.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The one recycler family the app's lists share, through the dashboard's vice-card adapter. */
@RunWith(RobolectricTestRunner.class)
public class RecyclerAdapterTest {
    private AppCompatActivity host;
    private RecyclerView list;
    private final List<TrafficFragment.SubCard> cards = Arrays.asList(new TrafficFragment.SubCard("主卡13*******78", "12.50MB"),
            new TrafficFragment.SubCard("副卡13*******79", "0.00MB"), new TrafficFragment.SubCard("副卡13*******80", "1.00MB"));
    private final List<String> clicks = new ArrayList<>();
    private int styled;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(AppCompatActivity.class).get();
        // The theme is set before any view is inflated so the row layouts and the divider drawable
        // resolve their attributes from it.
        host.setTheme(R.style.Theme_Tools_DayNight);
        list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
    }

    private DetailAdapter adapter(List<TrafficFragment.SubCard> data, boolean selectable) {
        DetailAdapter adapter = new DetailAdapter(null, host, data, R.layout.item_traffic_2) {
            @Override
            public void applyStyle(View itemView) {
                styled++;
            }
        };
        adapter.selectable = selectable;
        list.setAdapter(adapter);
        // Laying out by hand makes the list create and bind holders at once, since no window
        // drives layout here.
        layout();
        return adapter;
    }

    private void layout() {
        // 5000 px of height fits all three rows, so each position has a holder for row() to find.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private app.recycler.callback.ItemClickListener listener(String name) {
        // Records listener name, position and the row's title, so a click shows both which
        // listener got it and which row was hit.
        return (view, position) -> clicks.add(name + position + ((TextView) view.findViewById(R.id.tv_title)).getText());
    }

    /** Rows are inflated and styled once, bound by convert, and clicked through to the listener of that moment when selectable. */
    @Test
    public void rowsBindAndSelectableRowsReportClicks() {
        DetailAdapter adapter = adapter(cards, false);
        assertEquals(3, list.getChildCount());
        assertEquals("副卡13*******79", ((TextView) row(1).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("0.00MB", ((TextView) row(1).findViewById(R.id.tv_content)).getText().toString());
        // applyStyle ran once per created row; after notifyDataSetChanged and a new layout the
        // count stays 3, so rebinding does not style again.
        assertEquals(3, styled);
        adapter.notifyDataSetChanged();
        layout();
        assertEquals(3, styled);
        adapter.listener = listener("a");
        // Not selectable: the row has no click handling, so performClick returns false even with a
        // listener set.
        assertFalse(row(1).performClick());

        adapter = adapter(cards, true);
        adapter.listener = listener("a");
        // The listener is read at click time: row 1 goes to "a", row 2 to "b" after the swap, and
        // with null the click still counts as handled (true) but records nothing.
        row(1).performClick();
        adapter.listener = listener("b");
        row(2).performClick();
        adapter.listener = null;
        assertTrue(row(0).performClick());
        assertEquals(Arrays.asList("a1副卡13*******79", "b2副卡13*******80"), clicks);

        // A null list counts as empty: no rows and no exception.
        adapter(null, true);
        assertEquals(0, list.getChildCount());
    }

    /** Spacing above each row (edge above the first and below the last); the theme's divider under every row but the last. */
    @Test
    public void decorationOffsets() {
        // Expected offsets: 4 above the first row, 10 above each later one, and 4 below the last.
        // The divider adds its intrinsic height below rows 0 and 1 but not under the last row,
        // whose bottom holds only the spacing edge.
        list.addItemDecoration(new SpacingItemDecoration(10, 4));
        DividerDecoration divider = new DividerDecoration(host, RecyclerView.VERTICAL);
        int height = divider.divider.getIntrinsicHeight();
        assertTrue(height > 0);
        list.addItemDecoration(divider);
        adapter(cards, false);
        RecyclerView.LayoutManager lm = list.getLayoutManager();
        assertEquals(Arrays.asList(4, 10, 10), Arrays.asList(lm.getTopDecorationHeight(row(0)),
                lm.getTopDecorationHeight(row(1)), lm.getTopDecorationHeight(row(2))));
        assertEquals(Arrays.asList(height, height, 4), Arrays.asList(lm.getBottomDecorationHeight(row(0)),
                lm.getBottomDecorationHeight(row(1)), lm.getBottomDecorationHeight(row(2))));
    }
}
