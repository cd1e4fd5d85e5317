/*
 * Binds a list of E_Song to RecyclerView rows. onCreateViewHolder inflates the layout id given to
 * the constructor, the holder looks up its title and artist views once, and onBindViewHolder
 * copies the song at a position into them.
 */
package music.player.ruansong.music33.e_model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.musicDownloader.mp3.pplmo.R;

import java.util.List;

/**
 * Shows each song's title and artist in one row of the given item layout.
 */
public class E_MusicAdapter extends RecyclerView.Adapter<E_MusicAdapter.ViewHolder> {
    private final Context context;
    private List<E_Song> datas;
    private final int layoutId;
    private FragmentManager fragmentManager;

    /**
     * datas must not be null, because getItemCount and onBindViewHolder read it with no check. The
     * list is kept as given, not copied.
     */
    public E_MusicAdapter(Context context, List<E_Song> datas, int layoutId) {
        this.context = context;
        this.datas = datas;
        this.layoutId = layoutId;
    }

    /**
     * Only swaps the reference. The caller has to notify the adapter of the change for the rows to
     * redraw.
     */
    public void setDatas(List<E_Song> datas) {
        this.datas = datas;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        E_Song song = datas.get(position);
        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView artist;

        /**
         * The item layout must hold TextViews with the ids title and artist; otherwise
         * findViewById gives null and onBindViewHolder throws.
         */
        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            artist = itemView.findViewById(R.id.artist);
        }
    }
}
