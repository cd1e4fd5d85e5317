/*
 * Runs a keyword search against an online song service and shows the results as a paged list.
 * Keywords arrive as sticky EventBus events on the main thread; each event resets page to 0 and
 * calls searchMusic, which subclasses override to clear old results and send their first request.
 * Scrolling until the last row is fully visible calls onLoadMore for the next page. Subclasses
 * share keywords, page, songs and the adapter, and switch the spinner, prompt image and empty view
 * through loading, dismissDialog and loadingError.
 */
package music.player.ruansong.music33.e_fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.musicDownloader.mp3.pplmo.R;

import java.util.ArrayList;

import music.player.ruansong.music33.e_model.E_KeywordsEvent;
import music.player.ruansong.music33.e_model.E_MusicAdapter;
import music.player.ruansong.music33.e_model.E_Song;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses supply onLoadMore and usually override searchMusic, calling this version first so the
 * old list is cleared before a new request starts.
 */
public abstract class E_BaseMusicFragment extends Fragment {
    protected RecyclerView recyclerView;
    protected ProgressBar loading;
    protected ImageView please;
    protected E_MusicAdapter adapter;
    protected String keywords;
    /**
     * Page counter that subclasses advance after each response they accept; reset to 0 for every
     * keyword event, though subclasses may start counting at 1.
     */
    protected int page=0;
    /**
     * Results gathered across pages; subclasses append to it and pass it to adapter.setDatas after
     * each page.
     */
    protected ArrayList<E_Song> songs=new ArrayList<>();
    protected TextView noResult;
    public E_BaseMusicFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.e_fragment_music, container, false);
        loading=view.findViewById(R.id.loading);
        please=view.findViewById(R.id.please_search);
        recyclerView=view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        noResult=view.findViewById(R.id.empty);
        // The adapter starts on its own empty list, so nothing shows until a subclass calls
        // setDatas.
        adapter=new E_MusicAdapter(getContext(),new ArrayList<E_Song>(),R.layout.e_song_list_item);
        adapter.setFragmentManager(this.getChildFragmentManager());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // The cast relies on the LinearLayoutManager set above; the method returns -1 when
                // no row is fully visible, for example on an empty list. With 20 rows, a load
                // starts once row index 19 is fully on screen.
                int lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                // Load the next page once the last item is fully visible
                if(lastVisibleItem==totalItemCount-1&&lastVisibleItem!=-1) {
                    // No load is started before a keyword has arrived, nor while a page is loading.
                    if(!TextUtils.isEmpty(keywords)&&loading.getVisibility()!=View.VISIBLE){
                        onLoadMore(keywords);
                    }
                }
            }
        });
        // Registered once the views exist, since a sticky keyword is delivered at once, and
        // unregistered in onDestroyView. Every subclass instance receives keyword events.
        EventBus.getDefault().register(this);
        return view;
    }
    /**
     * Because the subscription is sticky, registering delivers the last keyword posted before this
     * fragment existed, so a fragment created after a search still runs it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN,sticky = true)
    public void onGetKeywordsEvent(E_KeywordsEvent keywordsEvent){
        if(keywordsEvent==null) return;
        if(keywords!=null){
            if(!keywordsEvent.getKeyword().equals(keywords)){
                keywords=keywordsEvent.getKeyword();
            }
        }
        // keywords is replaced and page reset on every event, even for a repeated keyword, so a
        // repeated event restarts from the first page.
        keywords=keywordsEvent.getKeyword();
        page=0;
        searchMusic(keywords);
    }

    /**
     * Clears only the shared list and the list on screen; the request itself is left to the
     * subclass override.
     */
    public void searchMusic(String keyword){
        if(songs.size()>0){
            songs.clear();
            adapter.setDatas(new ArrayList<E_Song>());
            adapter.notifyDataSetChanged();
        }
    }
    public abstract void onLoadMore(String keywords);

    /**
     * Shows the empty view both when a request fails and when a search ends with no songs.
     */
    protected void loadingError(){
        dismissDialog();
        noResult.setVisibility(View.VISIBLE);
    }
    /**
     * Once hidden here, the prompt image is not shown again by this class.
     */
    protected void loading(){
        if(noResult.getVisibility()==View.VISIBLE){
            noResult.setVisibility(View.GONE);
        }
        if(please.getVisibility()==View.VISIBLE){
            please.setVisibility(View.GONE);
        }
        loading.setVisibility(View.VISIBLE);
    }
    protected void dismissDialog(){
        loading.setVisibility(View.GONE);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in onCreateView, so no keyword events reach a fragment whose
        // views are gone.
        EventBus.getDefault().unregister(this);
    }
}
