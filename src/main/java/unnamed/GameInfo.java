package unnamed;

/** A game of the catalog. */
public final class GameInfo {

    public final String name;
    public final String description;

    GameInfo(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
