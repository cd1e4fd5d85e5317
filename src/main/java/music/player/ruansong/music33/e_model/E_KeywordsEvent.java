package music.player.ruansong.music33.e_model;

/**
 * The keyword of a search, posted sticky on the EventBus to every result list.
 */
public class E_KeywordsEvent {
    private final String keyword;

    public E_KeywordsEvent(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
