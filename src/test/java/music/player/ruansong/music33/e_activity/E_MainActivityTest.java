/*
 * Drives the launcher activity under Robolectric against the local MusicApiStub server. The server
 * starts once for the class; each test points E_HttpUtil's API_BASE property at it, builds a fresh
 * activity, types a keyword and clicks search. Because answers come back asynchronously, the
 * helpers poll the main looper through waitFor until a list's row count and progress bar settle.
 * Rows are read by binding a fresh view holder rather than from on-screen children. After each
 * test the activity is destroyed, sticky events are removed and the property is cleared, so no
 * keyword or server carries into the next test.
 */
package music.player.ruansong.music33.e_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.musicDownloader.mp3.pplmo.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import music.player.ruansong.music33.e_utils.E_HttpUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.MusicApiStub;

/** Searching as a user does on a phone: the launcher activity against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class E_MainActivityTest {
    /**
     * Each id is the container of one fragment's views. view() searches inside it, so the shared
     * child ids (recyclerView, loading, empty, please_search) resolve per list.
     */
    private static final int[] LISTS = {R.id.jmd_list, R.id.kg_list, R.id.kw_list};
    private static HttpServer stub;
    private ActivityController<E_MainActivity> controller;

    @BeforeClass
    public static void startStub() throws Exception {
        // Port 0 lets the system pick a free port; launch reads the real one back from getAddress.
        stub = MusicApiStub.start(0);
    }

    @AfterClass
    public static void stopStub() {
        stub.stop(0);
    }

    @Before
    public void launch() {
        // The interceptor in E_HttpUtil reads this property on every request, so each search's
        // scheme, host and port go to the stub while path and query are kept.
        System.setProperty(E_HttpUtil.API_BASE, "http://127.0.0.1:" + stub.getAddress().getPort());
        controller = Robolectric.buildActivity(E_MainActivity.class).setup();
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
        // The default EventBus outlives the activity, so without this the sticky keyword of the
        // last search would still be held when the next test's activity starts.
        EventBus.getDefault().removeAllStickyEvents();
        // Cleared so requests made after this test go where their URLs say.
        System.clearProperty(E_HttpUtil.API_BASE);
    }

    @Test
    public void startShowsSearchBoxButtonAndThreeLabelledLists() {
        E_MainActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.search_box).isShown());
        View screen = activity.getWindow().getDecorView();
        assertEquals("Search", text(screen, R.id.search_button));
        assertEquals("Jamendo", text(screen, R.id.jmd_label));
        assertEquals("Kugou", text(screen, R.id.kg_label));
        assertEquals("Kuwo", text(screen, R.id.kw_label));
        for (int list : LISTS) {
            assertTrue(view(list, R.id.please_search).isShown());
            assertEquals(View.GONE, view(list, R.id.loading).getVisibility());
            assertEquals(View.GONE, view(list, R.id.empty).getVisibility());
        }
    }

    @Test
    public void jamendoListsMatchesAndAppendsTheNextPageOnScroll() {
        search("love");
        // 20 matches on the first page, less the karaoke title that the filter refuses
        waitForRows(R.id.jmd_list, 19);
        assertRow(R.id.jmd_list, 0, "Love on the Radio", "");
        assertFalse(titles(R.id.jmd_list).contains("Karaoke"));
        // Rows 0 to 18 are the first page. Scrolling to the last row and idling the looper lets
        // the list's scroll handling ask for the next page, and waitForRows then polls for the new
        // count.
        scrollToEnd(R.id.jmd_list);
        // Jamendo filters titles only, so the Various Artists song stays
        waitForRows(R.id.jmd_list, 24);
        assertRow(R.id.jmd_list, 19, "Love Medley", "");
        // past the last page the answer's "next" is empty, and nothing more is asked for
        scrollToEnd(R.id.jmd_list);
        assertEquals(View.GONE, view(R.id.jmd_list, R.id.loading).getVisibility());
    }

    @Test
    public void kugouListsTitleAndSingerWithoutEmTagsAndAppendsTheNextPageOnScroll() {
        search("love");
        waitForRows(R.id.kg_list, 19);
        assertRow(R.id.kg_list, 0, "Love on the Radio", "Mara Vell");
        // titles() joins every row's title, so this one check covers all rows.
        assertFalse(titles(R.id.kg_list).contains("<em>"));
        scrollToEnd(R.id.kg_list);
        // the second page's Various Artists song is left out
        waitForRows(R.id.kg_list, 23);
        // Row 19 is the first row of the second page, since the first page filled rows 0 to 18.
        assertRow(R.id.kg_list, 19, "True Love Ways", "The Harbor Lights");
    }

    @Test
    public void kuwoListsTitleAndSingerAndAppendsTheNextPageOnScroll() throws Exception {
        search("love");
        waitForRows(R.id.kw_list, 19);
        assertRow(R.id.kw_list, 1, "Endless Love", "The Harbor Lights");
        assertFalse(titles(R.id.kw_list).contains("Karaoke"));
        // to the last row, off it and back before the page comes in: the page is asked for once
        RecyclerView kw = recycler(R.id.kw_list);
        kw.scrollBy(0, 100_000);
        kw.scrollBy(0, -1);
        kw.scrollBy(0, 1);
        waitForRows(R.id.kw_list, 23);
        // Gives a second request for the same page time to come back. If one had been sent, the
        // count would pass 23.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(23, kw.getAdapter().getItemCount());
        assertRow(R.id.kw_list, 22, "Love Like Thunder", "Nina Sol");
    }

    @Test
    public void aSecondKeywordReplacesEachListsRows() {
        search("love");
        for (int list : LISTS) {
            waitForRows(list, 19);
        }
        // Six rows afterwards, not 19 plus 6, shows the new answer replaces the old rows instead
        // of adding to them.
        search("rain");
        for (int list : LISTS) {
            waitForRows(list, 6);
            assertRow(list, 2, "Rain on the Roof", list == R.id.jmd_list ? "" : "Lena Ostrova");
        }
    }

    @Test
    public void aFilteredKeywordSendsNoRequestAndShowsNoResult() {
        // The assertions run right after the click with no waitFor, so the empty view must show at
        // once, without a round trip.
        search("karaoke");
        // no request was sent: the progress bar never showed, and no result shows at once
        for (int list : LISTS) {
            assertEquals(View.GONE, view(list, R.id.loading).getVisibility());
            assertTrue(view(list, R.id.empty).isShown());
        }
    }

    @Test
    public void aKeywordWithNoHitsShowsNoResult() {
        search("zebra");
        for (int list : LISTS) {
            // Waits because the empty view can only show once the stub's answer with no hits has
            // been handled.
            waitFor(() -> view(list, R.id.empty).isShown());
            assertEquals(View.GONE, view(list, R.id.loading).getVisibility());
        }
    }

    @Test
    public void anUnreachableServerOrAnAnswerThatIsNotJsonShowsNoResult() throws Exception {
        // The socket takes a free port and is closed when the try ends, so the port is most likely
        // unbound and connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(E_HttpUtil.API_BASE, "http://127.0.0.1:" + socket.getLocalPort());
        }
        search("love");
        for (int list : LISTS) {
            waitFor(() -> view(list, R.id.empty).isShown());
            assertEquals(View.GONE, view(list, R.id.loading).getVisibility());
        }
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 tells HttpExchange to send no body, so the answer is an empty 200
            // that holds no JSON.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            System.setProperty(E_HttpUtil.API_BASE, "http://127.0.0.1:" + empty.getAddress().getPort());
            search("love");
            for (int list : LISTS) {
                waitFor(() -> view(list, R.id.empty).isShown()
                        && view(list, R.id.loading).getVisibility() == View.GONE);
            }
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void recreatingAfterASearchShowsTheLatestKeywordsResultsAgain() {
        search("love");
        for (int list : LISTS) {
            waitForRows(list, 19);
        }
        search("rain");
        for (int list : LISTS) {
            waitForRows(list, 6);
        }
        // Recreating passes a saved state, so the activity adds no new fragments and the restored
        // ones show their results again.
        controller.recreate();
        for (int list : LISTS) {
            waitForRows(list, 6);
            // The keyword "rain" matches "Train" ignoring case, so this song is the first of the
            // six hits.
            assertRow(list, 0, "Love Train Home", list == R.id.jmd_list ? "" : "Bluebird Crossing");
        }
    }

    private void search(String keyword) {
        ((EditText) controller.get().findViewById(R.id.search_box)).setText(keyword);
        // performClick runs the listener at once, which posts the sticky keyword event.
        controller.get().findViewById(R.id.search_button).performClick();
    }

    private View view(int list, int id) {
        return controller.get().findViewById(list).findViewById(id);
    }

    private RecyclerView recycler(int list) {
        return (RecyclerView) view(list, R.id.recyclerView);
    }

    private void scrollToEnd(int list) {
        RecyclerView recyclerView = recycler(list);
        // Scrolls to the last row; idling the main looper then runs the layout and scroll
        // callbacks this triggers.
        recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForRows(int list, int rows) {
        // The loading check stops a row count reached while a request is still in flight from
        // passing too early.
        waitFor(() -> recycler(list).getAdapter().getItemCount() == rows
                && view(list, R.id.loading).getVisibility() == View.GONE);
    }

    /** Runs the main looper until the condition holds, for ten seconds at the most. */
    private void waitFor(BooleanSupplier condition) {
        // Polls every 20 milliseconds. Each pass idles the main looper so work posted there from
        // network answers runs, and the test fails with "timed out" after ten seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The row at position, bound as the list shows it. */
    private View row(int list, int position) {
        RecyclerView recyclerView = recycler(list);
        // The holder is never attached to the list, so a position off screen can be read as well.
        // View type 0 is passed to createViewHolder.
        RecyclerView.ViewHolder holder = recyclerView.getAdapter().createViewHolder(recyclerView, 0);
        recyclerView.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void assertRow(int list, int position, String title, String artist) {
        View row = row(list, position);
        assertEquals(title, text(row, R.id.title));
        assertEquals(artist, text(row, R.id.artist));
    }

    private String titles(int list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < recycler(list).getAdapter().getItemCount(); i++) {
            // One title per line lets contains search all rows at once.
            titles.append(text(row(list, i), R.id.title)).append('\n');
        }
        return titles.toString();
    }
}
