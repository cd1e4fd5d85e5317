/*
 * Searches the Kuwo song service for the current keyword, 20 songs per page, and appends matching
 * songs to the shared list. searchMusic sets page to 1 and calls getList; onLoadMore calls getList
 * again with the current counter. The OkHttp callback reads the body off the main thread and posts
 * parsing and view updates to the UI thread, where a response for an outdated keyword is ignored.
 * Failures of the request or of parsing show the empty view.
 */
package music.player.ruansong.music33.e_fragments;

import android.net.Uri;

import java.io.IOException;
import java.util.UUID;

import music.player.ruansong.music33.e_model.E_Song;
import music.player.ruansong.music33.e_utils.Constants;
import music.player.ruansong.music33.e_utils.E_HttpUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class E_KWFragment extends E_BaseMusicFragment {

    public E_KWFragment() {
    }

    @Override
    public void searchMusic(String keyword) {
        // page is set before the base call so the first response clears old results and scrolls to
        // the top; the base method itself leaves page alone.
        page = 1;
        super.searchMusic(keyword);
        if (Constants.isMatch(keyword)) {
            getList();
        } else {
            loadingError();
        }
    }

    @Override
    public void onLoadMore(String keywords) {
        getList();
    }
    private void getList() {
        // The keyword is captured when the request starts, so the response can be compared with
        // the keyword current when it arrives.
        final String searchKey = keywords;
        loading();
        String list_url ="http://www.kuwo.cn/api/www/search/searchMusicBykeyWord?key=" + keywords + "&pn=" + page + "&rn=20&reqId=" + UUID.randomUUID();
        // The keyword is encoded with Uri.encode; pn carries the page counter, rn=20 the page
        // size, and rformat=json asks for a JSON answer.
        String list_url_json ="https://search.kuwo.cn/r.s?all=" + Uri.encode(keywords) + "&ft=music&itemset=web_2013&client=kt&pn=" + page + "&rn=20&rformat=json&encoding=utf8";
        new Request.Builder()
                .url(list_url)
                .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36")
                .addHeader("csrf", "KW_TOKEN_PLACEHOLDER")
                .addHeader("Host", "www.kuwo.cn")
                .addHeader("Referer", "https://kuwo.cn/search/list")
                .addHeader("Cookie", "kw_token=KW_TOKEN_PLACEHOLDER")
                .build();
        // The request that is sent goes to the JSON search URL above and carries only a browser
        // User-Agent header.
        Request list_request = new Request.Builder()
                .url(list_url_json)
                .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36")
                .build();
        E_HttpUtil.getOkhttpClient().newCall(list_request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread because loadingError changes views; a detached
                            // fragment makes getActivity null and the catch swallows the error.
                            loadingError();
                        }
                    });
                } catch (Exception e1) {

                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String json = response.body().string();
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An answer for an earlier keyword is dropped.
                            if (!searchKey.equals(keywords)) return;
                            try {
                                dismissDialog();
                                // Results are read from abslist; a body without that key throws
                                // JSONException and leads to the catch below.
                                JSONArray jsonArray = new JSONObject(json).getJSONArray("abslist");
                                // An empty array leaves the list and page as they are.
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    if (page == 1) {
                                        songs.clear();
                                    }
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        String name = jsonObject.getString("NAME");
                                        String singer = jsonObject.getString("ARTIST");
                                        // ALBUMID is not stored, but a missing key still throws
                                        // JSONException and stops the whole page.
                                        jsonObject.getString("ALBUMID");
                                        // DC_TARGETID becomes the song id; no image or audio URL
                                        // is set on songs from this service here.
                                        String id = jsonObject.getString("DC_TARGETID");

                                        E_Song song = new E_Song();
                                        song.setTitle(name);
                                        song.setPlatform(E_Song.Platform.KW);
                                        song.setArtist(singer);
                                        song.setId(id);
                                        song.setType(E_Song.Type.ONLINE);
                                        // An entry is kept only if its title passes
                                        // Constants.isMatch and its artist passes
                                        // Constants.isMatchSinger.
                                        if (Constants.isMatch(name) && Constants.isMatchSinger(singer)) {
                                            songs.add(song);
                                        }
                                    }
                                    adapter.setDatas(songs);
                                    adapter.notifyDataSetChanged();
                                    if (page == 1) {
                                        recyclerView.scrollToPosition(0);
                                    }
                                    // page advances only after a non-empty array, so an empty page
                                    // is requested again on the next scroll.
                                    page++;
                                }
                                // Runs even when abslist was empty, so a first page with no
                                // entries, or with every entry filtered out, shows the empty view.
                                if (songs.size() <= 0) {
                                    loadingError();
                                }
                            } catch (JSONException e) {
                                try {
                                    // This catch already runs on the UI thread; it posts
                                    // loadingError once more instead of calling it directly.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingError();
                                        }
                                    });
                                } catch (Exception e1) {

                                }
                            }
                        }
                    });
                } catch (Exception e1) {

                }
            }
        });
    }
}
