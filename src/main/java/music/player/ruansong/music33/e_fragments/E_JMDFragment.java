/*
 * Searches the Jamendo track API for the current keyword and fills the shared song list page by
 * page. The first request builds its URL from Constants.getJmd_ID and the encoded keyword; each
 * response stores headers.next in url, and onLoadMore requests that stored URL until it is empty.
 * The OkHttp callback runs off the main thread and posts parsing and view updates to the
 * activity's UI thread, where answers for an outdated keyword are ignored.
 */
package music.player.ruansong.music33.e_fragments;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;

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

public class E_JMDFragment extends E_BaseMusicFragment {
    /**
     * URL of the next request; empty before the first search and after the last page, which makes
     * onLoadMore return without a request.
     */
    private String url = "";

    public E_JMDFragment() {
    }

    @Override
    public void searchMusic(String keyword) {
        super.searchMusic(keyword);
        // A keyword for which Constants.isMatch is false shows the empty view without sending any
        // request.
        if (Constants.isMatch(keyword)) {
            getJMDMusicList(keyword);
        } else {
            loadingError();
        }
    }

    @Override
    public void onLoadMore(String keywords) {
        // An empty "next" means the last page has been read.
        if (TextUtils.isEmpty(url)) return;
        getJMDMusicList(keywords);
    }

    private void getJMDMusicList(final String searchKey) {
        loading();
        // Only page 0 builds a fresh URL; later pages reuse the next link stored from the previous
        // response.
        if (page == 0) {
            // limit=20 asks for 20 tracks per page, ordered by total downloads and grouped by
            // artist; the keyword is URL-encoded with Uri.encode.
            url = "https://api.jamendo.com/v3.0/tracks/?client_id=" + Constants.getJmd_ID() + "&format=json&limit=20&order=downloads_total&include=stats&imagesize=200&groupby=artist_id&namesearch=" + Uri.encode(searchKey);
        }
        Request request = new Request.Builder().url(url).build();
        E_HttpUtil.getOkhttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    // getActivity returns null once the fragment is detached; the exception that
                    // follows is swallowed by the catch, so a late failure changes nothing.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingError();
                        }
                    });
                } catch (Exception e1) {

                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the OkHttp thread so that the UI thread only has to
                // parse the string.
                final String json = response.body().string();
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An answer for an earlier keyword is dropped.
                            if (!searchKey.equals(keywords)) return;
                            try {
                                dismissDialog();
                                if (page == 0) {
                                    // The first page replaces earlier results; later pages are
                                    // appended.
                                    songs.clear();
                                }
                                JSONArray jsonArray = new JSONObject(json).getJSONArray("results");
                                JSONObject headers = new JSONObject(json).getJSONObject("headers");
                                // Jamendo returns the URL of the next page in the headers
                                url = headers.getString("next");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    if (Constants.isMatch(searchKey)) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            String id = jsonObject.getString("id");
                                            String name = jsonObject.getString("name");
                                            // These values are not stored, but getString still
                                            // throws JSONException when a key is absent, which
                                            // sends the whole page to the catch below.
                                            jsonObject.getString("artist_name");
                                            jsonObject.getString("album_id");
                                            jsonObject.getString("album_name");
                                            String image = jsonObject.getString("album_image");
                                            String audio = jsonObject.getString("audio");
                                            E_Song song = new E_Song();
                                            song.setType(E_Song.Type.ONLINE);
                                            song.setImageUrl(image);
                                            song.setPlatform(E_Song.Platform.JMD);
                                            song.setId(id);
                                            song.setDataPath(audio);
                                            song.setTitle(name);
                                            // Only tracks whose name passes Constants.isMatch are
                                            // kept, so a page of 20 tracks may add fewer than 20
                                            // songs.
                                            if (Constants.isMatch(name)) {
                                                songs.add(song);
                                            }
                                        }
                                    }
                                }
                                adapter.setDatas(songs);
                                adapter.notifyDataSetChanged();
                                // Scrolling to the top happens only for a new search, so loading
                                // more keeps the reader's position.
                                if (page == 0) {
                                    recyclerView.scrollToPosition(0);
                                }
                                // After the first accepted response page is 1, so later responses
                                // append and the URL is no longer rebuilt.
                                page++;
                                // The empty view appears when nothing has gathered, including when
                                // every track was filtered out.
                                if(songs.size()<=0) {
                                    loadingError();
                                }
                            } catch (JSONException e) {
                                try {
                                    // On a JSON error the error view is shown; page and url are
                                    // left unchanged.
                                    loadingError();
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
