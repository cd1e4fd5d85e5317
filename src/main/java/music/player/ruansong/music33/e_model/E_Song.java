/*
 * A plain mutable record of one song: every field starts null and is filled through setters, and
 * only title and artist can be read back, which is all E_MusicAdapter shows.
 */
package music.player.ruansong.music33.e_model;

/**
 * One song of a result list, as the search fragments fill it in.
 */
public class E_Song {
    /**
     * Type has a single constant and Platform three. setType and setPlatform store them, and
     * nothing in this class reads them back.
     */
    public enum Type {ONLINE}

    public enum Platform {JMD, KG, KW}

    private Type type;
    private Platform platform;
    private String id;
    private String title;
    private String artist;
    private String albumid;
    private String imageUrl;
    private String dataPath;

    public E_Song() {
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbumid(String albumid) {
        this.albumid = albumid;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }
}
