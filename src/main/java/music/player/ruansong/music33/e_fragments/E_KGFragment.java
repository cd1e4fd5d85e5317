/*
 * Searches the Kugou song API for the current keyword, 20 songs per page, and appends matching
 * songs to the shared list. searchMusic sets page to 1 and calls getList; onLoadMore calls getList
 * again with whatever page the counter holds. The JSON array is parsed on the OkHttp thread, while
 * building songs, updating the adapter and advancing page happen in a Runnable posted to the UI
 * thread. Responses whose keyword no longer matches the current one are ignored, and any parse or
 * network failure shows the empty view.
 */
package music.player.ruansong.music33.e_fragments;

import android.net.Uri;

import java.io.IOException;

import music.player.ruansong.music33.e_model.E_Song;
import music.player.ruansong.music33.e_utils.Constants;
import music.player.ruansong.music33.e_utils.E_HttpUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class E_KGFragment
    extends E_BaseMusicFragment {
    public E_KGFragment() {
    }

    @Override
    public void searchMusic(String keyword) {
        super.searchMusic(keyword);
        if (Constants.isMatch(keyword)) {
            // Pages start at 1 for this service; the base event handler set page to 0 before
            // calling this method.
            this.page = 1;
            getList();
        } else {
            loadingError();
        }
    }

    @Override
    public void onLoadMore(String keywords) {
        // Every call requests the page the counter holds; no end-of-results state is kept, so an
        // empty page can be asked for again on the next scroll.
        getList();
    }

    private void getList() {
        // The keyword is captured when the request starts, so the response can be compared with
        // the keyword current when it arrives.
        final String searchKey = this.keywords;
        loading();
        // pagesize=20 and page come from the counter; the keyword is encoded with Uri.encode.
        E_HttpUtil.getHttpResponse(
            "http://msearchcdn.kugou.com/api/v3/search/song?showtype=14&highlight=em&pagesize=20&tag_aggr=1&plat=0&sver=5&keyword=" +
                Uri.encode(this.keywords) + "&correct=1&api_ver=1&version=9108&page=" + this.page +
                "&area_code=1&tag=1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    E_KGFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            E_KGFragment.this.loadingError();
                        }
                    });
                } catch (Exception e1) {
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String json = response.body().string();
                try {
                    // A malformed body or a missing data or info key throws here and is handled by
                    // the outer catch, which posts loadingError.
                    final JSONArray jsonArray =
                        new JSONObject(json).getJSONObject("data").getJSONArray(
                            "info");
                    try {
                        E_KGFragment.this.getActivity()
                            .runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An answer for an earlier keyword is dropped.
                                    if (!searchKey.equals(E_KGFragment.this.keywords)) return;
                                    E_KGFragment.this.dismissDialog();
                                    // An empty info array leaves the list and page unchanged.
                                    if (jsonArray.length() > 0) {
                                        // Page 1 means a new search, so earlier results are
                                        // dropped before appending.
                                        if (page == 1) {
                                            E_KGFragment.this.songs.clear();
                                        }
                                        for (int i = 0; i < jsonArray.length();
                                             ++i) {
                                            // Each entry has its own try, so a bad entry is logged
                                            // and skipped while the rest of the page is still
                                            // added.
                                            try {
                                                JSONObject jsonObject =
                                                    jsonArray.getJSONObject(i);
                                                // Strip the <em> highlight tags from the results
                                                String name =
                                                    jsonObject.getString(
                                                        "songname");
                                                // For example "<em>Love</em> Song" becomes "Love
                                                // Song" after both replacements.
                                                if (name.contains("</em>")) {
                                                    name = name.replaceAll(
                                                        "</em>", "");
                                                }
                                                if (name.contains("<em>")) {
                                                    name = name.replaceAll(
                                                        "<em>", "");
                                                }
                                                String singer =
                                                    jsonObject.getString(
                                                        "singername");
                                                if (singer.contains(
                                                    "</em>")) {
                                                    singer = singer.replaceAll(
                                                        "</em>", "");
                                                }
                                                if (singer.contains("<em>")) {
                                                    singer = singer.replaceAll(
                                                        "<em>", "");
                                                }
                                                String hash =
                                                    jsonObject.getString(
                                                        "hash");
                                                // Duration and file size are parsed and discarded; a
                                                // non-numeric value throws NumberFormatException,
                                                // which skips this entry through the per-entry
                                                // catch.
                                                Integer.parseInt(
                                                    jsonObject.getString(
                                                        "duration"));
                                                jsonObject.getString(
                                                    "album_name");
                                                String albumid =
                                                    jsonObject.getString(
                                                        "album_id");
                                                String filesize =
                                                    jsonObject.getString(
                                                        "filesize");
                                                jsonObject.getString(
                                                    "audio_id");
                                                Long.parseLong(
                                                    filesize);
                                                E_Song song = new E_Song();
                                                song.setAlbumid(albumid);
                                                song.setTitle(name);
                                                song.setArtist(singer);
                                                // The hash is stored as the song id; no image or
                                                // audio URL is set on songs from this service here.
                                                song.setId(hash);
                                                song.setPlatform(
                                                    E_Song.Platform.KG);
                                                song.setType(
                                                    E_Song.Type.ONLINE);
                                                // An entry is kept only if both its title passes
                                                // Constants.isMatch and its singer passes
                                                // Constants.isMatchSinger.
                                                if (Constants.isMatch(
                                                    name) && Constants.isMatchSinger(
                                                    singer)) {
                                                    E_KGFragment.this.songs.add(
                                                        song);
                                                }
                                            } catch (Exception e2) {
                                                e2.printStackTrace();
                                            }
                                        }
                                        E_KGFragment.this.adapter.setDatas(
                                            E_KGFragment.this.songs);
                                        E_KGFragment.this.adapter.notifyDataSetChanged();
                                        // Scrolling to the top happens only for a new search, so
                                        // loading more keeps the reader's position.
                                        if (page == 1) {
                                            E_KGFragment.this.recyclerView.scrollToPosition(
                                                0);
                                        }
                                        // page advances only when info was non-empty, so after an
                                        // empty page the next scroll asks for that same page
                                        // again.
                                        E_KGFragment.this.page++;
                                    }
                                    // Runs even when info was empty, so a first page with no
                                    // entries, or with every entry filtered out, shows the empty
                                    // view.
                                    if (E_KGFragment.this.songs.size() <= 0) {
                                        E_KGFragment.this.loadingError();
                                    }
                                }
                            });
                    } catch (Exception e2) {
                        // If the post fails, for example because getActivity returned null after
                        // detaching, the error is only logged and the spinner stays as it is.
                        e2.printStackTrace();
                    }
                } catch (Exception e3) {
                    // Parse failures are reported on the UI thread because loadingError changes
                    // views.
                    try {
                        E_KGFragment.this.getActivity()
                            .runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    E_KGFragment.this.loadingError();
                                }
                            });
                    } catch (Exception e4) {
                    }
                }
            }
        });
    }
}
