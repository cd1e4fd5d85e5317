package music.player.ruansong.music33.e_activity;

import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.musicDownloader.mp3.pplmo.R;

import music.player.ruansong.music33.e_fragments.E_JMDFragment;
import music.player.ruansong.music33.e_fragments.E_KGFragment;
import music.player.ruansong.music33.e_fragments.E_KWFragment;
import music.player.ruansong.music33.e_model.E_KeywordsEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * The launcher: one search box whose keyword the Jamendo, Kugou and Kuwo lists search at once.
 */
public class E_MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.e_activity_main);
        // A restored activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.jmd_list, new E_JMDFragment())
                    .add(R.id.kg_list, new E_KGFragment())
                    .add(R.id.kw_list, new E_KWFragment())
                    .commit();
        }
        final EditText searchBox = findViewById(R.id.search_box);
        findViewById(R.id.search_button).setOnClickListener(v ->
                EventBus.getDefault().postSticky(new E_KeywordsEvent(searchBox.getText().toString())));
    }
}
